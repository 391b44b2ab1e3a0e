/*
 * Server error type that only passes its message, and optionally a cause, to ServerException.
 */
package com.evsatro.evsatro.tool;

public class AnswerException extends ServerException {
	
	public AnswerException(String detailMessage) {
		super(detailMessage);
	}

	public AnswerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
