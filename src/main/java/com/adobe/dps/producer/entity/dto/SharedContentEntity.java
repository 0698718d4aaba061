package com.adobe.dps.producer.entity.dto;

/**
 * Shared content: a folder of files that articles link to.
 */
public class SharedContentEntity extends EntityResponse {

	/**
	 * The links start non-null, so getLinks().getContentUrl() needs no null check on a new object.
	 */
	private SharedContentLinks links = new SharedContentLinks();

	public SharedContentLinks getLinks() {
		return links;
	}

	public void setLinks(SharedContentLinks links) {
		this.links = links;
	}
}
