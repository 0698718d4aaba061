/*
 * Holds a collection's own properties: product ids, issue and download flags, reading and opening
 * behaviour, a size limit, and a CollectionLinks holder with thumbnail, background and layout
 * links. Both nested enums parse their values by exact name through MetadataEntity.fromValue. The
 * elements the collection contains are not held in any field here.
 */
package com.adobe.dps.producer.entity.dto;

import java.util.List;

/**
 * A collection: its properties, its images, its layout and how it is read. Its elements are kept
 * apart, as its content elements.
 */
public class CollectionEntity extends MetadataEntity {

	public enum ReadingPosition {
		retain, reset;

		/**
		 * Case-sensitive: "retain" parses, while "Retain" or null throws IllegalArgumentException.
		 */
		public static ReadingPosition fromValue(String value) {
			return MetadataEntity.fromValue(ReadingPosition.class, value);
		}
	}

	public enum OpenTo {
		browsePage, content;

		/**
		 * "browsePage" parses, but "browsepage" throws, because the match keeps the capital P.
		 */
		public static OpenTo fromValue(String value) {
			return MetadataEntity.fromValue(OpenTo.class, value);
		}
	}

	private List<String> productIds;
	private Boolean isIssue;
	private Boolean allowDownload;
	private ReadingPosition readingPosition;
	private OpenTo openTo;
	/**
	 * A primitive long, unlike the Boolean flags, so an unset value reads as 0, never null. A
	 * mapper that skips nulls still writes it.
	 */
	private long maxSize;
	private Boolean lateralNavigation;
	private CollectionLinks links = new CollectionLinks();

	public List<String> getProductIds() {
		return productIds;
	}

	public void setProductIds(List<String> productIds) {
		this.productIds = productIds;
	}

	public Boolean getIsIssue() {
		return isIssue;
	}

	public void setIsIssue(Boolean isIssue) {
		this.isIssue = isIssue;
	}

	public Boolean getAllowDownload() {
		return allowDownload;
	}

	public void setAllowDownload(Boolean allowDownload) {
		this.allowDownload = allowDownload;
	}

	public ReadingPosition getReadingPosition() {
		return readingPosition;
	}

	public void setReadingPosition(ReadingPosition readingPosition) {
		this.readingPosition = readingPosition;
	}

	public OpenTo getOpenTo() {
		return openTo;
	}

	public void setOpenTo(OpenTo openTo) {
		this.openTo = openTo;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public Boolean getLateralNavigation() {
		return lateralNavigation;
	}

	public void setLateralNavigation(Boolean lateralNavigation) {
		this.lateralNavigation = lateralNavigation;
	}

	public CollectionLinks getLinks() {
		return links;
	}

	public void setLinks(CollectionLinks links) {
		this.links = links;
	}
}
