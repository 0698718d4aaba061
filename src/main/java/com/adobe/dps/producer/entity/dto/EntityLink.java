package com.adobe.dps.producer.entity.dto;

import java.net.URI;

/**
 * A link to an entity: its URL, "/publication/{pub}/{type}/{name}" with an optional
 * ";version={v}", and its type and name. A type or name left unset is read from the URL.
 */
public class EntityLink {

	private URI href;
	private String type;
	private String name;

	public URI getHref() {
		return href;
	}

	public void setHref(URI href) {
		this.href = href;
	}

	public String getType() {
		// A type that was set explicitly wins over the one in the href.
		return type != null ? type : hrefPart(3);
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name != null ? name : hrefPart(4);
	}

	public void setName(String name) {
		this.name = name;
	}

	private String hrefPart(int index) {
		if (href == null || href.getPath() == null) {
			return null;
		}
		String path = href.getPath();
		// Example: "/publication/p/article/a;version=2" is cut at ';' and splits into ["",
		// "publication", "p", "article", "a"]. Index 3 is the type and index 4 the name. Any other
		// shape gives null.
		String[] parts = (path.indexOf(';') < 0 ? path : path.substring(0, path.indexOf(';'))).split("/");
		return parts.length == 5 && "publication".equals(parts[1]) ? parts[index] : null;
	}

	@Override
	public String toString() {
		return String.valueOf(href);
	}
}
