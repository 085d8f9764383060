package org.sss.exception;

/** Stand-in of the host platform's checked exception. */
public class ContainerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ContainerException(String message) {
		super(message);
	}
}
