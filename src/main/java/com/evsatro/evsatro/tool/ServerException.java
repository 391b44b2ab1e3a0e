package com.evsatro.evsatro.tool;

/**
 * Base of the errors that come from the server's side of a request (HTTP status, answer format,
 * error answers). Unchecked: CloudApiClient raises them from under CloudApi's request methods,
 * which declare only NetworkException (checked, from the connection) and ResponseErrorException.
 */
public class ServerException extends RuntimeException {

	public ServerException(String detailMessage) {
		super(detailMessage);
	}

	public ServerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
