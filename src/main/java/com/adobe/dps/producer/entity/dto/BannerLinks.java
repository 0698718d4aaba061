package com.adobe.dps.producer.entity.dto;

/**
 * The links of a banner: its content and its thumbnail.
 */
public class BannerLinks extends ContentLinks {

	/**
	 * This is an ImageLink, so it compares by href and type like any ContentLink.
	 */
	private ImageLink thumbnail;

	public ImageLink getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(ImageLink thumbnail) {
		this.thumbnail = thumbnail;
	}
}
