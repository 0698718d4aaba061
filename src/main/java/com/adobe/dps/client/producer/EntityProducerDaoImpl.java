/*
 * Performs the entity calls against one server. Requests are built from entity URLs and sent
 * through the inherited execute. Answers become entities, with the Location header attached where
 * the parsed type allows it, or entity lists, with page links taken from the Link header.
 * Collection element calls first turn the entity URL into its content elements URL and fail on
 * anything else. Preview, publish and unpublish all post a job to "/job" whose workflowType names
 * the action.
 */
package com.adobe.dps.client.producer;

import com.adobe.dps.client.producer.exceptions.ProducerClientException;
import com.adobe.dps.client.producer.exceptions.ProducerException;
import com.adobe.dps.client.producer.exceptions.ProducerRequestException;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.producer.utils.EntityUtils;
import com.adobe.dps.client.producer.utils.HttpUtilsProducer;
import com.adobe.dps.client.producer.utils.Session;
import com.adobe.dps.commons.json.JsonObjectMapperCached;
import com.adobe.dps.producer.entity.dto.Entity;
import com.adobe.dps.producer.entity.dto.EntityLink;
import com.adobe.dps.producer.entity.dto.EntityList;
import com.adobe.dps.producer.entity.dto.EntityResponse;
import com.adobe.dps.producer.entity.dto.StatusList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * The entity calls over HTTP, in the wire format that ProducerDaoBase describes.
 */
public class EntityProducerDaoImpl extends ProducerDaoBase implements EntityProducerDAO {

	/**
	 * Group 1 is the URL inside angle brackets and group 2 is the rel value, quoted or not; `<u2>;
	 * rel="next"` yields next → u2.
	 */
	private static final Pattern LINK = Pattern.compile("<([^>]*)>\\s*;\\s*rel=\"?([^\",;]+)\"?");

	public EntityProducerDaoImpl(JsonObjectMapperCached mapper, HttpUtilsProducer utils, String server, String apiKey, String clientVersion) {
		super(mapper, utils, server, apiKey, clientVersion);
	}

	@Override
	public Entity createEntity(AccessToken token, String publicationId, String name, Entity entity, Session session) throws ProducerException, ProducerRequestException {
		// The URL is built from the entity's own type with no version, so this PUT targets a new,
		// unversioned entity name.
		HttpPut put = new HttpPut(server + EntityUtils.getEntityUrlFromParts(publicationId, entity.getEntityType(), name, null));
		setJsonBody(put, entity);
		return readEntity(execute("createEntity", put, token, session, null));
	}

	@Override
	public Entity readEntity(AccessToken token, String publicationId, String name, EntityType type, Session session) throws ProducerException, ProducerRequestException {
		// This delegates to the URL form, so both reads share one request path.
		return readEntity(token, EntityUtils.getEntityUrlFromParts(publicationId, type.toString(), name, null), session);
	}

