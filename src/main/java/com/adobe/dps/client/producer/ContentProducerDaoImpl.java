/*
 * Performs the content calls against one server. Each resource URL is the content URL joined to an
 * encoded path. Uploads are PUTs and deletes are DELETEs that both carry the session's upload id
 * header, so they stay pending until the entity commit. Every request goes through the inherited
 * execute, and JSON answers are parsed by readJson. The content type comes from the given mime
 * type, else the path's name, else application/octet-stream.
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
import com.adobe.dps.producer.entity.dto.EntityLink;
import com.adobe.dps.producer.entity.dto.ImageLink;
import com.adobe.dps.producer.entity.dto.ResourceLink;
import com.adobe.dps.producer.entity.dto.ResourceList;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * The content calls over HTTP, in the wire format that ProducerDaoBase describes.
 */
public class ContentProducerDaoImpl extends ProducerDaoBase implements ContentProducerDAO {

	public ContentProducerDaoImpl(JsonObjectMapperCached mapper, HttpUtilsProducer utils, String server, String apiKey, String clientVersion) {
		super(mapper, utils, server, apiKey, clientVersion);
	}

	@Override
	public void uploadContent(AccessToken token, String contentUrl, Session session, URI file, String contentPath, String mimeType, long length)
			throws ProducerException, ProducerRequestException {
		// The file is sent as a FileEntity, so its size comes from the file itself.
		upload(token, contentUrl, session, new FileEntity(new File(file), contentType(mimeType, contentPath)), contentPath, "");
	}

	@Override
	public void uploadContent(AccessToken token, String contentUrl, Session session, InputStream stream, String contentPath, String mimeType, long length)
			throws ProducerException, ProducerRequestException {
		upload(token, contentUrl, session, streamEntity(stream, length, mimeType, contentPath), contentPath, "");
	}

	@Override
	public ImageLink uploadImage(AccessToken token, String contentUrl, Session session, InputStream stream, String contentPath, String mimeType, long length,
			Set<String> samples) throws ProducerException, ProducerRequestException {
		// Buffering gives the stream mark/reset support, which guessContentTypeFromStream needs to
		// peek at the leading bytes and rewind, so the full image is still uploaded.
		InputStream in = new BufferedInputStream(stream);
		try {
			if (mimeType == null) {
				// The guess can return null; contentType then tries the path's name, then falls
				// back to application/octet-stream.
				mimeType = URLConnection.guessContentTypeFromStream(in);
			}
		} catch (IOException e) {
			throw new ProducerClientException("Error reading the image for upload: " + contentPath, e);
		}
		HttpEntity entity = streamEntity(in, length, mimeType, contentPath);
		// Samples are joined by commas in the set's iteration order; {"small","large"} may give
		// "?sizes=small,large", and an empty set gives "?sizes=".
		return readJson(upload(token, contentUrl, session, entity, contentPath, "?sizes=" + String.join(",", samples)), ImageLink.class);
	}

	@Override
	public ResourceList getContentManifest(AccessToken token, String contentUrl, Session session) throws ProducerException, ProducerRequestException {
		// The manifest is read from the content URL itself, with no path appended.
		return readJson(execute("getContentManifest", new HttpGet(server + contentUrl), token, session, null), ResourceList.class);
	}

	@Override
	public void downloadContent(AccessToken token, String contentUrl, Session session, OutputStream out, String path) throws ProducerException, ProducerRequestException {
		// The response body is streamed into out rather than returned.
		execute("downloadContent", new HttpGet(server + resourceUrl(contentUrl, path)), token, session, out);
	}

	@Override
	public URI getContentUriWithAuthorization(AccessToken token, String contentUrl, String path) throws URISyntaxException {
		// The token is URL-encoded into the query, so characters such as "+" or "=" in it survive
		// the trip.
		return new URI(server + resourceUrl(contentUrl, path) + "?authorization=" + URLEncoder.encode(token.getValue(), StandardCharsets.UTF_8));
	}

	@Override
	public EntityLink getSharedContentEntityLink(AccessToken token, String contentUrl, ResourceLink resource, Session session)
			throws ProducerException, ProducerRequestException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The link resource is small JSON, so it is buffered in memory and then parsed as a map.
		downloadContent(token, contentUrl, session, out, resource.getHref());
		try {
			// the resource is {"href": "<the shared content's content URL>"}
			String href = (String) mapper.readValue(out.toString(StandardCharsets.UTF_8), Map.class).get("href");
			// Adding 8 keeps exactly "contents"; ".../a1/contents;contentVersion=5" becomes
			// ".../a1/contents" before conversion to the entity URL. When the marker is absent
			// (-1) or at the very start, the whole href is used.
			int index = href.lastIndexOf("contents;contentVersion=");
			EntityLink link = new EntityLink();
			link.setHref(new URI(EntityUtils.getEntityUrlFromContentUrl(index > 0 ? href.substring(0, index + 8) : href)));
			link.setType(EntityType.SHARED_CONTENT.toString());
			return link;
		} catch (IOException | URISyntaxException e) {
			throw new ProducerClientException("Error reading the shared content link " + resource.getHref(), e);
		}
	}

	@Override
	public void deleteContent(AccessToken token, String contentUrl, Session session, String path) throws ProducerException, ProducerRequestException {
		HttpDelete delete = new HttpDelete(server + resourceUrl(contentUrl, path));
		// Without the upload id the delete would not belong to the upload the session will commit.
		delete.addHeader("x-dps-upload-id", session.getUploadId());
		execute("deleteContent", delete, token, session, null);
	}

	private HttpUtilsProducer.Result upload(AccessToken token, String contentUrl, Session session, HttpEntity entity, String contentPath, String query)
			throws ProducerException, ProducerRequestException {
		HttpPut put = new HttpPut(server + resourceUrl(contentUrl, contentPath) + query);
		put.addHeader("x-dps-upload-id", session.getUploadId());
		put.setEntity(entity);
		return execute("uploadContent", put, token, session, null);
	}

	private static String resourceUrl(String contentUrl, String path) {
		// A slash is added only when missing: "/c" with "x.png" and "/c/" with "x.png" both give
		// "/c/x.png".
		return contentUrl + (contentUrl.endsWith("/") ? "" : "/") + path;
	}

	/**
	 * A length of 0 or less is sent as unknown, in chunks.
	 */
	private static HttpEntity streamEntity(InputStream stream, long length, String mimeType, String path) {
		// A length of -1 tells HttpClient the length is unknown, so the body is sent chunked.
		return new InputStreamEntity(stream, length > 0 ? length : -1, contentType(mimeType, path));
	}

	/**
	 * The mime type given, else the one that the path's name suggests, else a plain byte stream.
	 */
	private static ContentType contentType(String mimeType, String path) {
		String type = mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(path);
		return ContentType.create(type != null ? type : "application/octet-stream");
	}
}
