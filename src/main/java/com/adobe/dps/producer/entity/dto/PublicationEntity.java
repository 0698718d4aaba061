package com.adobe.dps.producer.entity.dto;

/**
 * A publication, with the link to its content; it is not one of the publication's entities.
 */
public class PublicationEntity {

	/**
	 * This is not an Entity, so no entityType is needed to read it.
	 */
	private ContentLinks links = new ContentLinks();

	public ContentLinks getLinks() {
		return links;
	}

	public void setLinks(ContentLinks links) {
		this.links = links;
	}
}
