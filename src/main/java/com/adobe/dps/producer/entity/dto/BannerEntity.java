/*
 * Adds a tap action and a BannerLinks holder, with content URL and thumbnail, to the advertisable
 * properties. The holder starts non-null, so its thumbnail can be set directly.
 */
package com.adobe.dps.producer.entity.dto;

/**
 * A banner: its properties, its thumbnail and what a tap on it does.
 */
public class BannerEntity extends AdvertisableEntity {

	public enum BannerTapAction {
		none, web;

		/**
		 * Exact name only: "web" parses, and anything else, or null, throws.
		 */
		public static BannerTapAction fromValue(String value) {
			return MetadataEntity.fromValue(BannerTapAction.class, value);
		}
	}

	private BannerTapAction bannerTapAction;
	private BannerLinks links = new BannerLinks();

	public BannerTapAction getBannerTapAction() {
		return bannerTapAction;
	}

	public void setBannerTapAction(BannerTapAction bannerTapAction) {
		this.bannerTapAction = bannerTapAction;
	}

	public BannerLinks getLinks() {
		return links;
	}

	public void setLinks(BannerLinks links) {
		this.links = links;
	}
}
