/*
 * Implements the producer API on top of two data-access objects: an entity DAO that creates,
 * reads, updates, publishes, unpublishes and deletes articles, banners, collections, shared
 * content and layouts, and a content DAO that moves their files. Each call passes the instance's
 * access token, and calls that name an entity rather than a URL also pass its publication id.
 * Upload methods start a new upload id on the Session and fetch the entity's content manifest.
 * They compare local files against it by MD5 to skip unchanged ones, commit only if something was
 * sent, and then write the new links and any properties back with one update. Property maps
 * convert entity fields to and from plain strings with the same keys in both directions. The async
 * method stores futures in a ResponseCache under prefixed keys, and the cache-reading getters
 * later wait on them and unwrap their failures.
 */
package com.adobe.dps.client.producer.api;

import com.adobe.dps.client.factory.DaoFactory;
import com.adobe.dps.client.producer.ContentProducerDAO;
import com.adobe.dps.client.producer.EntityListOptions;
import com.adobe.dps.client.producer.EntityProducerDAO;
import com.adobe.dps.client.producer.EntityType;
import com.adobe.dps.client.producer.ResourceResponse;
import com.adobe.dps.client.producer.ResponseCache;
import com.adobe.dps.client.producer.exceptions.EntityVersionConflictException;
import com.adobe.dps.client.producer.exceptions.ProducerBatchSizeExceededException;
import com.adobe.dps.client.producer.exceptions.ProducerClientException;
import com.adobe.dps.client.producer.exceptions.ProducerException;
import com.adobe.dps.client.producer.exceptions.ProducerRequestException;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.producer.utils.EntityUtils;
import com.adobe.dps.client.producer.utils.Session;
import com.adobe.dps.client.utils.Config;
import com.adobe.dps.client.utils.UriUtils;
import com.adobe.dps.producer.entity.dto.ArticleEntity;
import com.adobe.dps.producer.entity.dto.ArticleLinks;
import com.adobe.dps.producer.entity.dto.BannerEntity;
import com.adobe.dps.producer.entity.dto.BannerLinks;
import com.adobe.dps.producer.entity.dto.CollectionEntity;
import com.adobe.dps.producer.entity.dto.CollectionLinks;
import com.adobe.dps.producer.entity.dto.ContentLink;
import com.adobe.dps.producer.entity.dto.Entity;
import com.adobe.dps.producer.entity.dto.EntityLink;
import com.adobe.dps.producer.entity.dto.EntityList;
import com.adobe.dps.producer.entity.dto.ImageLink;
import com.adobe.dps.producer.entity.dto.LayoutEntity;
import com.adobe.dps.producer.entity.dto.ResourceLink;
import com.adobe.dps.producer.entity.dto.ResourceList;
import com.adobe.dps.producer.entity.dto.SharedContentEntity;
import com.adobe.dps.producer.entity.dto.SharedContentLinks;
import com.adobe.dps.producer.entity.dto.StatusList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProducerApiImpl implements ProducerApi {

	/**
	 * Prefix that entity links carry in front of a content path. It is added when the folio link
	 * is built and removed by imageLinkToUri, so that what remains matches a content path in the
	 * manifest.
	 */
	private static final String CONTENTS_PATH_IN_LINK = "contents/";
	/**
	 * Name of the manifest file, both inside a local article folio folder and as the last segment
	 * of the uploaded manifest path.
	 */
	private static final String MANIFEST_PATH_IN_CONTENT = "manifest.xml";
	/**
	 * Selects every resource element under the manifest root; each one yields one candidate
	 * upload.
	 */
	private static final String RESOURCE_XPATH_IN_MANIFEST = "/manifest/resources/resource";
	/**
	 * Content type that marks a manifest entry as a link to shared content rather than a file. It
	 * is used when writing such a link and when picking links out of a fetched manifest.
	 */
	private static final String SHARED_CONTENT_MIMETYPE = "application/vnd.adobe.symboliclink+json";

	private final static Logger logger = LoggerFactory.getLogger(ProducerApiImpl.class);

	/**
	 * These four fields are set only by the constructors and never reassigned, so one instance
	 * serves every call for a single token and publication.
	 */
	private AccessToken accessToken = null;
	private EntityProducerDAO entityAccess = null;
	private ContentProducerDAO contentAccess = null;
	private String publicationId = null;

	/**
	 * Both DAOs come from the DaoFactory, built from the same config and HTTP properties.
	 */
	public ProducerApiImpl(Config config, Properties httpProps, AccessToken accessToken, String publicationId) {
		this.accessToken = accessToken;
		this.entityAccess = DaoFactory.getEntityAccess(config, httpProps);
		this.contentAccess = DaoFactory.getContentAccess(config, httpProps);
		this.publicationId = publicationId;
	}

	/**
	 * Takes ready-made DAOs instead of building them, so callers control which implementations are
	 * used.
	 */
	public ProducerApiImpl(AccessToken accessToken, EntityProducerDAO entityAccess, ContentProducerDAO contentAccess,
			String publicationId) {
		this.accessToken = accessToken;
		this.entityAccess = entityAccess;
		this.contentAccess = contentAccess;
		this.publicationId = publicationId;
	}

	/**
	 * Builds a local entity with only name, type and an optional title, then sends it to the
	 * entity DAO. The entity returned by the create call replaces the local one, so the caller
	 * gets the server's copy with its links.
	 */
	@Override
	public ArticleEntity createArticleEntity(String entityName, String title, Session session) throws ProducerException, ProducerRequestException {
		ArticleEntity article = new ArticleEntity();

		// set basic fields
		article.setEntityName(entityName);
		// The type is written as the enum's string form, which is what the server entity carries.
		article.setEntityType(EntityType.ARTICLE.toString());

		if (title != null) {
			article.setTitle(title);
		}

		// create and commit article
		article = (ArticleEntity) this.entityAccess.createEntity(this.accessToken, this.publicationId, article.getEntityName(), article, session);

		return article;
	}
	
	/**
	 * Creates the article, then uploads thumbnail and content folder using each file's own name as
	 * its content path. Both files must be non-null, because getName is called on each before any
	 * upload starts.
	 */
	@Override
	public ArticleEntity createArticleEntity(String entityName, String title, File articleThumbnail, File articleContentDir, Session session)
			throws ProducerException, ProducerRequestException {
		// create new article
		ArticleEntity article = this.createArticleEntity(entityName, title, session);
		article = this.uploadArticleThumbnailAndContent(article, articleThumbnail, articleThumbnail.getName(), articleContentDir,
				articleContentDir.getName(), session);
		return article;
	}
	
	/**
	 * Same as the title overload, but fields come from a property map. A null map leaves only name
	 * and type set.
	 */
	@Override
	public ArticleEntity createArticleEntity(String entityName, Map<String, String> properties, Session session) throws ProducerException, ProducerRequestException {
		ArticleEntity article = new ArticleEntity();

		// set basic fields
		article.setEntityName(entityName);
		article.setEntityType(EntityType.ARTICLE.toString());

		// setArticleProperties already returns early on null; the check here only skips the call.
		if (properties != null) {
			article = this.setArticleProperties(article, properties);
		}

		// create and commit article
		article = (ArticleEntity) this.entityAccess.createEntity(this.accessToken, this.publicationId, article.getEntityName(), article, session);

		return article;
	}
	
	/**
	 * Creates the article from properties, then uploads both parts under the given paths. A null
	 * path falls back to the file's name inside uploadArticleAll.
	 */
	@Override
	public ArticleEntity createArticleEntity(String entityName, Map<String, String> properties, File articleThumbnail, String thumbnailContentPath,
			File articleContentDir, String articleContentPath, Session session) throws ProducerException, ProducerRequestException {
		// create new article
		ArticleEntity article = this.createArticleEntity(entityName, properties, session);
		article = this.uploadArticleThumbnailAndContent(article, articleThumbnail, thumbnailContentPath, articleContentDir, articleContentPath, session);
		return article;
	}

	/**
	 * Only keys present in the map change a field, so an absent key keeps the current value while
	 * a key mapped to null clears it. Text that does not parse as a URI or enum value becomes null
	 * rather than throwing. For example, "isAd" mapped to "yes" sets false, and "url" mapped to "a
	 * b" sets null because the space makes the URI invalid.
	 */
	@Override
	public ArticleEntity setArticleProperties(ArticleEntity article, Map<String, String> properties) {
		if (properties == null) return article;
		
		if (properties.containsKey("title")) article.setTitle(properties.get("title"));
		if (properties.containsKey("shortTitle")) article.setShortTitle(properties.get("shortTitle"));
		if (properties.containsKey("abstract")) article.setAbstract(properties.get("abstract"));
		if (properties.containsKey("shortAbstract")) article.setShortAbstract(properties.get("shortAbstract"));
		// Comma lists become sets, so "x, y, x" gives {x, y}, and text with no non-blank entries
		// gives null.
		if (properties.containsKey("keywords")) article.setKeywords(stringToSet(properties.get("keywords")));
		if (properties.containsKey("internalKeywords")) article.setInternalKeywords(stringToSet(properties.get("internalKeywords")));
		if (properties.containsKey("department")) article.setDepartment(properties.get("department"));
		if (properties.containsKey("category")) article.setCategory(properties.get("category"));
		if (properties.containsKey("importance")) article.setImportance(stringToArticleImportance(properties.get("importance")));
		if (properties.containsKey("url")) article.setUrl(stringToURI(properties.get("url")));
		if (properties.containsKey("socialShareUrl")) article.setSocialShareUrl(stringToURI(properties.get("socialShareUrl")));
		if (properties.containsKey("author")) article.setAuthor(properties.get("author"));
		if (properties.containsKey("authorUrl")) article.setAuthorUrl(stringToURI(properties.get("authorUrl")));
		if (properties.containsKey("articleText")) article.setArticleText(properties.get("articleText"));
		if (properties.containsKey("isAd")) article.setIsAd(stringToBoolean(properties.get("isAd")));
		if (properties.containsKey("adType")) article.setAdType(stringToArticleAdType(properties.get("adType")));
		if (properties.containsKey("adCategory")) article.setAdCategory(properties.get("adCategory"));
		if (properties.containsKey("advertiser")) article.setAdvertiser(properties.get("advertiser"));
		if (properties.containsKey("accessState")) article.setAccessState(stringToArticleAccessState(properties.get("accessState")));
		if (properties.containsKey("hideFromBrowsePage")) article.setHideFromBrowsePage(stringToBoolean(properties.get("hideFromBrowsePage")));
		if (properties.containsKey("isTrustedContent")) article.setIsTrustedContent(stringToBoolean(properties.get("isTrustedContent")));
		return article;
	}

	/**
	 * Writes every key, even when its value is null, into the given map or a new HashMap, and
	 * returns that same map. The keys match those read by setArticleProperties, so the result can
	 * be fed back unchanged. Keywords come out as one comma-joined string in the set's iteration
	 * order.
	 */
	@Override
	public Map<String, String> getArticleProperties(ArticleEntity article, Map<String, String> properties) {
		if (properties == null) properties = new HashMap<String, String>();
		properties.put("title", article.getTitle());
		properties.put("shortTitle", article.getShortTitle());
		properties.put("abstract", article.getAbstract());
		properties.put("shortAbstract", article.getShortAbstract());
		properties.put("keywords", setToString(article.getKeywords()));
		properties.put("internalKeywords", setToString(article.getInternalKeywords()));
		properties.put("department", article.getDepartment());
		properties.put("category", article.getCategory());
		properties.put("importance", articleImportanceToString(article.getImportance()));
		properties.put("url", uriToString(article.getUrl()));
		properties.put("socialShareUrl", uriToString(article.getSocialShareUrl()));
		properties.put("author", article.getAuthor());
		properties.put("authorUrl", uriToString(article.getAuthorUrl()));
		properties.put("articleText", article.getArticleText());
		properties.put("isAd", booleanToString(article.getIsAd()));
		properties.put("adType", articleAdTypeToString(article.getAdType()));
		properties.put("adCategory", article.getAdCategory());
		properties.put("advertiser", article.getAdvertiser());
		properties.put("accessState", articleAccessStateToString(article.getAccessState()));
		properties.put("hideFromBrowsePage", booleanToString(article.getHideFromBrowsePage()));
		properties.put("isTrustedContent", booleanToString(article.getIsTrustedContent()));
		return properties;
	}
	
	// conversion helper methods
	private Set<String> stringToSet(String string) {
		// Splits on commas, trims each piece and drops empty ones. The set is created only for the
		// first kept piece, so null input and input like " , " both give null rather than an empty
		// set.
		Set<String> set = null;
		if (string != null) {
			// String.split drops trailing empty pieces, and the empty check below drops the rest,
			// so "a,,b," gives {a, b}.
			String[] strings = string.split(",");
			for (String s : strings) {
				s = s.trim();
				if (!s.isEmpty()) {
					if (set == null) set = new HashSet<String>();
					set.add(s);
				}
			}
		}
		return set;
	}
	
	/**
	 * Joins trimmed, non-empty entries with commas. The buffer is created only on the first kept
	 * entry, which is why no leading comma appears and why an empty or all-blank set gives null.
	 */
	private String setToString(Set<String> set) {
		StringBuffer sb = null;
		if (set != null) {
			for (String s : set) {
				s = s.trim();
				if (!s.isEmpty()) {
					if (sb == null) {
						sb = new StringBuffer();
					} else {
						sb.append(',');
					}
					sb.append(s);
				}
			}
		}
		return (sb != null ? sb.toString() : null);
	}
	
	/**
	 * Only null maps to null; any text other than "true" in any letter case gives false.
	 */
	private Boolean stringToBoolean(String string) {
		if (string == null) return null;
		return Boolean.parseBoolean(string);
	}
	
	private String booleanToString(Boolean b) {
		return (b != null ? b.toString() : null);
	}
	
	/**
	 * A syntax error gives null instead of an exception, so a malformed URL in a property map
	 * silently clears that field.
	 */
	private URI stringToURI(String string) {
		URI uri = null;
		if (string != null) {
			try {
				uri = new URI(string);
			} catch (URISyntaxException e) {
				uri = null;
			}
		}
		return uri;
	}
	
	private String uriToString(URI uri) {
		return (uri != null ? uri.toString() : null);
	}
	
	/**
	 * An IllegalArgumentException from fromValue becomes null, so an unknown importance clears the
	 * field rather than failing the whole property map. The ad type and access state conversions
	 * below follow the same rule.
	 */
	private ArticleEntity.Importance stringToArticleImportance(String string) {
		ArticleEntity.Importance importance = null;
		try {
			importance = ArticleEntity.Importance.fromValue(string);
		} catch (IllegalArgumentException e) {
			importance = null;
		}
		return importance;
	}
	
	/**
	 * The reverse conversions use the enum's toString and pass null through, so an unset field
	 * appears as a null value in the map.
	 */
	private String articleImportanceToString(ArticleEntity.Importance importance) {
		return (importance != null ? importance.toString() : null);
	}
	
	private ArticleEntity.AdType stringToArticleAdType(String string) {
		ArticleEntity.AdType adType = null;
		try {
			adType = ArticleEntity.AdType.fromValue(string);
		} catch (IllegalArgumentException e) {
			adType = null;
		}
		return adType;
	}
	
	private String articleAdTypeToString(ArticleEntity.AdType adType) {
		return (adType != null ? adType.toString() : null);
	}
	
	private ArticleEntity.AccessState stringToArticleAccessState(String string) {
		ArticleEntity.AccessState accessState = null;
		try {
			accessState = ArticleEntity.AccessState.fromValue(string);
		} catch (IllegalArgumentException e) {
			accessState = null;
		}
		return accessState;
	}
	
	private String articleAccessStateToString(ArticleEntity.AccessState accessState) {
		return (accessState != null ? accessState.toString() : null);
	}
	
	/**
	 * Reads by name within this publication. The cast throws ClassCastException if the DAO returns
	 * an entity of another class.
	 */
	@Override
	public ArticleEntity getArticleEntity(String articleName, Session session) throws ProducerException, ProducerRequestException {
		return (ArticleEntity) this.entityAccess.readEntity(this.accessToken, this.publicationId, articleName, EntityType.ARTICLE, session);
	}

	/**
	 * A null reference or a reference without an href gives null without any request; otherwise
	 * the href is read as a full entity URL.
	 */
	@Override
	public ArticleEntity getArticleEntity(EntityLink articleRef, Session session) throws ProducerException, ProducerRequestException {
		ArticleEntity article = null;
		if (articleRef != null) {
			URI articleUri = articleRef.getHref();
			if (articleUri != null) {
				// read article
				article = (ArticleEntity) this.entityAccess.readEntity(this.accessToken, articleUri.toString(), session);
			}
		}
		return article;
	}

	/**
	 * The target URL is derived from the entity itself by EntityUtils, so the entity must carry
	 * enough identity for that.
	 */
	@Override
	public ArticleEntity updateArticleEntity(ArticleEntity article, Session session) throws ProducerException, ProducerRequestException {
		// update and return the article
		return (ArticleEntity) this.entityAccess.updateEntity(this.accessToken, EntityUtils.getEntityUrl(article), article, session);
	}
	
	/**
	 * Delegates with every other part null, so uploadArticleAll skips them and keeps their current
	 * links.
	 */
	@Override
	public ArticleEntity uploadArticleThumbnail(ArticleEntity article, File thumbnail, String thumbnailContentPath, Session session) throws ProducerException,
			ProducerRequestException {
		return this.uploadArticleAll(article, null, thumbnail, thumbnailContentPath, null, null, null, null, session);
	}

	/**
	 * Uploads only the folio folder; see uploadArticleAll for how unchanged resources are skipped.
	 */
	@Override
	public ArticleEntity uploadArticleContent(ArticleEntity article, File articleFolioDir, String articleContentPath, Session session)
			throws ProducerException, ProducerRequestException {
		return this.uploadArticleAll(article, null, null, null, articleFolioDir, articleContentPath, null, null, session);
	}

	/**
	 * Uploads only the social sharing image under the given path, or its file name if the path is
	 * null.
	 */
	@Override
	public ArticleEntity uploadArticleSocialSharingImage(ArticleEntity article, File socialSharingImage, String socialSharingImageContentPath,
			Session session) throws ProducerException, ProducerRequestException {
		return this.uploadArticleAll(article, null, null, null, null, null, socialSharingImage, socialSharingImageContentPath, session);
	}

	/**
	 * Thumbnail and folder go through one call, so they share one upload id and at most one
	 * commit.
	 */
	@Override
	public ArticleEntity uploadArticleThumbnailAndContent(ArticleEntity article, File thumbnail, String thumbnailContentPath, File articleFolioDir,
			String articleContentPath, Session session) throws ProducerException, ProducerRequestException {
		return this.uploadArticleAll(article, null, thumbnail, thumbnailContentPath, articleFolioDir, articleContentPath, null, null, session);
	}
	
	/**
	 * Order matters here. A new upload id comes first, then the manifest fetch, then the uploads,
	 * then a single commit, and only then the entity update, because the commit returns a fresh
	 * entity whose links the update must build on. Each upload sets hasModifiedContent; with
	 * nothing uploaded no commit is made. The final update is skipped when there are no properties
	 * and every link to write already equals the committed entity's link. Non-image files are
	 * ignored rather than rejected.
	 */
	@Override
	public ArticleEntity uploadArticleAll(ArticleEntity article, Map<String, String> properties, File thumbnail, String thumbnailContentPath, File articleFolioDir, String articleContentPath, File socialSharingImage, String socialSharingImagePath, Session session)
			throws ProducerException, ProducerRequestException {
		// generate new uploadId for this new upload session
		session.generateNewUploadId();
		
		try {
			// The article must already have links. Current links are read first so that kinds not
			// uploaded in this call are written back unchanged.
			ArticleLinks links = article.getLinks();
			
			// get current links from article
			ImageLink thumbnailLink = links.getThumbnail();
			ImageLink socialSharingImageLink = links.getSocialSharing();
			ContentLink folioLink = links.getArticleFolio();
			
			// The manifest is fetched only when some file is given. Later reads of manifestLookup
			// sit inside the same file checks, so they never see the null.
			Map<String, ResourceLink> manifestLookup = null;
			if (articleFolioDir != null || thumbnail != null || socialSharingImage != null) {
				// only get the content entries if there will be content
				manifestLookup = getContentEntries(session, links.getContentUrl());
			}
			
			// Tracks whether any upload reached the server; the commit below runs only when it is
			// true.
			boolean hasModifiedContent = false;
			
			// upload contents folder if specified
			if (articleFolioDir != null) {
				// choose folio path
				if (articleContentPath == null) {
					// Defaults the folder's content path to its own name, e.g. a folder "story" is
					// stored under "story/".
					articleContentPath = articleFolioDir.getName();
				}
				// An existing folio link object is reused and re-pointed; otherwise a new one is
				// made.
				if (folioLink == null) {
					folioLink = new ContentLink();
				}
				// For articleContentPath "story" this gives "story/manifest.xml", and the link
				// href becomes "contents/story/manifest.xml".
				String contentManifestPath = articleContentPath + "/" + MANIFEST_PATH_IN_CONTENT;
				folioLink.setHref(new URI(CONTENTS_PATH_IN_LINK + contentManifestPath));
				folioLink.setType("application/xml");

				// Find and process manifest.xml
				File manifest_xml = new File(articleFolioDir, MANIFEST_PATH_IN_CONTENT);
				// The local manifest decides what is uploaded: every resource it lists is a
				// candidate, and files in the folder that it does not list are never sent.
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities in the manifest
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				// A missing or malformed manifest ends the call here with IOException or
				// SAXException, which the catch at the end turns into ProducerClientException
				// before anything is uploaded.
				Document doc = dBuilder.parse(new FileInputStream(manifest_xml));
				XPath xPath =  XPathFactory.newInstance().newXPath();
				// The XPath is absolute, so it selects resource elements only under a manifest
				// root and resources element.
				NodeList nodes = (NodeList) xPath.evaluate(RESOURCE_XPATH_IN_MANIFEST, doc.getDocumentElement(), XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					Element resourceElem = (Element) nodes.item(i);
					logger.debug("New: " + resourceElem.getAttribute("href") + ", md5: " + resourceElem.getAttribute("md5") + ", mimetype: " + resourceElem.getAttribute("type"));
					// The href is relative to the folder. For path "story" and href "img/a.png"
					// the content path is "story/img/a.png".
					String href = resourceElem.getAttribute("href");
					String contentPath = articleContentPath + "/" + href;
					// The href is resolved against the folder's URI, so it is read as a URI
					// reference rather than a plain file name.
					File file = new File(articleFolioDir.toURI().resolve(href));
					// Looks up the server's entry at the same content path. When found, it
					// compares the server's MD5 with the manifest's md5 attribute as written; the
					// local file itself is not hashed here. A match skips the upload, and any
					// other case uploads the file with a null type and its length.
					ResourceLink manifestEntry = manifestLookup.get(contentPath);
					if (manifestEntry != null) { // check MD5 if this resource is already present
						// Calls equals on the server's value, so an entry that exists but has no
						// MD5 throws NullPointerException here.
						if (manifestEntry.getMd5().equals(resourceElem.getAttribute("md5"))) {
							logger.debug("Matched: " + manifestEntry.getHref() + ", skipping upload");
							continue; // skip this resource and don't upload
						}
					}
					// upload this resource
					this.contentAccess.uploadContent(this.accessToken, EntityUtils.getContentUrl(article), session, file.toURI(), contentPath, null, file.length());
					hasModifiedContent = true;
				}
				// now upload the manifest
				this.contentAccess.uploadContent(this.accessToken, EntityUtils.getContentUrl(article), session, manifest_xml.toURI(), contentManifestPath, folioLink.getType(), manifest_xml.length());
				// The manifest upload just above runs whenever a folder is given, so a folder
				// always leads to a commit, even when every resource matched. Resources are sent
				// before the manifest that lists them.
				hasModifiedContent = true;
			}

			// upload thumbnail if specified
			if (thumbnail != null) {
				// ImageIO.read returns null when no installed reader recognises the file, which is
				// how non-images are detected. It also reads the whole image just to decide this.
				BufferedImage bimg = ImageIO.read(thumbnail);
				// For a non-image, thumbnailLink keeps its earlier value, so the article's current
				// thumbnail stays in place.
				if (bimg != null) {
					// only proceed if this is an image
					ResourceLink manifestEntry = manifestLookup.get(thumbnailContentPath);
					// Hashes the local file with MD5, Base64-encodes the digest and compares it to
					// the server's entry for the path. A missing entry or a differing hash means
					// upload. With a null path the lookup finds nothing, because manifest keys are
					// never null, so the image is uploaded under its file name.
					if (manifestEntry == null || !manifestEntry.getMd5().equals(Base64.encodeBase64String(DigestUtils.digest(DigestUtils.getMd5Digest(), thumbnail)))) {
						if (thumbnailContentPath == null) {
							thumbnailContentPath = thumbnail.getName();
						}
						// set thumbnail link to resulting image link
						thumbnailLink = this.contentAccess.uploadImage(this.accessToken, EntityUtils.getContentUrl(article), session, new FileInputStream(thumbnail), thumbnailContentPath, null, thumbnail.length(), EntityUtils.DEFAULT_IMAGE_SAMPLES);
						// The link returned by uploadImage replaces the old thumbnail link and is
						// compared with the committed entity's link below.
						hasModifiedContent = true;
					}
				} else {
					// not an image so discard it
					thumbnail = null;
				}
			}
			
			// upload social sharing image if specified
			if (socialSharingImage != null) {
				// Same rules as the thumbnail: non-images are dropped and the existing social
				// sharing link is kept.
				BufferedImage bimg = ImageIO.read(socialSharingImage);
				if (bimg != null) {
					// only proceed if this is an image
					ResourceLink manifestEntry = manifestLookup.get(socialSharingImagePath);
					// A null socialSharingImagePath finds no manifest entry, so the image is
					// uploaded and the path then defaults to the file's name.
					if (manifestEntry == null || !manifestEntry.getMd5().equals(Base64.encodeBase64String(DigestUtils.digest(DigestUtils.getMd5Digest(), socialSharingImage)))) {
						if (socialSharingImagePath == null) {
							socialSharingImagePath = socialSharingImage.getName();
						}
						// set social sharing image link to resulting image link
						socialSharingImageLink = this.contentAccess.uploadImage(this.accessToken, EntityUtils.getContentUrl(article), session, new FileInputStream(socialSharingImage), socialSharingImagePath, null, socialSharingImage.length(), EntityUtils.DEFAULT_IMAGE_SAMPLES);
						// Any uploaded image, like the folio, forces the commit below.
						hasModifiedContent = true;
					}
				} else {
					// not an image so discard it
					socialSharingImage = null;
				}
			}
			
			// commit the changes to the publication
			if (hasModifiedContent) {
				// The commit returns the server's entity, which replaces the local one so that
				// later steps and the update use its current state and version.
				article = (ArticleEntity) this.entityAccess.commitContent(this.accessToken, EntityUtils.getEntityUrl(article), session);
			}

			// Links are re-read from the committed entity; the new link values are written onto
			// this object, not the one read at the start.
			links = article.getLinks();

			// Skips the update when no properties are given and each link is either unset or
			// already equal to what the server holds. For example, a thumbnail whose MD5 matched
			// keeps its original link, and if the committed entity holds an equal link no update
			// request is made.
			if (properties == null && 
				 (thumbnailLink == null || (links.getThumbnail() != null && links.getThumbnail().equals(thumbnailLink))) &&
				 (socialSharingImageLink == null || (links.getSocialSharing() != null &&links.getSocialSharing().equals(socialSharingImageLink))) &&
				 (folioLink == null || (links.getArticleFolio() != null && links.getArticleFolio().equals(folioLink)))) {
				// This returns the committed entity, or the input one if nothing was committed.
				return article; // nothing to update
			}
			
			// set thumbnail link
			links.setThumbnail(thumbnailLink);
			
			// set social sharing image link
			links.setSocialSharing(socialSharingImageLink);
			
			// set folio link
			links.setArticleFolio(folioLink);
			
			// set any properties
			article = this.setArticleProperties(article, properties);
			
			// update entity with all of the above
			article = (ArticleEntity) this.entityAccess.updateEntity(this.accessToken, EntityUtils.getEntityUrl(article), article, session);
			
			// Returns the entity from the final update, which already carries the new links and
			// properties.
			return article;
		} catch (IOException | URISyntaxException | XPathExpressionException | ParserConfigurationException | SAXException e) {
			// Only local failures are wrapped here: file reads, URI building, XML parsing and
			// XPath. Exceptions from the DAOs propagate unchanged.
			throw new ProducerClientException("Error processing article content, thumbnail or social sharing image for uplaod", e);
		}
	}

	/**
	 * Fetches the content manifest at the link's href with a new request id from the session, and
	 * indexes its entries by href string. A null list gives an empty map, and if two entries share
	 * an href the later one wins. The content link must be non-null.
	 */
	private Map<String, ResourceLink> getContentEntries(Session session, ContentLink links) throws ProducerException, ProducerRequestException {
		ResourceList manifestEntries = this.contentAccess.getContentManifest(this.accessToken, links.getHref().toString(),
				session.generateNewRequestId());
		Map<String, ResourceLink> manifestLookup = new HashMap<String, ResourceLink>();
		// Callers can always call get on the result, because a missing manifest still gives a map.
		if (manifestEntries != null) {
			for (ResourceLink manifestEntry : manifestEntries) {
				manifestLookup.put(manifestEntry.getHref().toString(), manifestEntry);
				logger.debug("Existing: " + manifestEntry.getHref() + ", md5: " + manifestEntry.getMd5() + ", mimetype: " + manifestEntry.getType()
						+ ", length: " + manifestEntry.getLength());
			}
		}
		// Keys are the hrefs exactly as the server returns them, so callers must build lookup
		// paths in the same form, e.g. the URL-encoded paths made by uploadFiles.
		return manifestLookup;
	}

	/**
	 * Turns an image link into the content path that the download calls expect.
	 */
	private String imageLinkToUri(ImageLink imageLink) {
		// A null link or href gives null, which is then passed on as the download or URL path.
		if (imageLink == null) return null;
		if (imageLink.getHref() == null) return null;
		String imagePath = imageLink.getHref().toString();
		// For example, "contents/images/thumbnail" becomes "images/thumbnail", while an href
		// without the prefix is returned unchanged.
		return (imagePath.startsWith(CONTENTS_PATH_IN_LINK) ? imagePath.substring(CONTENTS_PATH_IN_LINK.length()) : imagePath);
	}

	/**
	 * Resolves a server-supplied relative path, which is URL-encoded, under baseDir once decoded.
	 * Both paths are canonicalised, which also resolves ".." and symlinks, and any result outside
	 * baseDir is rejected. For example, "../x" under "/out" becomes "/x" and throws.
	 */
	private static File resolveLocalFile(File baseDir, String relativePath) throws ProducerClientException {
		// Decoding happens before the join, so an encoded path such as "img%20a.png" becomes the
		// local file "img a.png".
		File file = new File(baseDir, UriUtils.decode(relativePath));
		try {
			// Path.startsWith compares whole name elements, so "/out2/x" does not count as inside
			// "/out", although the string "/out2/x" begins with "/out".
			Path basePath = baseDir.getCanonicalFile().toPath();
			Path filePath = file.getCanonicalFile().toPath();
			if (!filePath.startsWith(basePath)) {
				throw new ProducerClientException("Resource path resolves outside of the local directory: " + relativePath);
			}
		} catch (IOException e) {
			// Canonicalising can itself fail with IOException, and that is reported as a client
			// error carrying the path.
			throw new ProducerClientException("Error resolving local file for content download: " + file.getPath(), e);
		}
		// The file returned is the uncanonicalised one under baseDir; only the check uses
		// canonical paths.
		return file;
	}

	/**
	 * Creates the parent folders and an empty file. An existing file is left in place because
	 * createNewFile then returns false, and the FileOutputStream opened by callers truncates it
	 * anyway.
	 */
	private static void makeFile(File file) throws ProducerClientException {
		try {
			file.getAbsoluteFile().getParentFile().mkdirs(); // ensure the parent directory exists
			// IOException from createNewFile, e.g. when the path is not writable, becomes
			// ProducerClientException with the path.
			file.createNewFile(); // then create the file
		} catch (IOException e) {
			throw new ProducerClientException("Error creating local file for content download: "+file.getPath(), e);
		}
	}
	
	/**
	 * The local file is created and truncated before the thumbnail path is resolved, so a failed
	 * download can leave an empty or partial file.
	 */
	@Override
	public void downloadArticleThumbnail(ArticleEntity article, File thumbnail, Session session) throws ProducerException, ProducerRequestException {
		makeFile(thumbnail);
		// try-with-resources closes the stream on both success and failure; the flush only makes
		// the write explicit before close.
		try (FileOutputStream fos = new FileOutputStream(thumbnail)) {
			// choose the source path from the article
			String thumbnailPath = imageLinkToUri(article.getLinks().getThumbnail());
			// The content path comes from the article's thumbnail link with the "contents/" prefix
			// removed; the article must have links.
			this.contentAccess.downloadContent(this.accessToken, EntityUtils.getContentUrl(article), session, fos, thumbnailPath);
			fos.flush();
		} catch (IOException e) {
			throw new ProducerClientException("Error accessing local file for article thumbnail download", e);
		}
	}
	
	/**
	 * Returns a URL for the thumbnail that carries authorization from the access token, so it can
	 * be fetched without separate credentials. It makes no download itself.
	 */
	@Override
	public String getArticleThumbnailURL(ArticleEntity article, Session session) throws ProducerException, ProducerRequestException {
		try {
			String thumbnailPath = imageLinkToUri(article.getLinks().getThumbnail());
			// A URISyntaxException from building that URI is logged at debug level and gives null,
			// rather than an exception.
			return this.contentAccess.getContentUriWithAuthorization(this.accessToken, EntityUtils.getContentUrl(article), thumbnailPath).toString();
		} catch (URISyntaxException e) {
			logger.debug("Could not resolve artilce thumbnail URL for {}", EntityUtils.getEntityUrl(article));
			return null;
		}
	}
	
	/**
	 * Writes into the folder every manifest entry that lies under the article's folio path, with
	 * that path stripped off. It also appends the href of every shared content link entry, whether
	 * inside the folio or not, to the caller's list, which must therefore be non-null and mutable.
	 * Entries are handled in the map's iteration order, which is unspecified.
	 */
	@Override
	public void downloadArticleContent(ArticleEntity article, File articleFolioDir, List<String> sharedContentLinkNames, Session session) throws ProducerException, ProducerRequestException {
		ArticleLinks links = article.getLinks();
		// ensure the directory exists
		articleFolioDir.mkdirs();
		// mkdirs returns false for an existing folder, so success is judged by isDirectory; a path
		// that names a regular file fails here.
		if (!articleFolioDir.isDirectory()) throw new ProducerClientException("Error accessing local directory for article content download. File must be a writable directory: "+articleFolioDir.getAbsolutePath());
		
		// Read once outside the loop, since every download uses the same content URL.
		String articleContentUrl = EntityUtils.getContentUrl(article);
		// The folio path comes from the links through EntityUtils and is null for an article
		// without a folio, in which case no files are written.
		String prefix = EntityUtils.getArticlePathFromLinks(links);
		
		// Find and process manifest.xml for this article
		Collection<ResourceLink> manifestEntries = getContentEntries(session, links.getContentUrl()).values();
		// This is the same manifest lookup the upload uses; only its values are needed here.
		for (ResourceLink manifestEntry : manifestEntries) {
			// For prefix "story" and href "story/img/a.png", the part kept is "/img/a.png", which
			// File joins under the folder as img/a.png. The check requires prefix plus "/", so
			// "storyline/x" does not match "story".
			String resourcePath = manifestEntry.getHref().toString();
			// Only entries in the article path's folder are written locally, with that prefix
			// removed from the local path. An article without a folio has no such prefix.
			if (prefix != null && resourcePath.startsWith(prefix + "/")) {
				// Create folders for this resource
				File contentResource = resolveLocalFile(articleFolioDir, resourcePath.substring(prefix.length()));
				// resolveLocalFile has already rejected paths that escape the folder, so makeFile
				// only creates folders under it.
				makeFile(contentResource); // ensure the parent folder exists and file is created ready for output
				try (FileOutputStream fos = new FileOutputStream(contentResource)) {
					// The download uses the full server href, while the local file uses the
					// stripped one.
					this.contentAccess.downloadContent(this.accessToken, articleContentUrl, session, fos, resourcePath);
					fos.flush();
				} catch (IOException e) {
					throw new ProducerClientException("Error writing to local file for article content download", e);
				}
			}
			// check if this file was a shared content resource
			if (SHARED_CONTENT_MIMETYPE.equals(manifestEntry.getType())) {
				// add the path to the list for download later
				sharedContentLinkNames.add(resourcePath);
			}
		}
	}

	/**
	 * Same steps as the thumbnail download, using the social sharing link.
	 */
	@Override
	public void downloadArticleSocialSharingImage(ArticleEntity article, File socialSharingImage, Session session) throws ProducerException, ProducerRequestException {
		makeFile(socialSharingImage);
		try (FileOutputStream fos = new FileOutputStream(socialSharingImage)) {
			// choose the source path from the article
			String socialSharingPath = imageLinkToUri(article.getLinks().getSocialSharing());
			this.contentAccess.downloadContent(this.accessToken, EntityUtils.getContentUrl(article), session, fos, socialSharingPath);
			fos.flush();
		} catch (IOException e) {
			throw new ProducerClientException("Error accessing local file for article social sharing image download", e);
		}
	}
		
	/**
	 * Finds the manifest entry whose href equals linkName exactly and returns the entity link it
	 * points to, only if its type is the shared content type. A null article, null links, an
	 * unknown name or another type all give null.
	 */
	@Override
	public EntityLink getSharedContentEntityLink(ArticleEntity article, String linkName, Session session) throws ProducerException, ProducerRequestException {
		// return the shared content link based on the name parameter
		if (article != null) {
			ArticleLinks links = article.getLinks();
			
			// The content URL is computed before the links check, but it is only used when a
			// matching entry is found.
			String articleContentUrl = EntityUtils.getContentUrl(article);
			if (links != null) {
				// This fetches the full manifest on every call, so looking up several names costs
				// one manifest request each.
				Map<String, ResourceLink> manifestLookup = getContentEntries(session, links.getContentUrl());  // Find and process manifest.xml for this article
				ResourceLink manifestEntry = manifestLookup.get(linkName);
				if (manifestEntry != null && SHARED_CONTENT_MIMETYPE.equals(manifestEntry.getType())) {
					return this.contentAccess.getSharedContentEntityLink(this.accessToken, articleContentUrl, manifestEntry, session);
				}
			}
		}
		return null;
	}

	/**
	 * Writes a small JSON body holding the shared content's content URL under linkName in the
	 * article's content, typed as a shared content link, then commits the article. Here the upload
	 * call receives the value returned by generateNewUploadId, where other uploads pass the
	 * session. The length is passed as 0 rather than the byte count of the body.
	 */
	@Override
	public ArticleEntity linkArticleToSharedContent(ArticleEntity article, SharedContentEntity sharedContent, String linkName, Session session) throws ProducerException, ProducerRequestException {
		// The URL is inserted as is, with no JSON escaping, so it must not contain quote or
		// backslash characters.
		String sharedContentEntry = "{ \"href\": \"" + EntityUtils.getContentUrl(sharedContent) + "\" }";
		InputStream stream = IOUtils.toInputStream(sharedContentEntry);
		this.contentAccess.uploadContent(this.accessToken, EntityUtils.getContentUrl(article), session.generateNewUploadId(), 
				stream, linkName, SHARED_CONTENT_MIMETYPE, 0);

		// Commit changes
		article = (ArticleEntity) this.entityAccess.commitContent(this.accessToken, EntityUtils.getEntityUrl(article), session);
		// The committed article is returned, so callers should use it in place of the one passed
		// in.
		return article;
	}

	/**
	 * Creates the entity, starts a new upload id, uploads every file under the folder with no
	 * manifest comparison, and commits. The commit runs even when the folder has no files.
	 */
	@Override
	public SharedContentEntity createSharedContentEntity(String entityName, File contentDir, Session session) throws ProducerException, ProducerRequestException {
		// create a new shared content entity object
		SharedContentEntity sharedContent = new SharedContentEntity();
		sharedContent.setEntityName(entityName);
		sharedContent.setEntityType(EntityType.SHARED_CONTENT.toString());

		// create and commit to publication
		sharedContent = (SharedContentEntity) this.entityAccess.createEntity(this.accessToken, this.publicationId, sharedContent.getEntityName(), sharedContent, session);

		session.generateNewUploadId();
		// The folder itself is the prefix, so content paths are relative to it; e.g.
		// contentDir/img/a.png is stored as img/a.png.
		uploadFiles(session, sharedContent, contentDir, contentDir.toPath(), null);
		
		// Commit changes
		sharedContent = (SharedContentEntity) this.entityAccess.commitContent(this.accessToken, EntityUtils.getEntityUrl(sharedContent), session);

		return sharedContent;
	}

	@Override
	public SharedContentEntity getSharedContentEntity(String sharedContentName, Session session) throws ProducerException, ProducerRequestException {
		// Reads by name within this publication; the cast fails if the stored entity has another
		// class.
		return (SharedContentEntity) this.entityAccess.readEntity(this.accessToken, this.publicationId, sharedContentName, EntityType.SHARED_CONTENT, session);
	}

	@Override
	public SharedContentEntity getSharedContentEntity(EntityLink sharedContentRef, Session session) throws ProducerException, ProducerRequestException {
		// A null reference or href gives null without a request.
		SharedContentEntity sharedContent = null;
		if (sharedContentRef != null) {
			URI sharedContentUri = sharedContentRef.getHref();
			if (sharedContentUri != null) {
				// read the shared content entity
				sharedContent = (SharedContentEntity) this.entityAccess.readEntity(this.accessToken, sharedContentUri.toString(), session);
			}
		}
		return sharedContent;
	}

	/**
	 * Compares every local file against the current manifest and uploads only new or changed ones.
	 * It commits only when at least one file was sent, so an unchanged folder returns the input
	 * entity with no commit. No new upload id is generated here; the session's current one is
	 * used. Files removed locally are not deleted on the server.
	 */
	@Override
	public SharedContentEntity uploadSharedContentEntityContent(SharedContentEntity sharedContent, File contentDir, Session session)
			throws ProducerException, ProducerRequestException {
		// get file listing for entity
		Map<String, ResourceLink> manifestLookup = getContentEntries(session, sharedContent.getLinks().getContentUrl());  // Find and process manifest.xml for this shared content
		
		// uploadFiles reports whether any file at any depth was uploaded.
		if (uploadFiles(session, sharedContent, contentDir, contentDir.toPath(), manifestLookup)) {
			// commit the changes to the publication
			sharedContent = (SharedContentEntity) this.entityAccess.commitContent(this.accessToken, EntityUtils.getEntityUrl(sharedContent), session);
		}
		return sharedContent;
	}
	
	/**
	 * Every manifest entry is written under the folder using its full href, which resolveLocalFile
	 * decodes and checks for escape. Unlike the article download, nothing is filtered out,
	 * including shared content link entries.
	 */
	@Override
	public void downloadSharedContentEntityContent(SharedContentEntity sharedContent, File contentDir, Session session)
			throws ProducerException, ProducerRequestException {
		
		SharedContentLinks links = sharedContent.getLinks();
		// ensure the directory exists
		contentDir.mkdirs();
		// As with articles, an existing folder passes, and a path naming a regular file is
		// rejected.
		if (!contentDir.isDirectory()) throw new ProducerClientException("Error accessing local directory for shared content download. File must be a writable directory: "+contentDir.getAbsolutePath());
		
		String sharedContentContentUrl = EntityUtils.getContentUrl(sharedContent);
		
		// Find and process manifest.xml for this shared content
		Collection<ResourceLink> manifestEntries = getContentEntries(session, links.getContentUrl()).values();
		for (ResourceLink manifestEntry : manifestEntries) {
			// The href is used twice: decoded for the local file, and as given for the download
			// request.
			String resourcePath = manifestEntry.getHref().toString();
			// Create folders for this resource
			File contentResource = resolveLocalFile(contentDir, resourcePath);
			makeFile(contentResource); // ensure the parent folder exists and file is created ready for output
			// Each entry opens and closes its own stream, so a failure part way leaves earlier
			// files written.
			try (FileOutputStream fos = new FileOutputStream(contentResource)) {
				// download the file
				this.contentAccess.downloadContent(this.accessToken, sharedContentContentUrl, session, fos, resourcePath);
				fos.flush();
			} catch (IOException e) {
				throw new ProducerClientException("Error writing to local file for article content download", e);
			}
		}
	}
	
	/**
	 * Deletes one content path, then commits. The commit is what makes the deletion part of the
	 * entity, so both steps always run together.
	 */
	@Override
	public SharedContentEntity deleteSharedContentEntityContent(SharedContentEntity sharedContent, String contentPath, Session session)
			throws ProducerException, ProducerRequestException {
		// Delete specified file
		String sharedContentContentUrl = EntityUtils.getContentUrl(sharedContent);
		// contentPath must match the server's form of the path, e.g. the encoded form produced by
		// uploadFiles.
		this.contentAccess.deleteContent(this.accessToken, sharedContentContentUrl, session, contentPath);
		
		// Commit changes
		sharedContent = (SharedContentEntity) this.entityAccess.commitContent(this.accessToken, EntityUtils.getEntityUrl(sharedContent), session);

		return sharedContent;
	}
	
	/**
	 * Same pattern as the article title overload: name, type BANNER and an optional title, then
	 * create; the returned entity replaces the local one.
	 */
	@Override
	public BannerEntity createBannerEntity(String entityName, String title, Session session) throws ProducerException, ProducerRequestException {
		BannerEntity banner = new BannerEntity();

		// set basic fields
		banner.setEntityName(entityName);
		banner.setEntityType(EntityType.BANNER.toString());

		if (title != null) {
			banner.setTitle(title);
		}

		// create and commit banner
		banner = (BannerEntity) this.entityAccess.createEntity(this.accessToken, this.publicationId, banner.getEntityName(), banner, session);

		return banner;
	}
	
	/**
	 * The thumbnail always goes to the fixed content path "images/thumbnail", not to the file's
	 * name.
	 */
	@Override
	public BannerEntity createBannerEntity(String entityName, String title, File bannerThumbnail, Session session) throws ProducerException, ProducerRequestException {
		// create new banner
		BannerEntity banner = this.createBannerEntity(entityName, title, session);
		return this.uploadBannerAll(banner, null, bannerThumbnail, "images/thumbnail", session);
	}
	
	/**
	 * Properties are applied before the create call, so they are part of the first write.
	 */
	@Override
	public BannerEntity createBannerEntity(String entityName, Map<String, String> properties, Session session) throws ProducerException, ProducerRequestException {
		BannerEntity banner = new BannerEntity();

		// set basic fields
		banner.setEntityName(entityName);
		banner.setEntityType(EntityType.BANNER.toString());

		if (properties != null) {
			banner = this.setBannerProperties(banner, properties);
		}

		// create and commit banner
		banner = (BannerEntity) this.entityAccess.createEntity(this.accessToken, this.publicationId, banner.getEntityName(), banner, session);

		return banner;
	}
	
	/**
	 * A null thumbnailContentPath makes uploadBannerAll fall back to the file's name.
	 */
	@Override
	public BannerEntity createBannerEntity(String entityName, Map<String, String> properties, File bannerThumbnail, String thumbnailContentPath, Session session) throws ProducerException, ProducerRequestException {
		// create new banner
		BannerEntity banner = this.createBannerEntity(entityName, properties, session);
		return this.uploadBannerAll(banner, null, bannerThumbnail, thumbnailContentPath, session);
	}
	
	/**
	 * Same rules as setArticleProperties: present keys only, and bad URIs or enums become null.
	 * The key set differs: there is no author, articleText, accessState or trust flag, and
	 * bannerTapAction is added.
	 */
	@Override
	public BannerEntity setBannerProperties(BannerEntity banner, Map<String, String> properties) {
		if (properties == null) return banner;
		
		if (properties.containsKey("title")) banner.setTitle(properties.get("title"));
		if (properties.containsKey("shortTitle")) banner.setShortTitle(properties.get("shortTitle"));
		if (properties.containsKey("abstract")) banner.setAbstract(properties.get("abstract"));
		if (properties.containsKey("shortAbstract")) banner.setShortAbstract(properties.get("shortAbstract"));
		if (properties.containsKey("keywords")) banner.setKeywords(stringToSet(properties.get("keywords")));
		if (properties.containsKey("internalKeywords")) banner.setInternalKeywords(stringToSet(properties.get("internalKeywords")));
		if (properties.containsKey("department")) banner.setDepartment(properties.get("department"));
		if (properties.containsKey("category")) banner.setCategory(properties.get("category"));
		if (properties.containsKey("importance")) banner.setImportance(stringToBannerImportance(properties.get("importance")));
		if (properties.containsKey("url")) banner.setUrl(stringToURI(properties.get("url")));
		if (properties.containsKey("socialShareUrl")) banner.setSocialShareUrl(stringToURI(properties.get("socialShareUrl")));
		if (properties.containsKey("isAd")) banner.setIsAd(stringToBoolean(properties.get("isAd")));
		if (properties.containsKey("adType")) banner.setAdType(stringToBannerAdType(properties.get("adType")));
		if (properties.containsKey("adCategory")) banner.setAdCategory(properties.get("adCategory"));
		if (properties.containsKey("advertiser")) banner.setAdvertiser(properties.get("advertiser"));
		// An unknown tap action value becomes null rather than an error.
		if (properties.containsKey("bannerTapAction")) banner.setBannerTapAction(stringToBannerTapAction(properties.get("bannerTapAction")));
		return banner;
	}

	/**
	 * Writes every banner key, including null values, into the given or a new map and returns it;
	 * the keys match setBannerProperties.
	 */
	@Override
	public Map<String, String> getBannerProperties(BannerEntity banner, Map<String, String> properties) {
		if (properties == null) properties = new HashMap<String, String>();
		properties.put("title", banner.getTitle());
		properties.put("shortTitle", banner.getShortTitle());
		properties.put("abstract", banner.getAbstract());
		properties.put("shortAbstract", banner.getShortAbstract());
		properties.put("keywords", setToString(banner.getKeywords()));
		properties.put("internalKeywords", setToString(banner.getInternalKeywords()));
		properties.put("department", banner.getDepartment());
		properties.put("category", banner.getCategory());
		properties.put("importance", bannerImportanceToString(banner.getImportance()));
		properties.put("url", uriToString(banner.getUrl()));
		properties.put("socialShareUrl", uriToString(banner.getSocialShareUrl()));
		properties.put("isAd", booleanToString(banner.getIsAd()));
		properties.put("adType", bannerAdTypeToString(banner.getAdType()));
		properties.put("adCategory", banner.getAdCategory());
		properties.put("advertiser", banner.getAdvertiser());
		properties.put("bannerTapAction", bannerTapActionToString(banner.getBannerTapAction()));
		return properties;
	}
	
	// conversion helper methods
	private BannerEntity.Importance stringToBannerImportance(String string) {
		// As with the article enums, an IllegalArgumentException from fromValue maps to null; the
		// ad type and tap action conversions below do the same.
		BannerEntity.Importance importance = null;
		try {
			importance = BannerEntity.Importance.fromValue(string);
		} catch (IllegalArgumentException e) {
			importance = null;
		}
		return importance;
	}
	
	private String bannerImportanceToString(BannerEntity.Importance importance) {
		return (importance != null ? importance.toString() : null);
	}
	
	private BannerEntity.AdType stringToBannerAdType(String string) {
		BannerEntity.AdType adType = null;
		try {
			adType = BannerEntity.AdType.fromValue(string);
		} catch (IllegalArgumentException e) {
			adType = null;
		}
		return adType;
	}
	
	private String bannerAdTypeToString(BannerEntity.AdType adType) {
		return (adType != null ? adType.toString() : null);
	}
	
	private BannerEntity.BannerTapAction stringToBannerTapAction(String string) {
		BannerEntity.BannerTapAction bannerTapAction = null;
		try {
			bannerTapAction = BannerEntity.BannerTapAction.fromValue(string);
		} catch (IllegalArgumentException e) {
			bannerTapAction = null;
		}
		return bannerTapAction;
	}
	
	private String bannerTapActionToString(BannerEntity.BannerTapAction bannerTapAction) {
		return (bannerTapAction != null ? bannerTapAction.toString() : null);
	}
	
	/**
	 * Reads a banner by name within this publication.
	 */
	@Override
	public BannerEntity getBannerEntity(String bannerName, Session session) throws ProducerException, ProducerRequestException {
		return (BannerEntity) this.entityAccess.readEntity(this.accessToken, this.publicationId, bannerName, EntityType.BANNER, session);
	}

	/**
	 * A null reference or href gives null without a request.
	 */
	@Override
	public BannerEntity getBannerEntity(EntityLink bannerRef, Session session) throws ProducerException, ProducerRequestException {
		BannerEntity banner = null;
		if (bannerRef != null) {
			URI bannerUri = bannerRef.getHref();
			if (bannerUri != null) {
				// read banner
				banner = (BannerEntity) this.entityAccess.readEntity(this.accessToken, bannerUri.toString(), session);
			}
		}
		return banner;
	}

	/**
	 * Updates at the URL derived from the banner.
	 */
	@Override
	public BannerEntity updateBannerEntity(BannerEntity banner, Session session) throws ProducerException, ProducerRequestException {
		// update and return the banner
		return (BannerEntity) this.entityAccess.updateEntity(this.accessToken, EntityUtils.getEntityUrl(banner), banner, session);
	}

	@Override
	public BannerEntity uploadBannerThumbnail(BannerEntity banner, File thumbnail, Session session) throws ProducerException,
			ProducerRequestException {
		// Same fixed path as the thumbnail create overload, so repeated uploads replace one
		// content item.
		return this.uploadBannerAll(banner, null, thumbnail, "images/thumbnail", session);
	}
	
	/**
	 * Same flow as uploadArticleAll with only a thumbnail: new upload id, manifest fetch when a
	 * file is given, MD5 comparison, commit if uploaded, then one update unless nothing differs. A
	 * non-image file is ignored and the existing link kept.
	 */
	@Override
	public BannerEntity uploadBannerAll(BannerEntity banner, Map<String, String> properties, File thumbnail, String thumbnailContentPath, Session session)
			throws ProducerException, ProducerRequestException {
		// generate new uploadId for this new upload session
		session.generateNewUploadId();
		
		try {
			// The banner must already have links; the current thumbnail link is kept if no new one
			// is uploaded.
			BannerLinks links = banner.getLinks();
			
			// get current links from banner
			ImageLink thumbnailLink = links.getThumbnail();
			
			// The manifest is fetched only when a thumbnail is given, the only case in which it is
			// read.
			Map<String, ResourceLink> manifestLookup = null;
			if (thumbnail != null) {
				// only get the content entries if there will be content
				manifestLookup = getContentEntries(session, links.getContentUrl());
			}
			
			boolean hasModifiedContent = false;
			
			// upload thumbnail if specified
			if (thumbnail != null) {
				BufferedImage bimg = ImageIO.read(thumbnail);
				if (bimg != null) {
					// only proceed if this is an image
					ResourceLink manifestEntry = manifestLookup.get(thumbnailContentPath);
					// Matching Base64 MD5 at the same path skips the upload, so re-sending an
					// identical image costs one manifest fetch and no upload or commit.
					if (manifestEntry == null || !manifestEntry.getMd5().equals(Base64.encodeBase64String(DigestUtils.digest(DigestUtils.getMd5Digest(), thumbnail)))) {
						if (thumbnailContentPath == null) {
							thumbnailContentPath = thumbnail.getName();
						}
						// set thumbnail link to resulting image link
						thumbnailLink = this.contentAccess.uploadImage(this.accessToken, EntityUtils.getContentUrl(banner), session, new FileInputStream(thumbnail), thumbnailContentPath, null, thumbnail.length(), EntityUtils.DEFAULT_IMAGE_SAMPLES);
						hasModifiedContent = true;
					}
				} else {
					// not an image so discard it
					thumbnail = null;
				}
			}
			
			// commit the changes to the publication
			if (hasModifiedContent) {
				// The committed banner replaces the local one so the update below starts from the
				// server's state.
				banner = (BannerEntity) this.entityAccess.commitContent(this.accessToken, EntityUtils.getEntityUrl(banner), session);
			}

			links = banner.getLinks();

			// With no properties and a thumbnail link already equal to the server's, no update
			// request is made.
			if (properties == null && 
				 (thumbnailLink == null || (links.getThumbnail() != null && links.getThumbnail().equals(thumbnailLink)))) {
				return banner; // nothing to update
			}
			
			// set thumbnail link
			links.setThumbnail(thumbnailLink);
			
			// set any properties
			banner = this.setBannerProperties(banner, properties);
			
			// update entity with all of the above
			banner = (BannerEntity) this.entityAccess.updateEntity(this.accessToken, EntityUtils.getEntityUrl(banner), banner, session);
			
			return banner;
		} catch (IOException e) {
			// Only IOException from reading the image can arise locally here; DAO exceptions
			// propagate unchanged.
			throw new ProducerClientException("Error processing collection background or thumbnail for uplaod", e);
		}
	}
	
	/**
	 * Creates and truncates the local file, then streams the banner's thumbnail into it using the
	 * link path without its "contents/" prefix.
	 */
	@Override
	public void downloadBannerThumbnail(BannerEntity banner, File thumbnail, Session session) throws ProducerException, ProducerRequestException {
		makeFile(thumbnail);
		try (FileOutputStream fos = new FileOutputStream(thumbnail)) {
			// resolve banner links to get to the images
			String contentThumbnailPath = imageLinkToUri(banner.getLinks().getThumbnail());
			this.contentAccess.downloadContent(this.accessToken, EntityUtils.getContentUrl(banner), session, fos, contentThumbnailPath);
			fos.flush();
		} catch (IOException e) {
			throw new ProducerClientException("Error accessing local file for banner thumbnail download", e);
		}
	}
	
	/**
	 * Same pattern as the other title overloads, with type COLLECTION.
	 */
	@Override
	public CollectionEntity createCollectionEntity(String entityName, String title, Session session) throws ProducerException, ProducerRequestException {
		CollectionEntity collection = new CollectionEntity();

		// set basic fields
		collection.setEntityName(entityName);
		collection.setEntityType(EntityType.COLLECTION.toString());

		if (title != null) {
			collection.setTitle(title);
		}

		// create and commit collection
		collection = (CollectionEntity) this.entityAccess.createEntity(this.accessToken, this.publicationId, collection.getEntityName(), collection, session);

		return collection;
	}
	
	@Override
	public CollectionEntity createCollectionEntity(String entityName, String title, File collectionThumbnail, File collectionBackground, Session session)
			throws ProducerException, ProducerRequestException {
		// create new collection
		CollectionEntity collection = this.createCollectionEntity(entityName, title, session);
		// The thumbnail and background go to the fixed paths "images/thumbnail" and
		// "images/background", so both share one upload id and at most one commit.
		return this.uploadCollectionAll(collection, null, collectionThumbnail, "images/thumbnail", collectionBackground, "images/background", session);
	}
	
	/**
	 * Properties are applied before the first write; a null map leaves only name and type.
	 */
	@Override
	public CollectionEntity createCollectionEntity(String entityName, Map<String, String> properties, Session session) throws ProducerException, ProducerRequestException {
		CollectionEntity collection = new CollectionEntity();

		// set basic fields
		collection.setEntityName(entityName);
		collection.setEntityType(EntityType.COLLECTION.toString());

		if (properties != null) {
			collection = this.setCollectionProperties(collection, properties);
		}

		// create and commit collection
		collection = (CollectionEntity) this.entityAccess.createEntity(this.accessToken, this.publicationId, collection.getEntityName(), collection, session);

		return collection;
	}

	/**
	 * Null content paths fall back to the files' names inside uploadCollectionAll.
	 */
	@Override
	public CollectionEntity createCollectionEntity(String entityName, Map<String, String> properties, File collectionThumbnail, String thumbnailContentPath,
			File collectionBackground, String backgroundContentPath, Session session) throws ProducerException, ProducerRequestException {
		// create new collection
		CollectionEntity collection = this.createCollectionEntity(entityName, properties, session);
		return this.uploadCollectionAll(collection, null, collectionThumbnail, thumbnailContentPath, collectionBackground, backgroundContentPath, session);
	}
	
	/**
	 * Same present-key rules as the other setters, with two differences. productIds keeps empty
	 * entries, so "a,,b" gives [a, "", b]. maxSize is parsed with Long.parseLong, which throws
	 * NumberFormatException for text such as "big" or a null value instead of clearing the field.
	 * For example, "10" sets 10.
	 */
	@Override
	public CollectionEntity setCollectionProperties(CollectionEntity collection, Map<String, String> properties) {
		if (properties == null) return collection;
		
		if (properties.containsKey("title")) collection.setTitle(properties.get("title"));
		if (properties.containsKey("shortTitle")) collection.setShortTitle(properties.get("shortTitle"));
		if (properties.containsKey("abstract")) collection.setAbstract(properties.get("abstract"));
		if (properties.containsKey("shortAbstract")) collection.setShortAbstract(properties.get("shortAbstract"));
		if (properties.containsKey("keywords")) collection.setKeywords(stringToSet(properties.get("keywords")));
		if (properties.containsKey("internalKeywords")) collection.setInternalKeywords(stringToSet(properties.get("internalKeywords")));
		// stringToList turns a null value into an empty list rather than null.
		if (properties.containsKey("productIds")) collection.setProductIds(stringToList(properties.get("productIds")));
		if (properties.containsKey("department")) collection.setDepartment(properties.get("department"));
		if (properties.containsKey("category")) collection.setCategory(properties.get("category"));
		if (properties.containsKey("importance")) collection.setImportance(stringToCollectionImportance(properties.get("importance")));
		if (properties.containsKey("socialShareUrl")) collection.setSocialShareUrl(stringToURI(properties.get("socialShareUrl")));
		if (properties.containsKey("isIssue")) collection.setIsIssue(stringToBoolean(properties.get("isIssue")));
		if (properties.containsKey("allowDownload")) collection.setAllowDownload(stringToBoolean(properties.get("allowDownload")));
		if (properties.containsKey("readingPosition")) collection.setReadingPosition(stringToCollectionReadingPosition(properties.get("readingPosition")));
		if (properties.containsKey("openTo")) collection.setOpenTo(stringToCollectionOpenTo(properties.get("openTo")));
		// This is the only conversion in the setters that can throw, and it fails the whole call
		// after earlier fields have already been set.
		if (properties.containsKey("maxSize")) collection.setMaxSize(Long.parseLong(properties.get("maxSize")));
		if (properties.containsKey("lateralNavigation")) collection.setLateralNavigation(stringToBoolean(properties.get("lateralNavigation")));
		return collection;
	}

	/**
	 * Writes every collection key into the given or a new map and returns it; maxSize is written
	 * with Long.toString and productIds as a comma-joined list.
	 */
	@Override
	public Map<String, String> getCollectionProperties(CollectionEntity collection, Map<String, String> properties) {
		if (properties == null) properties = new HashMap<String, String>();
		properties.put("title", collection.getTitle());
		properties.put("shortTitle", collection.getShortTitle());
		properties.put("abstract", collection.getAbstract());
		properties.put("shortAbstract", collection.getShortAbstract());
		properties.put("keywords", setToString(collection.getKeywords()));
		properties.put("internalKeywords", setToString(collection.getInternalKeywords()));
		properties.put("department", collection.getDepartment());
		properties.put("category", collection.getCategory());
		properties.put("importance", collectionImportanceToString(collection.getImportance()));
		properties.put("socialShareUrl", uriToString(collection.getSocialShareUrl()));
		properties.put("isIssue", booleanToString(collection.getIsIssue()));
		properties.put("allowDownload", booleanToString(collection.getAllowDownload()));
		properties.put("readingPosition", collectionReadingPositionToString(collection.getReadingPosition()));
		properties.put("openTo", collectionOpenToToString(collection.getOpenTo()));
		properties.put("maxSize", Long.toString(collection.getMaxSize()));
		properties.put("lateralNavigation", booleanToString(collection.getLateralNavigation()));
		// listToString drops blank ids, so a list set from "a,,b" reads back as "a,b".
		properties.put("productIds", listToString(collection.getProductIds()));
		return properties;
	}
	
	// conversion helper methods
	private List<String> stringToList(String string) {
		// Unlike stringToSet, this keeps blank pieces, keeps order and duplicates, and returns an
		// empty list rather than null. For example, "" gives [""], and "a,b," gives [a, b] because
		// split drops trailing empty pieces.
		List<String> list = new ArrayList<String>();
		if (string != null) {
			// Pieces are trimmed but not filtered, so " a , b" gives [a, b] and "a, ,b" gives [a,
			// "", b].
			String[] strings = string.split(",");
			for (String s : strings) {
				list.add(s.trim());
			}
		}
		return list;
	}
	
	/**
	 * Joins trimmed, non-blank entries with commas in list order, keeping duplicates; an empty or
	 * all-blank list gives null.
	 */
	private String listToString(List<String> list) {
		StringBuffer sb = null;
		if (list != null) {
			for (String s : list) {
				s = s.trim();
				if (!s.isEmpty()) {
					if (sb == null) {
						sb = new StringBuffer();
					} else {
						sb.append(',');
					}
					sb.append(s);
				}
			}
		}
		return (sb != null ? sb.toString() : null);
	}
	
	/**
	 * Unknown importance, reading position or open-to values map to null here and in the two
	 * conversions below.
	 */
	private CollectionEntity.Importance stringToCollectionImportance(String string) {
		CollectionEntity.Importance importance = null;
		try {
			importance = CollectionEntity.Importance.fromValue(string);
		} catch (IllegalArgumentException e) {
			importance = null;
		}
		return importance;
	}
	
	private String collectionImportanceToString(CollectionEntity.Importance importance) {
		return (importance != null ? importance.toString() : null);
	}
	
	private CollectionEntity.ReadingPosition stringToCollectionReadingPosition(String string) {
		CollectionEntity.ReadingPosition readingPosition = null;
		try {
			readingPosition = CollectionEntity.ReadingPosition.fromValue(string);
		} catch (IllegalArgumentException e) {
			readingPosition = null;
		}
		return readingPosition;
	}
	
	private String collectionReadingPositionToString(CollectionEntity.ReadingPosition readingPosition) {
		return (readingPosition != null ? readingPosition.toString() : null);
	}
	
	private CollectionEntity.OpenTo stringToCollectionOpenTo(String string) {
		CollectionEntity.OpenTo openTo = null;
		try {
			openTo = CollectionEntity.OpenTo.fromValue(string);
		} catch (IllegalArgumentException e) {
			openTo = null;
		}
		return openTo;
	}
	
	private String collectionOpenToToString(CollectionEntity.OpenTo openTo) {
		return (openTo != null ? openTo.toString() : null);
	}
	
	/**
	 * Reads a collection by name within this publication.
	 */
	@Override
	public CollectionEntity getCollectionEntity(String collectionName, Session session) throws ProducerException, ProducerRequestException {
		return (CollectionEntity) this.entityAccess.readEntity(this.accessToken, this.publicationId, collectionName, EntityType.COLLECTION, session);
	}

	/**
	 * A null reference or href gives null without a request.
	 */
	@Override
	public CollectionEntity getCollectionEntity(EntityLink collectionRef, Session session) throws ProducerException, ProducerRequestException {
		CollectionEntity collection = null;
		if (collectionRef != null) {
			URI collectionUri = collectionRef.getHref();
			if (collectionUri != null) {
				// read collection
				collection = (CollectionEntity) this.entityAccess.readEntity(this.accessToken, collectionUri.toString(), session);
			}
		}
		return collection;
	}

	/**
	 * Updates at the URL derived from the collection.
	 */
	@Override
	public CollectionEntity updateCollectionEntity(CollectionEntity collection, Session session) throws ProducerException, ProducerRequestException {
		// update and return the collection
		return (CollectionEntity) this.entityAccess.updateEntity(this.accessToken, EntityUtils.getEntityUrl(collection), collection, session);
	}

	/**
	 * Uploads only the thumbnail to "images/thumbnail"; the background link is kept.
	 */
	@Override
	public CollectionEntity uploadCollectionThumbnail(CollectionEntity collection, File thumbnail, Session session) throws ProducerException,
			ProducerRequestException {
		return this.uploadCollectionAll(collection, null, thumbnail, "images/thumbnail", null, null, session);
	}

	/**
	 * Uploads only the background to "images/background"; the thumbnail link is kept.
	 */
	@Override
	public CollectionEntity uploadCollectionBackground(CollectionEntity collection, File background, Session session)
			throws ProducerException, ProducerRequestException {
		return this.uploadCollectionAll(collection, null, null, null, background, "images/background", session);
	}

	/**
	 * Same flow as uploadArticleAll with two images: new upload id, one manifest fetch if any file
	 * is given, MD5 comparison per image, one commit if either was uploaded, then one update
	 * unless nothing differs. A non-image is ignored and its existing link kept.
	 */
	@Override
	public CollectionEntity uploadCollectionAll(CollectionEntity collection, Map<String, String> properties, File thumbnail, String thumbnailContentPath, File background, String backgroundContentPath,
			Session session) throws ProducerException, ProducerRequestException {
		// generate new uploadId for this new upload session
		session.generateNewUploadId();
		
		try {
			// The collection must already have links; both current image links are read so the
			// update can write them back.
			CollectionLinks links = collection.getLinks();

			// get current links from collection
			ImageLink thumbnailLink = links.getThumbnail();
			ImageLink backgroundLink = links.getBackground();
			
			// Fetched once and shared by both image checks.
			Map<String, ResourceLink> manifestLookup = null;
			if (thumbnail != null || background != null) {
				// only get the content entries if there will be content
				manifestLookup = getContentEntries(session, links.getContentUrl());
			}
			
			// A single flag covers both images, so one commit covers either or both uploads.
			boolean hasModifiedContent = false;

			// upload thumbnail if specified
			if (thumbnail != null) {
				BufferedImage bimg = ImageIO.read(thumbnail);
				if (bimg != null) {
					// only proceed if this is an image
					ResourceLink manifestEntry = manifestLookup.get(thumbnailContentPath);
					// A null thumbnailContentPath finds no entry, so the image is uploaded under
					// its file name.
					if (manifestEntry == null || !manifestEntry.getMd5().equals(Base64.encodeBase64String(DigestUtils.digest(DigestUtils.getMd5Digest(), thumbnail)))) {
						if (thumbnailContentPath == null) {
							thumbnailContentPath = thumbnail.getName();
						}
						// set thumbnail link to resulting image link
						thumbnailLink = this.contentAccess.uploadImage(this.accessToken, EntityUtils.getContentUrl(collection), session, new FileInputStream(thumbnail), thumbnailContentPath, null, thumbnail.length(), EntityUtils.DEFAULT_IMAGE_SAMPLES);
						hasModifiedContent = true;
					}
				} else {
					// not an image so discard it
					thumbnail = null;
				}
			}

			// upload background if specified
			if (background != null) {
				BufferedImage bimg = ImageIO.read(background);
				if (bimg != null) {
					// only proceed if this is an image
					ResourceLink manifestEntry = manifestLookup.get(backgroundContentPath);
					// The background follows the same check against its own path, so a matching
					// thumbnail does not prevent a changed background from being sent.
					if (manifestEntry == null || !manifestEntry.getMd5().equals(Base64.encodeBase64String(DigestUtils.digest(DigestUtils.getMd5Digest(), background)))) {
						if (backgroundContentPath == null) {
							backgroundContentPath = background.getName();
						}
						// set background link to resulting image link
						backgroundLink = this.contentAccess.uploadImage(this.accessToken, EntityUtils.getContentUrl(collection), session, new FileInputStream(background), backgroundContentPath, null, background.length(), EntityUtils.DEFAULT_IMAGE_SAMPLES);
						hasModifiedContent = true;
					}
				} else {
					// not an image so discard it
					background = null;
				}
			}

			// commit the changes to the publication
			if (hasModifiedContent) {
				// The committed entity replaces the local one before links are re-read.
				collection = (CollectionEntity) this.entityAccess.commitContent(this.accessToken, EntityUtils.getEntityUrl(collection), session);
			}

			links = collection.getLinks();
			
			// The update is skipped only when no properties are given and both links are unset or
			// already equal to the server's.
			if (properties == null && 
				 (thumbnailLink == null || (links.getThumbnail() != null && links.getThumbnail().equals(thumbnailLink))) &&
				 (backgroundLink == null || (links.getBackground() != null && links.getBackground().equals(backgroundLink)))) {
				return collection; // nothing to update
			}
			
			// set thumbnail link
			links.setThumbnail(thumbnailLink);

			// set background link
			links.setBackground(backgroundLink);
			
			// set any properties
			collection = this.setCollectionProperties(collection, properties);
			
			// and update entity with all of the above
			collection = (CollectionEntity) this.entityAccess.updateEntity(this.accessToken, EntityUtils.getEntityUrl(collection), collection, session);
			
			return collection;
		} catch (IOException e) {
			// Only image reading can raise IOException here; DAO exceptions propagate unchanged.
			throw new ProducerClientException("Error processing collection background or thumbnail for uplaod", e);
		}
	}
	
	/**
	 * Creates and truncates the local file, then downloads the thumbnail at its link path without
	 * the "contents/" prefix.
	 */
	@Override
	public void downloadCollectionThumbnail(CollectionEntity collection, File thumbnail, Session session) throws ProducerException, ProducerRequestException {
		makeFile(thumbnail);
		try (FileOutputStream fos = new FileOutputStream(thumbnail)) {
			// resolve collection links to get to the images
			String contentThumbnailPath = imageLinkToUri(collection.getLinks().getThumbnail());
			this.contentAccess.downloadContent(this.accessToken, EntityUtils.getContentUrl(collection), session, fos, contentThumbnailPath);
			fos.flush();
		} catch (IOException e) {
			throw new ProducerClientException("Error accessing local file for collection thumbnail download", e);
		}
	}

	/**
	 * Same as the thumbnail download, using the background link.
	 */
	@Override
	public void downloadCollectionBackground(CollectionEntity collection, File background, Session session) throws ProducerException, ProducerRequestException {
		makeFile(background);
		try (FileOutputStream fos = new FileOutputStream(background)) {
			// resolve collection links to get to the images
			String contentBackgroundPath = imageLinkToUri(collection.getLinks().getBackground());
			this.contentAccess.downloadContent(this.accessToken, EntityUtils.getContentUrl(collection), session, fos, contentBackgroundPath);
			fos.flush();
		} catch (IOException e) {
			throw new ProducerClientException("Error accessing local file for collection background download", e);
		}
	}
	
	/**
	 * Fetches the collection's current element list from the entity DAO, using a URL derived from
	 * the entity.
	 */
	@Override
	public EntityList getCollectionElements(CollectionEntity collection, Session session) throws ProducerException, ProducerRequestException {
		return this.entityAccess.getContentElements(this.accessToken, EntityUtils.getEntityUrlFromEntity(collection), session);
	}

	/**
	 * Converts entities to version-free links and then calls the list overload. Every entity must
	 * belong to this publication: the first one that does not, or one from which no link can be
	 * formed, throws before any request is made. this.publicationId must be non-null for the
	 * equals check.
	 */
	@Override
	public CollectionEntity updateCollectionElements(CollectionEntity collection, Iterable<? extends Entity> entities, Session session) throws ProducerException, ProducerRequestException {
		// make sure everything is in this publication and convert
		EntityList contentElements = new EntityList();
		for (Entity entity : entities) {
			EntityLink entityLink = null;
			if (!this.publicationId.equals(entity.getPublicationId())) throw new ProducerClientException("Entity does not belong to this publication, expected: "+this.publicationId+", found: "+entity.getPublicationId());
			// Dropping the version means the element links point at each entity rather than at a
			// specific version of it.
			entityLink = EntityUtils.getEntityLinkFromEntityWithoutVersion(entity);
			if (entityLink == null) throw new ProducerClientException("Cannot form URI from entity: "+entity);
			contentElements.add(entityLink);
		}
		// The conversion is done once here, so a version conflict retry in the list overload
		// reuses the same links.
		return updateCollectionElements(collection, contentElements, session);
	}
	
	/**
	 * Sends the element list. On a version conflict it re-reads the collection by name to get its
	 * latest version and retries exactly once with the same elements; a second conflict or any
	 * other error propagates.
	 */
	@Override
	public CollectionEntity updateCollectionElements(CollectionEntity collection, List<EntityLink> contentElements, Session session) throws ProducerException, ProducerRequestException {
		// Only EntityVersionConflictException triggers the retry; the collection passed in is
		// otherwise left untouched.
		try {
			// update collection elements
			return (CollectionEntity) this.entityAccess.updateContentElements(this.accessToken, EntityUtils.getEntityUrlFromEntity(collection), contentElements, session);
		} catch (EntityVersionConflictException e) {
			// retry once for version conflict
			// get collection by name
			collection = (CollectionEntity) this.entityAccess.readEntity(this.accessToken, this.publicationId, collection.getEntityName(), EntityType.COLLECTION, session);
			// update collection elements
			return (CollectionEntity) this.entityAccess.updateContentElements(this.accessToken, EntityUtils.getEntityUrlFromEntity(collection), contentElements, session);
		}
	}

	/**
	 * Sets the layout link on the caller's collection object, so the object is changed even if the
	 * update then fails. It then updates at the collection's URL.
	 */
	@Override
	public CollectionEntity linkCollectionToLayout(CollectionEntity collection, LayoutEntity layout, Session session) throws ProducerException, ProducerRequestException {
		collection.getLinks().setLayout(EntityUtils.getEntityLinkFromEntity(layout));
		return (CollectionEntity) this.entityAccess.updateEntity(this.accessToken, EntityUtils.getEntityUrlFromEntity(collection), collection, session);
	}

	/**
	 * Reads a layout by its GUID used as the entity name within this publication.
	 */
	@Override
	public LayoutEntity getLayoutEntity(String layoutGUID, Session session) throws ProducerException, ProducerRequestException {
		return (LayoutEntity) this.entityAccess.readEntity(this.accessToken, this.publicationId, layoutGUID, EntityType.LAYOUT, session);
	}

	/**
	 * A null reference or href gives null without a request.
	 */
	@Override
	public LayoutEntity getLayoutEntity(EntityLink layoutRef, Session session) throws ProducerException, ProducerRequestException {
		LayoutEntity layout = null;
		if (layoutRef != null) {
			URI layoutUri = layoutRef.getHref();
			if (layoutUri != null) {
				layout = (LayoutEntity)this.entityAccess.readEntity(this.accessToken, layoutUri.toString(), session);
			}
		}
		return layout;
	}

	/**
	 * Lists one page of entities for this publication using the given options.
	 */
	@Override
	public EntityList listEntities(EntityListOptions options, Session session) throws ProducerException, ProducerRequestException {
		return this.entityAccess.getEntities(this.accessToken, this.publicationId, options, session);
	}

	/**
	 * Follows the "next" entry of the page's link header. It returns null when there is no next
	 * page, so a caller can loop until null; currentList and its link header must be non-null.
	 */
	@Override
	public EntityList listNextEntites(EntityList currentList, Session session) throws ProducerException, ProducerRequestException {
		String nextUrl = currentList.getLinkHeader().get("next");
		return (nextUrl != null ? this.entityAccess.getEntities(this.accessToken, nextUrl, session) : null);
	}

	/**
	 * Same as listNextEntites, using the "prev" entry; null means there is no earlier page.
	 */
	@Override
	public EntityList listPrevEntites(EntityList currentList, Session session) throws ProducerException, ProducerRequestException {
		String prevUrl = currentList.getLinkHeader().get("prev");
		return (prevUrl != null ? this.entityAccess.getEntities(this.accessToken, prevUrl, session) : null);
	}
	
	/**
	 * Submits, for each link, up to four reads to the executor: the entity itself, plus content
	 * elements, referrers and status when requested. Each future is stored in the cache under a
	 * prefix plus the href, such as "entity_" plus the href, and a key already present is not
	 * resubmitted, so repeated calls over overlapping lists avoid duplicate requests. Returns at
	 * once; results and failures are read later through the cache getters. The tasks use the same
	 * token, DAO and session from executor threads.
	 */
	@Override
	public void getEntitiesAsync(EntityList entityList, boolean getContentElementLinks, boolean getReferrerLinks, boolean getStatus,
			ExecutorService executorService, ResponseCache responses, Session session) {
		// Every link's href must be non-null, since it is turned into a string before any check.
		for (final EntityLink link : entityList) {
			// One response object is shared by all of this link's tasks, and each task fills its
			// own part and returns that object. The futures for one link therefore resolve to the
			// same instance.
			final ResourceResponse response = new ResourceResponse();
			final String uri = link.getHref().toString();
			// don't get the same entity multiple times
			if (!responses.containsKey("entity_"+uri)) {
				// requested is called once for each task actually submitted, before submission,
				// and never for a key that is skipped.
				response.requested();
				// The Future itself is cached, not its result, so later readers block until the
				// task finishes.
				responses.put("entity_"+uri, executorService.submit(new Callable<ResourceResponse>() {
					@Override
					public ResourceResponse call() throws Exception {
						// get the entity
						Entity entity = entityAccess.readEntity(accessToken, uri, session);
						return response.withEntity(entity);
					}
				}));
			}
			// Content elements are fetched only when asked for, under their own key, so they can
			// be added later for links whose entity is already cached.
			if (getContentElementLinks) {
				// don't get content element links multiple times
				if (!responses.containsKey("contentElements_"+uri)) {
					response.requested();
					responses.put("contentElements_"+uri, executorService.submit(new Callable<ResourceResponse>() {
						@Override
						public ResourceResponse call() throws Exception {
							// get content element links
							EntityList contentElements = entityAccess.getContentElements(accessToken, uri, session);
							return response.withContentElements(contentElements);
						}
					}));
				}
			}
			// Referrer tasks are keyed separately and, as with the other kinds, are skipped if
			// their key is already cached.
			if (getReferrerLinks) {
				// don't get referrer links multiple times
				if (!responses.containsKey("referrers_"+uri)) {
					response.requested();
					responses.put("referrers_"+uri, executorService.submit(new Callable<ResourceResponse>() {
						@Override
						public ResourceResponse call() throws Exception {
							// get referrers
							EntityList referringEntities = entityAccess.getReferringEntities(accessToken, uri, EntityType.COLLECTION, session);
							return response.withReferringEntities(referringEntities);
						}
					}));
				}
			}
			// Status tasks follow the same key and skip rule as the other kinds.
			if (getStatus) {
				// don't get status multiple times
				if (!responses.containsKey("status_"+uri)) {
					response.requested();
					responses.put("status_"+uri, executorService.submit(new Callable<ResourceResponse>() {
						@Override
						public ResourceResponse call() throws Exception {
							// get status
							StatusList statusList = entityAccess.getEntityStatus(accessToken, uri, session);
							return response.withStatusList(statusList);
						}
					}));
				}
			}
		}
	}
	
	/**
	 * A null reference or href gives null; otherwise the href is read as a full entity URL.
	 */
	@Override
	public Entity getEntity(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException {
		Entity entity = null;
		if (entityRef != null) {
			URI entityUri = entityRef.getHref();
			if (entityUri != null) {
				entity = this.entityAccess.readEntity(this.accessToken, entityUri.toString(), session);
			}
		}
		return entity;
	}

	@Override
	public Entity getEntity(String entityName, EntityType entityType, Session session) throws ProducerException, ProducerRequestException {
		// Builds the entity URL from this publication, the type's string form and the name, with
		// null as the last part.
		return this.entityAccess.readEntity(this.accessToken, EntityUtils.getEntityUrlFromParts(this.publicationId, entityType.toString(), entityName, null), session);
	}
	
	/**
	 * Asks for collections that refer to the entity; a null reference or href gives null without a
	 * request.
	 */
	@Override
	public EntityList getReferringEntities(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException {
		EntityList entityList = null;
		if (entityRef != null) {
			URI entityUri = entityRef.getHref();
			if (entityUri != null) {
				entityList = this.entityAccess.getReferringEntities(this.accessToken, entityUri.toString(), EntityType.COLLECTION, session);
			}
		}
		return entityList;
	}

	/**
	 * Reads the entity fetched by getEntitiesAsync, blocking until its task finishes. A missing
	 * key, a null cache or a null reference gives null. A task failure is unwrapped so callers see
	 * the original producer exception; other causes are rethrown as ExecutionException. The
	 * reference's href must be non-null.
	 */
	@Override
	public Entity getEntity(ResponseCache responses, EntityLink entityRef) throws InterruptedException, ExecutionException, ProducerException, ProducerRequestException {
		Entity entity = null;
		if (entityRef != null && responses != null) {
			try {
				// The key must match the one built in getEntitiesAsync: "entity_" plus the href
				// string.
				Future<ResourceResponse> response = responses.get("entity_"+entityRef.getHref().toString());
				entity = (response != null ? response.get().getEntity() : null);
			} catch (ExecutionException e) {
				// ProducerException is checked before ProducerRequestException, so if one type
				// extends the other, the first matching check decides which is thrown.
				if (e.getCause() instanceof ProducerException) {
					throw (ProducerException) e.getCause();
				} else if (e.getCause() instanceof ProducerRequestException) {
					throw (ProducerRequestException) e.getCause();
				} else {
					// Any other failure, including unchecked ones from the task, leaves as the
					// original ExecutionException.
					throw e;
				}
			}
		}
		return entity;
	}
	
	/**
	 * Same as the cached getEntity, reading the "referrers_" future and returning its referring
	 * entities, or null if none was requested.
	 */
	@Override
	public EntityList getReferringEntities(ResponseCache responses, EntityLink entityRef) throws InterruptedException, ExecutionException, ProducerException, ProducerRequestException {
		EntityList entityList = null;
		if (entityRef != null && responses != null) {
			try {
				Future<ResourceResponse> response = responses.get("referrers_"+entityRef.getHref().toString());
				entityList = (response != null ? response.get().getReferringEntities() : null);
			} catch (ExecutionException e) {
				if (e.getCause() instanceof ProducerException) {
					throw (ProducerException) e.getCause();
				} else if (e.getCause() instanceof ProducerRequestException) {
					throw (ProducerRequestException) e.getCause();
				} else {
					throw e;
				}
			}
		}
		return entityList;
	}

	/**
	 * Same pattern with the "contentElements_" key; null when content elements were not requested
	 * for this link.
	 */
	@Override
	public EntityList getContentElements(ResponseCache responses, EntityLink entityRef) throws InterruptedException, ExecutionException, ProducerException, ProducerRequestException {
		EntityList contentElements = null;
		if (entityRef != null && responses != null) {
			try {
				Future<ResourceResponse> response = responses.get("contentElements_"+entityRef.getHref().toString());
				contentElements = (response != null ? response.get().getContentElements() : null);
			} catch (ExecutionException e) {
				if (e.getCause() instanceof ProducerException) {
					throw (ProducerException) e.getCause();
				} else if (e.getCause() instanceof ProducerRequestException) {
					throw (ProducerRequestException) e.getCause();
				} else {
					throw e;
				}
			}
		}
		return contentElements;
	}
	
	/**
	 * Same pattern with the "status_" key; null when status was not requested for this link.
	 */
	@Override
	public StatusList getEntityStatus(ResponseCache responses, EntityLink entityRef) throws InterruptedException, ExecutionException, ProducerException, ProducerRequestException {
		StatusList statusList = null;
		if (entityRef != null && responses != null) {
			try {
				Future<ResourceResponse> response = responses.get("status_"+entityRef.getHref().toString());
				statusList = (response != null ? response.get().getStatusList() : null);
			} catch (ExecutionException e) {
				if (e.getCause() instanceof ProducerException) {
					throw (ProducerException) e.getCause();
				} else if (e.getCause() instanceof ProducerRequestException) {
					throw (ProducerRequestException) e.getCause();
				} else {
					throw e;
				}
			}
		}
		return statusList;
	}

	/**
	 * Walks the folder tree depth first and uploads files under paths relative to prefix, which
	 * stays the top folder through the recursion. A file is sent when no lookup is given or
	 * isFileDifferent finds it new or changed. Returns true if any file at any depth was uploaded,
	 * which callers use to decide whether to commit. directory must be a readable folder.
	 */
	private boolean uploadFiles(Session session, SharedContentEntity sharedContent, File directory, Path prefix, Map<String, ResourceLink> manifestLookup) throws ProducerException, ProducerRequestException {
		boolean uploadedFiles = false;
		// The separator comes from prefix's file system, so the same code builds "/"-separated
		// content paths on every platform.
		String separator = prefix.getFileSystem().getSeparator();
		// Replacement is skipped when the separator is already "/", which is the only form the
		// server paths use.
		boolean dontReplaceSeparator = "/".equals(separator);
		// listFiles gives no defined order, so the upload order of files and folders may differ
		// between runs.
		for (File file : directory.listFiles()) {
			// Folders are never uploaded themselves; only their files are, with their folder names
			// kept in the content path.
			if (file.isDirectory()) {
				// recurse into the folder
				if (uploadFiles(session, sharedContent, file, prefix, manifestLookup)) {
					uploadedFiles = true;
				}
			} else {
				// upload the file
				Path contentFilePath = prefix.relativize(file.toPath());
				// On a "\" file system, "img\a.png" becomes "img/a.png" before encoding.
				String contentPath = (dontReplaceSeparator ? contentFilePath.toString() : contentFilePath.toString().replace(separator, "/"));
				// Encoding comes after the separator change so that "/" stays a path separator.
				// The lookup below then uses the encoded form, which must match the hrefs in the
				// manifest.
				contentPath = UriUtils.encode(contentPath);
				logger.debug("Content path: {}", contentPath);
				// A null lookup uploads every file, which is how a new shared content entity sends
				// all its files.
				if (manifestLookup == null || isFileDifferent(file, manifestLookup.get(contentPath))) {
					// Each file is uploaded from its URI with a null type and its length, under
					// the session's current upload id.
					this.contentAccess.uploadContent(this.accessToken, EntityUtils.getContentUrl(sharedContent), session, file.toURI(), contentPath, null, file.length());
					uploadedFiles = true;
				}
			}
		}
		// Only uploads that were attempted set the flag; folders with no changed files leave it
		// unchanged.
		return uploadedFiles;
	}
	
	/**
	 * Returns false only when the manifest entry has an MD5 equal to the Base64 MD5 of the file.
	 * No entry, no MD5, a different hash or a read error all count as different, so the file is
	 * uploaded.
	 */
	private boolean isFileDifferent(File file, ResourceLink resourceLink) {
		if (file == null || resourceLink == null) {
			return true;
		}
		// An entry without an MD5 cannot be compared and is treated as changed.
		String md5fromManifestEntry = resourceLink.getMd5();
		if (md5fromManifestEntry == null) {
			return true;
		}
		try {
			// Hashes the whole file, in the same Base64 MD5 form as the image checks in the upload
			// methods.
			String md5fromFile = Base64.encodeBase64String(DigestUtils.digest(DigestUtils.getMd5Digest(), file));
			logger.debug("MD5 manifest: {} file: {}", md5fromManifestEntry, md5fromFile);
			// Equal hashes are the only way to skip an upload.
			if (md5fromManifestEntry.equals(md5fromFile)) {
				return false;
			}
		} catch (IOException e) {
			// A read failure is logged at debug level and treated as different; the upload that
			// follows reads the file again and may then fail itself.
			logger.debug("ignore exception while reading file " + file.getAbsolutePath());
		}
		// Reached after a hash mismatch or a read error.
		return true;
	}

	/**
	 * A null reference or href gives null without a request.
	 */
	@Override
	public StatusList getEntityStatus(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException {
		StatusList statusList = null;
		if (entityRef != null) {
			URI entityUri = entityRef.getHref();
			if (entityUri != null) {
				statusList = this.entityAccess.getEntityStatus(this.accessToken, entityUri.toString(), session);
			}
		}
		return statusList;
	}

	/**
	 * Builds the URL from this publication, the type's string form and the name, with null as the
	 * last part, as getEntity does.
	 */
	@Override
	public StatusList getEntityStatus(String entityName, EntityType entityType, Session session) throws ProducerException, ProducerRequestException {
		return this.entityAccess.getEntityStatus(this.accessToken, EntityUtils.getEntityUrlFromParts(this.publicationId, entityType.toString(), entityName, null), session);
	}

	/**
	 * Sends a preview request for this whole publication; it takes no entity.
	 */
	@Override
	public void preview(Session session) throws ProducerException, ProducerRequestException {
		this.entityAccess.preview(this.accessToken, this.publicationId, session);
	}

	/**
	 * A null reference or href is ignored; otherwise the href string goes to the single-URI
	 * overload.
	 */
	@Override
	public void publishEntity(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException {
		if (entityRef != null) {
			URI entityUri = entityRef.getHref();
			if (entityUri != null) {
				publishEntity(entityUri.toString(), session);
			}
		}
	}
	
	/**
	 * Wraps the URI in a one-element list so the same batch call is used; a null URI sends
	 * nothing.
	 */
	@Override
	public void publishEntity(String uri, Session session) throws ProducerException, ProducerRequestException {
		if (uri != null) {
			// Arrays.asList returns a fixed-size list, so the DAO must not add to it.
			this.entityAccess.publishEntities(this.accessToken, this.publicationId, Arrays.asList(uri), session);
		}
	}

	/**
	 * Publishes a list of entities in one request. An empty or null result sends nothing, 1 to 400
	 * entries are sent as one batch, and more than 400 throws before any request. For example, 401
	 * links throw ProducerBatchSizeExceededException and none are published.
	 */
	@Override
	public void publishEntities(List<EntityLink> entityRefList, Session session) throws ProducerException, ProducerRequestException {
		ArrayList<String> entities = EntityUtils.getUriListFromEntityList(entityRefList);
		// getUriListFromEntityList gives null for an empty list.
		int size = (entities != null ? entities.size() : 0);
		// The 400 limit is inclusive, so exactly 400 entities still go in a single call.
		if ( size > 0 && size <= 400) {
			this.entityAccess.publishEntities(this.accessToken, this.publicationId, entities, session);
		} else if (size > 400){
			// batch size limit reached
			throw new ProducerBatchSizeExceededException("Publishing "+size+" entities at once is not supported");
		}
	}

	/**
	 * Runs the unpublish through callWithLatestVersion, so a version conflict leads to one retry
	 * with the entity's latest version.
	 */
	@Override
	public void unpublishEntity(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException {
		// The request checks the reference again because the retry may pass a freshly built link.
		callWithLatestVersion(entityRef, session, new RequestWithVersion() {
			@Override
			void tryRequest(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException {
				if (entityRef != null) {
					URI entityUri = entityRef.getHref();
					if (entityUri != null) {
						unpublishEntity(entityUri.toString(), session);
					}
				}
			}
		});
	}
	
	/**
	 * Wraps one URI in a fixed-size list; a null URI sends nothing.
	 */
	@Override
	public void unpublishEntity(String uri, Session session) throws ProducerException, ProducerRequestException {
		if (uri != null) {
			this.entityAccess.unpublishEntities(this.accessToken, this.publicationId, Arrays.asList(uri), session);
		}
	}

	/**
	 * Same batching rule as publishEntities: nothing for an empty list, one call for 1 to 400, an
	 * exception above 400 before any request.
	 */
	@Override
	public void unpublishEntities(List<EntityLink> entityRefList, Session session) throws ProducerException, ProducerRequestException {
		ArrayList<String> entities = EntityUtils.getUriListFromEntityList(entityRefList);
		// getUriListFromEntityList gives null for an empty list.
		int size = (entities != null ? entities.size() : 0);
		// The limit is the same inclusive 400 used for publishing.
		if ( size > 0 && size <= 400) {
			this.entityAccess.unpublishEntities(this.accessToken, this.publicationId, entities, session);
		} else if (size > 400){
			// batch size limit reached
			throw new ProducerBatchSizeExceededException("trying to unpublish "+size+" entities at once is not supported. Currently there is a limit of "+ 400 + " per job");
		}
	}

	/**
	 * Deletes through callWithLatestVersion, so a version conflict is retried once with the
	 * entity's latest version.
	 */
	@Override
	public void deleteEntity(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException {
		callWithLatestVersion(entityRef, session, new RequestWithVersion() {
			@Override
			void tryRequest(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException {
				// No null check on entityRef is needed here, because callWithLatestVersion calls
				// tryRequest only with non-null references.
				URI entityUri = entityRef.getHref();
				if (entityUri != null) {
					deleteEntity(entityUri.toString(), session);
				}
			}
		});
	}

	/**
	 * Deletes by full entity URL; a null URI does nothing.
	 */
	@Override
	public void deleteEntity(String uri, Session session) throws ProducerException, ProducerRequestException {
		if (uri != null) {
			this.entityAccess.deleteEntity(this.accessToken, uri, session);
		}
	}
	
	/**
	 * Returns the entity's content manifest as a map keyed by href, or null when EntityUtils finds
	 * no content link on the entity. An entity with a link but no entries gives an empty map.
	 */
	@Override
	public Map<String, ResourceLink> getContentResources(Entity entity, Session session) throws ProducerException, ProducerRequestException {
		// Get content feed resources
		ContentLink contentLink = EntityUtils.getContentLink(entity);
		// The null result tells "no content link" apart from "empty content", which gives an empty
		// map.
		return (contentLink != null ? getContentEntries(session, contentLink) : null);
	}
	
	/**
	 * One request that callWithLatestVersion may run twice: first with the caller's reference,
	 * then with a reference rebuilt from the latest entity. Being an inner class, each instance
	 * keeps a reference to this API object, which the anonymous subclasses use to call back into
	 * it.
	 */
	abstract class RequestWithVersion {
		abstract void tryRequest(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException;
	}

	/**
	 * Does nothing for a null reference. Otherwise it runs the request, and on a version conflict
	 * it re-reads the entity by the link's name and type, builds a new link from it and runs the
	 * request once more. A second conflict, or any other failure, propagates. The link's type
	 * string must be one EntityType.fromValue accepts.
	 */
	private void callWithLatestVersion(EntityLink entityRef, Session session, RequestWithVersion request) throws ProducerRequestException, ProducerException {
		if (entityRef != null) {
			try {
				// try the request with this version
				request.tryRequest(entityRef, session);
			} catch (EntityVersionConflictException e) {
				// retry with latest version
				// get the current entity for the latest version
				Entity entity = this.entityAccess.readEntity(this.accessToken, this.publicationId, entityRef.getName(), EntityType.fromValue(entityRef.getType()), session);
				// The new link comes from the freshly read entity, so it carries that entity's
				// current version for the retry.
				entityRef = EntityUtils.getEntityLinkFromEntity(entity);
				// If no link can be built from the re-read entity, the retry is skipped and the
				// method returns without error.
				if (entityRef != null) {
					// retry the request with the latest version
					request.tryRequest(entityRef, session);
				}
			}
		}
	}

}
