package com.adobe.dps.producer.entity.dto;

/**
 * A layout, which collections link to; the client reads layouts but does not make them.
 */
public class LayoutEntity extends EntityResponse {

	/**
	 * A layout has only a content URL, and its links start non-null.
	 */
	private ContentLinks links = new ContentLinks();

	public ContentLinks getLinks() {
		return links;
	}

	public void setLinks(ContentLinks links) {
		this.links = links;
	}
}
