/*
 * Unchecked exception thrown when the session user's roles do not permit an admin operation.
 */
package com.aldavio.admin.commons;

public class AdminOperationNotAllowedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AdminOperationNotAllowedException() {

		super("You have not Enough Provileage to Execute this Admin Operation");
	}
}
