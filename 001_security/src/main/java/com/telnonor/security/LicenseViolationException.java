package com.telnonor.security;

/**
 * @purpose An unchecked exception to report a license violation.
 */
final class LicenseViolationException extends RuntimeException {
	/**
	 * The class adds no serializable fields, so the version stays fixed.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new runtime exception with the specified detail message.
	 *
	 * @param message the detail message. The detail message is saved for later retrieval by
	 *            the {@link #getMessage()} method.
	 */
	public LicenseViolationException(String message) {
		super(message);
	}
}
