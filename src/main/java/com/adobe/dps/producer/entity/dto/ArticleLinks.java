package com.adobe.dps.producer.entity.dto;

/**
 * The links of an article: its content, its thumbnail, its social sharing image and the manifest
 * of its folio.
 */
public class ArticleLinks extends BannerLinks {

	/**
	 * These are added to the content URL and thumbnail that BannerLinks already holds.
	 */
	private ImageLink socialSharing;
	/**
	 * The folio link points at the folio's manifest, such as "contents/f/manifest.xml".
	 */
	private ContentLink articleFolio;

	public ImageLink getSocialSharing() {
		return socialSharing;
	}

	public void setSocialSharing(ImageLink socialSharing) {
		this.socialSharing = socialSharing;
	}

	public ContentLink getArticleFolio() {
		return articleFolio;
	}

	public void setArticleFolio(ContentLink articleFolio) {
		this.articleFolio = articleFolio;
	}
}
