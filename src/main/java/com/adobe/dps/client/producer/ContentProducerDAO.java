package com.adobe.dps.client.producer;

import com.adobe.dps.client.producer.exceptions.ProducerException;
import com.adobe.dps.client.producer.exceptions.ProducerRequestException;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.producer.utils.Session;
import com.adobe.dps.producer.entity.dto.EntityLink;
import com.adobe.dps.producer.entity.dto.ImageLink;
import com.adobe.dps.producer.entity.dto.ResourceLink;
import com.adobe.dps.producer.entity.dto.ResourceList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

/**
 * The producer service's content calls. A contentUrl is an entity's links.contentUrl href; a path
 * is a resource's path under it, already URL-encoded. Uploads and deletes are held under the
 * session's upload id until EntityProducerDAO.commitContent. A null mime type is guessed, and a
 * length of 0 or less means unknown.
 */
public interface ContentProducerDAO {

	/**
	 * The file is given as a URI.
	 */
	void uploadContent(AccessToken token, String contentUrl, Session session, URI file, String contentPath, String mimeType, long length)
			throws ProducerException, ProducerRequestException;

	void uploadContent(AccessToken token, String contentUrl, Session session, InputStream stream, String contentPath, String mimeType, long length)
			throws ProducerException, ProducerRequestException;

	/**
	 * Uploads an image, asking for the sample sizes given, and answers the link to it.
	 */
	ImageLink uploadImage(AccessToken token, String contentUrl, Session session, InputStream stream, String contentPath, String mimeType, long length,
			Set<String> samples) throws ProducerException, ProducerRequestException;

	/**
	 * Answers the list of resources held under the content URL.
	 */
	ResourceList getContentManifest(AccessToken token, String contentUrl, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Writes the resource's bytes to out. The caller opens and closes the stream.
	 */
	void downloadContent(AccessToken token, String contentUrl, Session session, OutputStream out, String path) throws ProducerException, ProducerRequestException;

	/**
	 * A URL of the resource that carries the token, so that it can be fetched with no other header.
	 */
	URI getContentUriWithAuthorization(AccessToken token, String contentUrl, String path) throws URISyntaxException;

	/**
	 * Reads a shared content link resource of an article and answers the link to that shared
	 * content entity.
	 */
	EntityLink getSharedContentEntityLink(AccessToken token, String contentUrl, ResourceLink resource, Session session)
			throws ProducerException, ProducerRequestException;

	/**
	 * Removes one resource, by its path under the content URL.
	 */
	void deleteContent(AccessToken token, String contentUrl, Session session, String path) throws ProducerException, ProducerRequestException;
}
