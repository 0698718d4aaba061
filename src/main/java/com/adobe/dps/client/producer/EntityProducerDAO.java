package com.adobe.dps.client.producer;

import com.adobe.dps.client.producer.exceptions.ProducerException;
import com.adobe.dps.client.producer.exceptions.ProducerRequestException;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.producer.utils.Session;
import com.adobe.dps.producer.entity.dto.Entity;
import com.adobe.dps.producer.entity.dto.EntityLink;
import com.adobe.dps.producer.entity.dto.EntityList;
import com.adobe.dps.producer.entity.dto.StatusList;

import java.util.List;

/**
 * The producer service's entity calls. A url is an entity URL, "/publication/{pub}/{type}/{name}"
 * with an optional ";version={v}"; a version that is not the current one fails with an
 * EntityVersionConflictException.
 */
public interface EntityProducerDAO {

	/**
	 * The URL is built from the publication, the entity's own type and the name, with no version.
	 */
	Entity createEntity(AccessToken token, String publicationId, String name, Entity entity, Session session) throws ProducerException, ProducerRequestException;

	Entity readEntity(AccessToken token, String publicationId, String name, EntityType type, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * The url may carry a version.
	 */
	Entity readEntity(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * The url's version must be the current one, or the call fails with a conflict.
	 */
	Entity updateEntity(AccessToken token, String url, Entity entity, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Commits the content uploaded under the session's upload id; answers the entity with its new
	 * version and content URL.
	 */
	Entity commitContent(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Only a collection's URL is accepted.
	 */
	EntityList getContentElements(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * The list given replaces the collection's elements, in its order.
	 */
	Entity updateContentElements(AccessToken token, String url, List<EntityLink> contentElements, Session session) throws ProducerException, ProducerRequestException;

	EntityList getEntities(AccessToken token, String publicationId, EntityListOptions options, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Reads the page of a list's "next" or "prev" URL.
	 */
	EntityList getEntities(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Answers the entities of the given type that refer to the entity at url.
	 */
	EntityList getReferringEntities(AccessToken token, String url, EntityType type, Session session) throws ProducerException, ProducerRequestException;

	StatusList getEntityStatus(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Runs a preview job for the whole publication, naming no entities.
	 */
	void preview(AccessToken token, String publicationId, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * The urls are entity URLs, all sent in one job.
	 */
	void publishEntities(AccessToken token, String publicationId, List<String> urls, Session session) throws ProducerException, ProducerRequestException;

	void unpublishEntities(AccessToken token, String publicationId, List<String> urls, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * The url's version must be the current one.
	 */
	void deleteEntity(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException;
}
