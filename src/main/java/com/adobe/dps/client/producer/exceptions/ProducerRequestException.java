package com.adobe.dps.client.producer.exceptions;

/**
 * The producer service's error answer to a call, with its HTTP status.
 */
public class ProducerRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The HTTP status of the error answer; HttpUtilsProducer only throws this for statuses of 400
	 * or more.
	 */
	private final int statusCode;

	public ProducerRequestException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
