package com.adobe.dps.client.producer.exceptions;

/**
 * A job asked for more entities at once than the producer service takes.
 */
public class ProducerBatchSizeExceededException extends ProducerClientException {

	private static final long serialVersionUID = 1L;

	/**
	 * A client-side refusal: it carries no HTTP status, unlike ProducerRequestException.
	 */
	public ProducerBatchSizeExceededException(String message) {
		super(message);
	}
}
