/*
 * Adds the article's author, text, access state and two visibility flags to the advertisable
 * properties, and owns an ArticleLinks holder that adds social-sharing and folio links to the
 * banner links. Every member is a plain accessor. The links holder starts non-null, so callers can
 * read or fill its sub-links without creating it first.
 */
package com.adobe.dps.producer.entity.dto;

import java.net.URI;

/**
 * An article: its properties, its folio content and its images.
 */
public class ArticleEntity extends AdvertisableEntity {

	public enum AccessState {
		free, metered, paid;

		/**
		 * Delegates to MetadataEntity.fromValue: "metered" gives metered, while "Metered" or null
		 * throws IllegalArgumentException.
		 */
		public static AccessState fromValue(String value) {
			return MetadataEntity.fromValue(AccessState.class, value);
		}
	}

	private String author;
	private URI authorUrl;
	private String articleText;
	private AccessState accessState;
	private Boolean hideFromBrowsePage;
	private Boolean isTrustedContent;
	/**
	 * Starts as an empty holder, but setLinks takes null too, after which getLinks returns null.
	 */
	private ArticleLinks links = new ArticleLinks();

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public URI getAuthorUrl() {
		return authorUrl;
	}

	public void setAuthorUrl(URI authorUrl) {
		this.authorUrl = authorUrl;
	}

	public String getArticleText() {
		return articleText;
	}

	public void setArticleText(String articleText) {
		this.articleText = articleText;
	}

	public AccessState getAccessState() {
		return accessState;
	}

	public void setAccessState(AccessState accessState) {
		this.accessState = accessState;
	}

	public Boolean getHideFromBrowsePage() {
		return hideFromBrowsePage;
	}

	public void setHideFromBrowsePage(Boolean hideFromBrowsePage) {
		this.hideFromBrowsePage = hideFromBrowsePage;
	}

	public Boolean getIsTrustedContent() {
		return isTrustedContent;
	}

	public void setIsTrustedContent(Boolean isTrustedContent) {
		this.isTrustedContent = isTrustedContent;
	}

	public ArticleLinks getLinks() {
		return links;
	}

	public void setLinks(ArticleLinks links) {
		this.links = links;
	}
}
