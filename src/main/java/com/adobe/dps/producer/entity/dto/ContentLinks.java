package com.adobe.dps.producer.entity.dto;

/**
 * The links of an entity with content: the URL of its current content.
 */
public class ContentLinks {

	/**
	 * Resource hrefs in an entity's manifest are paths under this URL.
	 */
	private ContentLink contentUrl;

	public ContentLink getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(ContentLink contentUrl) {
		this.contentUrl = contentUrl;
	}
}
