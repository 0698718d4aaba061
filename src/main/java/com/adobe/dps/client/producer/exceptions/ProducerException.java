package com.adobe.dps.client.producer.exceptions;

/**
 * A producer call that could not be made or whose answer could not be read.
 */
public class ProducerException extends Exception {

	/**
	 * Unrelated to ProducerRequestException, since both extend Exception; callers must declare or
	 * catch each separately.
	 */
	private static final long serialVersionUID = 1L;

	public ProducerException(String message) {
		super(message);
	}

	public ProducerException(String message, Throwable cause) {
		super(message, cause);
	}
}
