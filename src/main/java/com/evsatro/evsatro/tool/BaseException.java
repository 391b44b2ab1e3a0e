/*
 * Base checked exception whose constructors write the message to LogUtils' error log as soon as an
 * instance is built, even if it is never thrown.
 */
package com.evsatro.evsatro.tool;

import java.io.PrintWriter;

public class BaseException extends Exception {
	public BaseException(String detailMessage) {
		super(detailMessage);
		LogUtils.logError("BaseException", detailMessage + "\n");
	}

	/**
	 * A null throwable adds an empty string after the newline. The try block keeps a logging
	 * failure from escaping the constructor.
	 */
	public BaseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		try {
			LogUtils.logError("BaseException",
					detailMessage + "\n" + (throwable == null ? "" : throwable.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the PrintWriter overload logs; Throwable.printStackTrace() with no arguments goes
	 * through the PrintStream overload and skips this. A null message is logged as "null".
	 */
	@Override
	public void printStackTrace(PrintWriter s) {
		LogUtils.logError("ERROR", "" + getMessage());
		super.printStackTrace(s);
	}
}
