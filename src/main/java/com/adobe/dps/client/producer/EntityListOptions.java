package com.adobe.dps.client.producer;

/**
 * What a listing of a publication's entities asks for: one kind only, or all when the type is
 * null, in pages of pageSize links.
 */
public class EntityListOptions {

	/**
	 * A null type lists all kinds of entity.
	 */
	private EntityType entityType;
	/**
	 * The value is sent as the pageSize query parameter as it stands. The default is 25.
	 */
	private int pageSize = 25;

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
