package com.adobe.dps.client.producer;

import com.adobe.dps.client.producer.exceptions.ProducerClientException;
import com.adobe.dps.client.producer.exceptions.ProducerException;
import com.adobe.dps.client.producer.exceptions.ProducerRequestException;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.producer.utils.HttpUtilsProducer;
import com.adobe.dps.client.producer.utils.Session;
import com.adobe.dps.commons.json.JsonObjectMapperCached;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * What the two producer DAOs share: the endpoint, the headers and the JSON mapping.
 * <p>
 * Wire format of the producer service (paths are under the producer endpoint; bodies are JSON
 * unless said otherwise; an entity URL is "/publication/{pub}/{type}/{name}", where a
 * ";version={v}" suffix, when given, must name the current version or the answer is 409):
 * <ul>
 * <li>Every request: headers Authorization (the access token as is), x-dps-api-key,
 * x-dps-client-version, x-dps-client-session-id, x-dps-client-request-id; content uploads,
 * content deletes and commits also x-dps-upload-id.</li>
 * <li>PUT {entity} without a version creates (201, 409 if it exists); PUT {entity};version={v}
 * updates (200); GET {entity}[;version={v}] reads (200, 404 if unknown); DELETE {entity} (204).
 * Each answer that carries an entity also has a Location header with its versioned URL.</li>
 * <li>links.contentUrl.href is "{entity}/contents;contentVersion={n}". GET {contentUrl} answers
 * the manifest, a list of {href, type, length, md5 (Base64 of the raw digest)}; GET
 * {contentUrl}/{path} answers the bytes, also with "?authorization={token}" in place of the
 * header. PUT {contentUrl}/{path} (the raw bytes, with their Content-Type; "?sizes=a,b" for
 * images) holds the upload under its upload id and answers 201 with {href: "contents/{path}",
 * type}; DELETE {contentUrl}/{path} holds a delete (204). PUT {entity};version={v}/contents
 * commits what the upload id holds: a new content version and a new entity version (200).</li>
 * <li>GET {collection}/contentElements answers a list of entity links {href, type, name}; PUT
 * {collection};version={v}/contentElements with such a list answers the collection (200).</li>
 * <li>GET /publication/{pub}/entity?pageSize={n}&amp;page={p}[&amp;entityType={t}] answers a list
 * of entity links, with a Link header such as {@code </publication/p/entity?...>; rel="next"}
 * and rel="prev".</li>
 * <li>GET {entity}/referrers?entityType={t} answers the links of the entities of that type whose
 * elements hold the entity; GET {entity}/status answers a list of {service, status, version}.</li>
 * <li>POST /job with {workflowType: publish|unpublish|preview, publicationId, entities: [urls]}
 * runs the job (200).</li>
 * <li>Errors: a status of 400 or more with {code, message}; 409 is a version conflict.</li>
 * </ul>
 */
abstract class ProducerDaoBase {

	/**
	 * Set once in the constructor; subclasses share these and never reassign them.
	 */
	protected final JsonObjectMapperCached mapper;
	protected final HttpUtilsProducer utils;
	protected final String server;
	protected final String apiKey;
	protected final String clientVersion;

	protected ProducerDaoBase(JsonObjectMapperCached mapper, HttpUtilsProducer utils, String server, String apiKey, String clientVersion) {
		this.mapper = mapper;
		this.utils = utils;
		this.server = server;
		this.apiKey = apiKey;
		this.clientVersion = clientVersion;
	}

	/**
	 * Adds the headers every call carries and runs the request; the answer's body goes to out
	 * when one is given.
	 */
	protected HttpUtilsProducer.Result execute(String operation, HttpRequestBase request, AccessToken token, Session session,
			OutputStream out) throws ProducerException, ProducerRequestException {
		// addHeader appends rather than replaces, so a request passed through execute twice
		// carries each header twice.
		request.addHeader("Accept", "application/json");
		// The token value goes out unchanged and must not be null, since getValue is called on it
		// unconditionally.
		request.addHeader("Authorization", token.getValue());
		request.addHeader("x-dps-api-key", apiKey);
		request.addHeader("x-dps-client-version", clientVersion);
		// Without a session, both id headers are left off entirely rather than sent empty.
		if (session != null) {
			request.addHeader("x-dps-client-session-id", session.getSessionId());
			request.addHeader("x-dps-client-request-id", session.getRequestId());
		}
		// utils.execute throws for any status of 400 or more, so a returned result is always a
		// success.
		return utils.execute(operation, request, out);
	}

	protected void setJsonBody(HttpEntityEnclosingRequestBase request, Object body) throws ProducerException {
		try {
			// The body is written whole to a string first. APPLICATION_JSON carries charset UTF-8,
			// so non-ASCII text is sent as UTF-8.
			request.setEntity(new StringEntity(mapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
		} catch (IOException e) {
			// A mapping failure happens before anything is sent, so it is a client-side exception
			// and carries no HTTP status.
			throw new ProducerClientException("Error writing the request body", e);
		}
	}

	protected <T> T readJson(HttpUtilsProducer.Result result, Class<T> type) throws ProducerException {
		try {
			// Only for results run without an out stream: when the answer was copied out,
			// getBody() is null and there is nothing to read.
			return mapper.readValue(result.getBody(), type);
		} catch (IOException e) {
			throw new ProducerClientException("Error reading the producer answer", e);
		}
	}
}
