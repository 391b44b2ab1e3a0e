/*
 * Network error with a fixed message, logged on construction by BaseException.
 */
package com.evsatro.evsatro.tool;

public class NetworkDisabledException extends NetworkException {
	public NetworkDisabledException() {
		super("Network is disabled");
	}
}
