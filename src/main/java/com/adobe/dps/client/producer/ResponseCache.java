package com.adobe.dps.client.producer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * The pending and finished answers of ProducerApi.getEntitiesAsync, keyed by what was asked and
 * the entity URL, such as "entity_/publication/p/article/a;version=2".
 */
public class ResponseCache extends ConcurrentHashMap<String, Future<ResourceResponse>> {

	/**
	 * Required by Serializable, which ConcurrentHashMap implements; this class adds no fields.
	 */
	private static final long serialVersionUID = 1L;
}
