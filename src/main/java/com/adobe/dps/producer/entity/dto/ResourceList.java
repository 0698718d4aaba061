package com.adobe.dps.producer.entity.dto;

import java.util.ArrayList;

/**
 * The manifest of an entity's content: one entry a resource.
 */
public class ResourceList extends ArrayList<ResourceLink> {

	/**
	 * Extending ArrayList lets Jackson read the manifest's JSON array straight into this type.
	 */
	private static final long serialVersionUID = 1L;
}
