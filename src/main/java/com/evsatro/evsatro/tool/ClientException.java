/*
 * Client-side error that logs its message when constructed, through BaseException.
 */
package com.evsatro.evsatro.tool;

public class ClientException extends BaseException {
	
	public ClientException(String detailMessage) {
		super(detailMessage);
	}
}
