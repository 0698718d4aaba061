package com.adobe.dps.client.producer;

/**
 * The kinds of producer entity; toString() gives the word that names the kind in entity URLs and
 * in an entity's entityType.
 */
public enum EntityType {
	ARTICLE("article"),
	SHARED_CONTENT("sharedContent"),
	BANNER("banner"),
	COLLECTION("collection"),
	LAYOUT("layout");

	private final String value;

	private EntityType(String value) {
		this.value = value;
	}

	/**
	 * Gives the wire word, not the constant name: SHARED_CONTENT.toString() is "sharedContent",
	 * while name() is "SHARED_CONTENT".
	 */
	@Override
	public String toString() {
		return value;
	}

	/**
	 * @throws IllegalArgumentException
	 *           for a value that names no kind
	 */
	public static EntityType fromValue(String value) {
		// The match is exact and case-sensitive, so "Article", an unknown word or null all fall
		// through to the throw.
		for (EntityType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown entity type: " + value);
	}
}
