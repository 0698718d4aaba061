/*
 * Holds the descriptive metadata that articles, banners and collections share: titles, abstracts,
 * keyword sets, department, category, importance and a share URL. It also holds the package-level
 * enum parser that the fromValue method of each nested enum calls. The field abstractText is
 * reached through getAbstract and setAbstract, because abstract is a reserved word, so the bean
 * property is named abstract.
 */
package com.adobe.dps.producer.entity.dto;

import java.net.URI;
import java.util.Set;

/**
 * The descriptive properties that articles, banners and collections share.
 */
public abstract class MetadataEntity extends EntityResponse {

	public enum Importance {
		low, normal, high;

		public static Importance fromValue(String value) {
			return MetadataEntity.fromValue(Importance.class, value);
		}
	}

	private String title;
	private String shortTitle;
	private String abstractText;
	private String shortAbstract;
	/**
	 * These are sets, so a repeated keyword is kept once. Null means unset, which is not the same
	 * as an empty set.
	 */
	private Set<String> keywords;
	private Set<String> internalKeywords;
	private String department;
	private String category;
	private Importance importance;
	private URI socialShareUrl;

	/**
	 * The constant of type whose name is value.
	 * 
	 * @throws IllegalArgumentException
	 *           for null or a value that names none
	 */
	static <E extends Enum<E>> E fromValue(Class<E> type, String value) {
		// Enum.valueOf would throw NullPointerException for null. This check turns null into an
		// IllegalArgumentException that names the enum, so both kinds of bad input fail the same
		// way.
		if (value == null) {
			throw new IllegalArgumentException("No " + type.getSimpleName() + " for null");
		}
		// The match is exact and case-sensitive: for Importance, "high" gives high, and "HIGH"
		// throws IllegalArgumentException.
		return Enum.valueOf(type, value);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getAbstract() {
		return abstractText;
	}

	public void setAbstract(String abstractText) {
		this.abstractText = abstractText;
	}

	public String getShortAbstract() {
		return shortAbstract;
	}

	public void setShortAbstract(String shortAbstract) {
		this.shortAbstract = shortAbstract;
	}

	public Set<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}

	public Set<String> getInternalKeywords() {
		return internalKeywords;
	}

	public void setInternalKeywords(Set<String> internalKeywords) {
		this.internalKeywords = internalKeywords;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Importance getImportance() {
		return importance;
	}

	public void setImportance(Importance importance) {
		this.importance = importance;
	}

	public URI getSocialShareUrl() {
		return socialShareUrl;
	}

	public void setSocialShareUrl(URI socialShareUrl) {
		this.socialShareUrl = socialShareUrl;
	}
}
