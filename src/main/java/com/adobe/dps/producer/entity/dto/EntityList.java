package com.adobe.dps.producer.entity.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A page of entity links, with the URLs of the next and previous pages ("next", "prev") that the
 * answer's Link header named.
 */
public class EntityList extends ArrayList<EntityLink> {

	private static final long serialVersionUID = 1L;

	/**
	 * Jackson handles this class as a list, so the map is not part of the JSON. Callers fill it
	 * through getLinkHeader.
	 */
	private final Map<String, String> linkHeader = new HashMap<String, String>();

	public Map<String, String> getLinkHeader() {
		return linkHeader;
	}
}
