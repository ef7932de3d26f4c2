/*
 * Integer result codes: 200 and 401 match HTTP statuses, and 0 marks a timeout.
 */
package com.taltario.fl1.cr1.backend.interchange.enums;

public class ReturnCode {
	public static final int SUCCESS = 200;
	public static final int TIMEOUT = 0;
	public static final int UNAUTHORIZED = 401;
}
