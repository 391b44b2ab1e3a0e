/*
 * Server error for a bad response that passes its message and optional cause directly to
 * ServerException.
 */
package com.evsatro.evsatro.tool;

public class ResponseErrorException extends ServerException {
	//-------------------------------------------------------------
	// Public methods.
	//-------------------------------------------------------------

	public ResponseErrorException(String detailMessage) {
		// Only the message is forwarded; the two string fields below stay null.
		super(detailMessage);
	}

	public ResponseErrorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	//-------------------------------------------------------------
	// Private data.
	//-------------------------------------------------------------

	private String errorCode = null;

	private String errorDetail = null;
}
