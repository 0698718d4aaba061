package com.adobe.dps.client.producer;

import com.adobe.dps.producer.entity.dto.Entity;
import com.adobe.dps.producer.entity.dto.EntityList;
import com.adobe.dps.producer.entity.dto.StatusList;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the asynchronous reads of one entity gathered: the entity, its content elements, the
 * entities that refer to it and its status. Each read fills its part from its own thread.
 */
public class ResourceResponse {

	private final AtomicInteger requested = new AtomicInteger();
	/**
	 * Each part is volatile so a value set by one read's thread is seen by the thread that later
	 * reads it. No lock ties the four parts together, so a reader may see some parts filled and
	 * others still null.
	 */
	private volatile Entity entity;
	private volatile EntityList contentElements;
	private volatile EntityList referringEntities;
	private volatile StatusList statusList;

	/**
	 * Counts one more read asked for this entity.
	 */
	public void requested() {
		// Atomic, because several reads of the same entity may be counted from different threads
		// at once.
		requested.incrementAndGet();
	}

	/**
	 * Returns this so a read can set its part and hand the same object on.
	 */
	public ResourceResponse withEntity(Entity entity) {
		this.entity = entity;
		return this;
	}

	public ResourceResponse withContentElements(EntityList contentElements) {
		this.contentElements = contentElements;
		return this;
	}

	public ResourceResponse withReferringEntities(EntityList referringEntities) {
		this.referringEntities = referringEntities;
		return this;
	}

	public ResourceResponse withStatusList(StatusList statusList) {
		this.statusList = statusList;
		return this;
	}

	public Entity getEntity() {
		return entity;
	}

	public EntityList getContentElements() {
		return contentElements;
	}

	public EntityList getReferringEntities() {
		return referringEntities;
	}

	public StatusList getStatusList() {
		return statusList;
	}
}
