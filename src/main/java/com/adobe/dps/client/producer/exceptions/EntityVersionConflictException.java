package com.adobe.dps.client.producer.exceptions;

/**
 * The producer service refused a call because the entity version it named is not the current one.
 */
public class EntityVersionConflictException extends ProducerRequestException {

	private static final long serialVersionUID = 1L;

	/**
	 * Must be caught ahead of ProducerRequestException; the reverse catch order does not compile.
	 */
	public EntityVersionConflictException(int statusCode, String message) {
		super(statusCode, message);
	}
}
