/*
 * Base of every producer entity, holding its name, type, publication id and version. On read,
 * Jackson uses the existing entityType property to choose the concrete class, and visible = true
 * also keeps that value in the entityType field. toString rebuilds the entity's path with its
 * version.
 */
package com.adobe.dps.producer.entity.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A producer entity: its name, kind and publication, and the version the producer service gave
 * it. Read as JSON, an entity becomes the class that its entityType names.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "entityType", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = ArticleEntity.class, name = "article"),
		@JsonSubTypes.Type(value = BannerEntity.class, name = "banner"),
		@JsonSubTypes.Type(value = CollectionEntity.class, name = "collection"),
		@JsonSubTypes.Type(value = SharedContentEntity.class, name = "sharedContent"),
		@JsonSubTypes.Type(value = LayoutEntity.class, name = "layout") })
public abstract class Entity {

	private String entityName;
	// On read this value picks the subclass, so it must be one of the five JsonSubTypes names. For
	// example, "banner" yields a BannerEntity.
	private String entityType;
	private String publicationId;
	private String version;

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(String publicationId) {
		this.publicationId = publicationId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		// Publication "p1", type "article", name "a1" and version "2" give
		// "/publication/p1/article/a1;version=2". A field left unset prints as "null".
		return "/publication/" + publicationId + "/" + entityType + "/" + entityName + ";version=" + version;
	}
}
