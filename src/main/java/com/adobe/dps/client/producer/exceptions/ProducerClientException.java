package com.adobe.dps.client.producer.exceptions;

/**
 * A producer call that the client refused or could not prepare, such as one whose local files
 * cannot be read.
 */
public class ProducerClientException extends ProducerException {

	private static final long serialVersionUID = 1L;

	/**
	 * A ProducerException subtype, so catching ProducerException also catches these client-side
	 * refusals.
	 */
	public ProducerClientException(String message) {
		super(message);
	}

	public ProducerClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
