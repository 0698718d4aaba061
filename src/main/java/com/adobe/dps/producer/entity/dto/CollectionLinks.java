package com.adobe.dps.producer.entity.dto;

/**
 * The links of a collection: its content, its thumbnail and background, and its layout.
 */
public class CollectionLinks extends BannerLinks {

	private ImageLink background;
	/**
	 * The layout is an EntityLink, not a ContentLink, because it names another entity. Its type
	 * and name can come from its href.
	 */
	private EntityLink layout;

	public ImageLink getBackground() {
		return background;
	}

	public void setBackground(ImageLink background) {
		this.background = background;
	}

	public EntityLink getLayout() {
		return layout;
	}

	public void setLayout(EntityLink layout) {
		this.layout = layout;
	}
}
