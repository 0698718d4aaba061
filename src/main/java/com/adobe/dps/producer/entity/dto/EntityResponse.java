package com.adobe.dps.producer.entity.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An entity as the producer service answered it, with the answer's Location header (its
 * versioned URL), which is not part of the entity's JSON.
 */
public abstract class EntityResponse extends Entity {

	/**
	 * Marking the field, getter and setter keeps the header out of both reading and writing. It is
	 * set from the answer after the JSON is read.
	 */
	@JsonIgnore
	private String locationHeader;

	@JsonIgnore
	public String getLocationHeader() {
		return locationHeader;
	}

	@JsonIgnore
	public void setLocationHeader(String locationHeader) {
		this.locationHeader = locationHeader;
	}
}
