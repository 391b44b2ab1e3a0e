/*
 * Network-level error; both constructors log through BaseException when an instance is built.
 */
package com.evsatro.evsatro.tool;

public class NetworkException extends BaseException {
	
	public NetworkException(String detailMessage) {
		super(detailMessage);
	}

	public NetworkException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