	@Override
	public Entity readEntity(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException {
		return readEntity(execute("readEntity", new HttpGet(server + url), token, session, null));
	}

	@Override
	public Entity updateEntity(AccessToken token, String url, Entity entity, Session session) throws ProducerException, ProducerRequestException {
		HttpPut put = new HttpPut(server + url);
		setJsonBody(put, entity);
		return readEntity(execute("updateEntity", put, token, session, null));
	}

	@Override
	public Entity commitContent(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException {
		// The commit is a PUT on the entity's "/contents" carrying the same upload id that the
		// content uploads and deletes sent.
		HttpPut put = new HttpPut(server + url + "/contents");
		put.addHeader("x-dps-upload-id", session.getUploadId());
		return readEntity(execute("commitContent", put, token, session, null));
	}

	@Override
	public EntityList getContentElements(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException {
		// contentElementsUrl throws a client error before any request when the URL is not a
		// collection's.
		return readList(execute("getContentElements", new HttpGet(server + contentElementsUrl(url)), token, session, null));
	}

	@Override
	public Entity updateContentElements(AccessToken token, String url, List<EntityLink> contentElements, Session session) throws ProducerException, ProducerRequestException {
		HttpPut put = new HttpPut(server + contentElementsUrl(url));
		setJsonBody(put, contentElements);
		return readEntity(execute("updateContentElements", put, token, session, null));
	}

	@Override
	public EntityList getEntities(AccessToken token, String publicationId, EntityListOptions options, Session session) throws ProducerException, ProducerRequestException {
		// For publication "p1", page size 25 and no type this gives
		// "/publication/p1/entity?pageSize=25"; a type adds "&entityType=" with its toString.
		String url = "/publication/" + publicationId + "/entity?pageSize=" + options.getPageSize();
		if (options.getEntityType() != null) {
			url += "&entityType=" + options.getEntityType();
		}
		return getEntities(token, url, session);
	}

	@Override
	public EntityList getEntities(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException {
		return readList(execute("getEntities", new HttpGet(server + url), token, session, null));
	}

	@Override
	public EntityList getReferringEntities(AccessToken token, String url, EntityType type, Session session) throws ProducerException, ProducerRequestException {
		// The referrers are filtered to the given type through its toString in the query.
		return readList(execute("getReferringEntities", new HttpGet(server + url + "/referrers?entityType=" + type), token, session, null));
	}

	@Override
	public StatusList getEntityStatus(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException {
		return readJson(execute("getEntityStatus", new HttpGet(server + url + "/status"), token, session, null), StatusList.class);
	}

	@Override
	public void preview(AccessToken token, String publicationId, Session session) throws ProducerException, ProducerRequestException {
		// Preview sends a null entity list, so the job covers the publication as a whole.
		runJob("preview", token, publicationId, null, session);
	}

	@Override
	public void publishEntities(AccessToken token, String publicationId, List<String> urls, Session session) throws ProducerException, ProducerRequestException {
		runJob("publish", token, publicationId, urls, session);
	}

	@Override
	public void unpublishEntities(AccessToken token, String publicationId, List<String> urls, Session session) throws ProducerException, ProducerRequestException {
		runJob("unpublish", token, publicationId, urls, session);
	}

	@Override
	public void deleteEntity(AccessToken token, String url, Session session) throws ProducerException, ProducerRequestException {
		execute("deleteEntity", new HttpDelete(server + url), token, session, null);
	}

	private void runJob(String workflowType, AccessToken token, String publicationId, List<String> urls, Session session) throws ProducerException, ProducerRequestException {
		// LinkedHashMap keeps the body's keys in insertion order: workflowType, publicationId,
		// entities.
		Map<String, Object> job = new LinkedHashMap<String, Object>();
		job.put("workflowType", workflowType);
		job.put("publicationId", publicationId);
		job.put("entities", urls);
		HttpPost post = new HttpPost(server + "/job");
		setJsonBody(post, job);
		// The workflow type doubles as the operation name passed to execute.
		execute(workflowType, post, token, session, null);
	}

	private static String contentElementsUrl(String url) throws ProducerClientException {
		String contentElementsUrl = EntityUtils.getContentElementsUrlFromCollectionEntityUrl(url);
		if (contentElementsUrl == null) {
			throw new ProducerClientException("Not the URL of a collection: " + url);
		}
		return contentElementsUrl;
	}

	private Entity readEntity(HttpUtilsProducer.Result result) throws ProducerException {
		Entity entity = readJson(result, Entity.class);
		// Only an EntityResponse can carry the Location header; other parsed types are returned
		// unchanged.
		if (entity instanceof EntityResponse) {
			((EntityResponse) entity).setLocationHeader(result.getHeader("Location"));
		}
		return entity;
	}

	/**
	 * Reads a list of entity links with the pages that the Link header names.
	 */
	private EntityList readList(HttpUtilsProducer.Result result) throws ProducerException {
		EntityList list = readJson(result, EntityList.class);
		// Without a Link header the list is answered as parsed, with no page links added.
		String header = result.getHeader("Link");
		if (header != null) {
			Matcher matcher = LINK.matcher(header);
			while (matcher.find()) {
				// Each rel maps to its URL; if a rel repeats, the later URL overwrites the earlier
				// one.
				list.getLinkHeader().put(matcher.group(2), matcher.group(1));
			}
		}
		return list;
	}
}
