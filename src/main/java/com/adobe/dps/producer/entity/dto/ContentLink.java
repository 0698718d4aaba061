package com.adobe.dps.producer.entity.dto;

import java.net.URI;
import java.util.Objects;

/**
 * A link to content: its href and its mime type. Two links are equal when both are.
 */
public class ContentLink {

	private URI href;
	private String type;

	public URI getHref() {
		return href;
	}

	public void setHref(URI href) {
		this.href = href;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object other) {
		// Comparing classes instead of using instanceof keeps an ImageLink unequal to a
		// ContentLink with the same href and type. This keeps equals symmetric.
		return other != null && other.getClass() == getClass() && Objects.equals(href, ((ContentLink) other).href)
				&& Objects.equals(type, ((ContentLink) other).type);
	}

	@Override
	public int hashCode() {
		// This hashes the same two fields as equals, and both fields may be null.
		return Objects.hash(href, type);
	}
}
