/*
 * Holds the web URL and ad fields that articles and banners share, on top of the metadata fields
 * of MetadataEntity. The class only stores values through plain getters and setters, and its
 * AdType enum parses names through MetadataEntity.fromValue.
 */
package com.adobe.dps.producer.entity.dto;

import java.net.URI;

/**
 * The properties that articles and banners share: a web address and what makes them an ad.
 */
public abstract class AdvertisableEntity extends MetadataEntity {

	public enum AdType {
		image, html;

		/**
		 * Matching is by exact, case-sensitive constant name, so "image" parses but "Image" or
		 * null throws IllegalArgumentException.
		 */
		public static AdType fromValue(String value) {
			return MetadataEntity.fromValue(AdType.class, value);
		}
	}

	private URI url;
	private Boolean isAd;
	private AdType adType;
	private String adCategory;
	private String advertiser;

	public URI getUrl() {
		return url;
	}

	public void setUrl(URI url) {
		this.url = url;
	}

	public Boolean getIsAd() {
		return isAd;
	}

	public void setIsAd(Boolean isAd) {
		this.isAd = isAd;
	}

	public AdType getAdType() {
		return adType;
	}

	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	public String getAdCategory() {
		return adCategory;
	}

	public void setAdCategory(String adCategory) {
		this.adCategory = adCategory;
	}

	public String getAdvertiser() {
		return advertiser;
	}

	public void setAdvertiser(String advertiser) {
		this.advertiser = advertiser;
	}
}
