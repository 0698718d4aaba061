/*
 * Static helpers that convert between entity objects, their path-style URLs and link objects.
 * Paths have the shape /publication/{pub}/{type}/{name} with an optional ;version=N suffix:
 * getEntityUrlFromParts builds that shape, and the version helpers strip the suffix again. The
 * content helpers pick the content, thumbnail or social-sharing link of an entity by matching its
 * exact class, then trim a leading contents/ or a trailing manifest.xml. No method keeps state,
 * and the public constants are shared by all callers.
 */
package com.adobe.dps.client.producer.utils;

import com.adobe.dps.client.producer.EntityType;
import com.adobe.dps.producer.entity.dto.ArticleEntity;
import com.adobe.dps.producer.entity.dto.ArticleLinks;
import com.adobe.dps.producer.entity.dto.BannerEntity;
import com.adobe.dps.producer.entity.dto.CollectionEntity;
import com.adobe.dps.producer.entity.dto.ContentLink;
import com.adobe.dps.producer.entity.dto.Entity;
import com.adobe.dps.producer.entity.dto.EntityLink;
import com.adobe.dps.producer.entity.dto.EntityList;
import com.adobe.dps.producer.entity.dto.EntityResponse;
import com.adobe.dps.producer.entity.dto.ImageLink;
import com.adobe.dps.producer.entity.dto.LayoutEntity;
import com.adobe.dps.producer.entity.dto.PublicationEntity;
import com.adobe.dps.producer.entity.dto.SharedContentEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntityUtils {

	/**
	 * Prefix that link hrefs carry for files inside an entity's content; the path getters strip it
	 * so callers get a path relative to the contents root.
	 */
	public static final String CONTENTS_PATH_IN_LINK = "contents/";

	public static final String MANIFEST_PATH_IN_CONTENT = "manifest.xml";
	
	/**
	 * Seven size labels held as strings in a HashSet, so the set has no defined iteration order.
	 */
	public static final Set<String> DEFAULT_IMAGE_SAMPLES = new HashSet<String>();
	
	static {
		DEFAULT_IMAGE_SAMPLES.add("2048");
		DEFAULT_IMAGE_SAMPLES.add("1536");
		DEFAULT_IMAGE_SAMPLES.add("1080");
		DEFAULT_IMAGE_SAMPLES.add("768");

		DEFAULT_IMAGE_SAMPLES.add("640");
		DEFAULT_IMAGE_SAMPLES.add("540");
		DEFAULT_IMAGE_SAMPLES.add("320");
	}

	/**
	 * Strips a trailing /contents so a content URL maps back to its entity, e.g.
	 * /publication/p/article/a/contents becomes /publication/p/article/a; any other non-null input
	 * is returned unchanged.
	 */
	public static String getEntityUrlFromContentUrl(String contentUrl) {
		if(contentUrl == null) {
			return null;
		}
		
		if(!contentUrl.endsWith("/contents")) {
			return contentUrl;
		}
		
		int index = contentUrl.lastIndexOf("/contents");
		return contentUrl.substring(0, index);
	} 
	
	/**
	 * Accepts only URLs whose fourth slash-separated part is collection:
	 * /publication/p/collection/c splits into five parts, with the empty string first and
	 * collection at index 3, so /contentElements is appended; fewer than five parts, or another
	 * type, gives null.
	 */
	public static String getContentElementsUrlFromCollectionEntityUrl(
			String collectionUrl) {
		if(collectionUrl == null) {
			return null;
		}
		
		String[] pathComponents = collectionUrl.split("/");
		if(pathComponents == null || pathComponents.length <= 4
				|| !"collection".equals(pathComponents[3])) {
			return null;
		}
		
		return collectionUrl + "/contentElements"; 
	}

	/**
	 * A set collapses several versions of the same entity into one unversioned URL, and an href
	 * without a version is kept as it is.
	 */
	public static Set<String> getContentElementsWithoutVersion(
			EntityList contentElements) {
		Set<String> s = new HashSet<String>();
		for (EntityLink l : contentElements) {
			s.add(getEntityUrlWithoutVersion(l.getHref().toString()));
		}
		return s;
	}

	public static String getEntityUrlWithoutVersion(String url) {
		if (url == null) {
			return null;
		}
		// Cuts at the last ';', dropping ;version=N and keeping the bare entity path.
		if (entityUrlHasVersion(url)) {
			return url.substring(0, url.lastIndexOf(';'));
		} else {
			return url;
		}
	}

	/**
	 * Tests positions, not letters: the last ';' must sit exactly eight characters before the last
	 * '=' (the length of version=), and at most 13 characters may follow the '='. For
	 * /publication/p/article/a;version=42 the gap is 8 and two characters follow, so the result is
	 * true; a ';' at index 0 is not counted.
	 */
	public static boolean entityUrlHasVersion(String url) {
		if (url != null) {
			int indexSemicolon = url.lastIndexOf(';');
			if (indexSemicolon > 0) {
				int indexEquals = url.lastIndexOf('=');
				if ((indexEquals - indexSemicolon == "version=".length())
						&& (url.length() - indexEquals <= 14))
					return true;
			}
		}
		return false;
	}

	/**
	 * Get the entity url from a entity response, first checks the location
	 * header , then from entity properties
	 * 
	 * @param EntityResponse
	 * @return String the entity url
	 */
	public static String getEntityUrl(EntityResponse entity) {
		if(entity == null) {
			return null;
		}
		
		// The location header is tried first, with any /contents suffix trimmed; the URL is
		// rebuilt from the entity's own fields only when the header is absent.
		String entityUrl = entity.getLocationHeader();
		
		entityUrl = getEntityUrlFromContentUrl(entityUrl);
		
		return (entityUrl != null) ? entityUrl : getEntityUrlFromEntity(entity);
	}

	/**
	 * Get the entity url from a entity, builds the url from the publication id,
	 * entity type, entity id
	 * 
	 * @param Entity
	 * @return String the entity url
	 */
	public static String getEntityUrlFromEntity(Entity entity) {
		if(entity == null) {
			return null;
		}
		
		// Passes the entity version, so the result carries ;version=N when the entity has one.
		return getEntityUrlFromParts(entity.getPublicationId(),
				entity.getEntityType(), entity.getEntityName(),
				entity.getVersion());
	}

	/**
	 * Get the entity url from a entity, builds the url from the publication id,
	 * entity type, entity id
	 * 
	 * @param Entity
	 * @return String the entity url
	 */
	public static String getEntityUrlFromEntityWithoutVersion(Entity entity) {
		if(entity == null) {
			return null;
		}
		return getEntityUrlFromParts(entity.getPublicationId(),
				entity.getEntityType(), entity.getEntityName(), null);
	}

	public static String getEntityUrlFromParts(String publicationId,
			String entityType, String entityName, String entityVersion) {
		// Plain concatenation: publication p1, type article, name a1 and version 3 give
		// /publication/p1/article/a1;version=3; a null id, type or name appears as the text null,
		// while a null version drops the suffix.
		return "/publication/"+ publicationId + "/" + entityType + "/" + entityName
				+ ((entityVersion != null) ? ";version=" + entityVersion : "");
	}

	/**
	 * Creates the entity link for the given a entity
	 * 
	 * @param Entity
	 * @return EntityLink
	 */
	public static EntityLink getEntityLinkFromEntity(Entity entity) {
		if(entity == null) {
			return null;
		}

		EntityLink link = new EntityLink();
		// A URL the URI parser rejects, such as one with a space in the entity name, yields null
		// rather than a link without an href.
		try {
			link.setHref(new URI(getEntityUrlFromEntity(entity)));
		} catch (URISyntaxException e) {
			return null;
		}

		return link;
	}

	/**
	 * Creates the entity link for the given a entity
	 * 
	 * @param Entity
	 * @return EntityLink
	 */
	public static EntityLink getEntityLinkFromEntityWithoutVersion(Entity entity) {
		if(entity == null) {
			return null;
		}
		
		EntityLink link = new EntityLink();
		try {
			// The href carries no version suffix, so the link names the entity rather than one
			// version of it.
			link.setHref(new URI(getEntityUrlFromEntityWithoutVersion(entity)));
		} catch (URISyntaxException e) {
			return null;
		}

		return link;
	}

	/**
	 * Keeps links in input order when their type string equals the toString of any given type; a
	 * type listed twice adds a matching link twice, and passing no types gives an empty list.
	 */
	public static EntityList filter(EntityList entities, EntityType... types) {
		EntityList result = new EntityList();
		for (EntityLink link : entities) {
			for (EntityType type : types) {
				if(type.toString().equals(link.getType())) {
					result.add(link);
				}
			}
		}

		return result;
	}

	public static boolean isOneOfTypes(EntityLink link, EntityType... types) {
		for (EntityType type : types) {
			// Comparison is by string, so the link type must equal the enum's toString exactly.
			if (type.toString().equals(link.getType())) {
				return true;
			}
		}

		return false;
	}

	public static ArrayList<String> getUriListFromEntityList(
			List<EntityLink> entityRefList) {
		// Stays null until the first href is found, so a null input or a list with no hrefs
		// returns null rather than an empty list; links without an href are skipped.
		ArrayList<String> entities = null;
		URI entityUri;
		if (entityRefList != null) {
			for (EntityLink entityRef : entityRefList) {
				entityUri = entityRef.getHref();
				if (entityUri != null) {
					if (entities == null) {
						entities = new ArrayList<String>();
					}
					entities.add(entityUri.toString());
				}
			}
		}
		return entities;
	}

	/**
	 * Returns the content url/href from the entity resource
	 * 
	 * @param EntityResponse
	 * @return String the content url
	 */
	public static String getContentUrl(EntityResponse entity) {
		ContentLink contentLink = getContentLink(entity);

		return contentLink != null ? contentLink.getHref().toString() : null;
	}

	public static ContentLink getContentLink(Entity entity) {
		ContentLink contentLink = null;

		if (entity != null) {
			// Exact class match: a subclass of any listed entity type falls through and yields
			// null, as does any type not listed.
			if (entity.getClass().equals(ArticleEntity.class)) {
				contentLink = ((ArticleEntity) entity).getLinks()
						.getContentUrl();
			} else if (entity.getClass().equals(CollectionEntity.class)) {
				contentLink = ((CollectionEntity) entity).getLinks()
						.getContentUrl();
			} else if (entity.getClass().equals(SharedContentEntity.class)) {
				contentLink = ((SharedContentEntity) entity)
						.getLinks().getContentUrl();
			} else if (entity.getClass().equals(BannerEntity.class)) {
				contentLink = ((BannerEntity) entity).getLinks()
						.getContentUrl();
			} else if (entity.getClass().equals(PublicationEntity.class)) {
				contentLink = ((PublicationEntity) (Object) entity).getLinks()
						.getContentUrl();
			} else if (entity.getClass().equals(LayoutEntity.class)) {
				contentLink = ((LayoutEntity) entity).getLinks()
						.getContentUrl();
			}
		}

		return contentLink;
	}

	public static String getContentUrlWithoutVersion(EntityResponse entity) {
		String contentUrl = getContentUrl(entity);
		if (contentUrl != null) {
			// Keeps the text up to and including contents, which is 8 characters, so
			// /publication/p/article/a/contents;contentVersion=7 becomes
			// /publication/p/article/a/contents; a URL without the marker is returned unchanged.
			int index = contentUrl.lastIndexOf("contents;contentVersion=");
			if (index > 0) {
				contentUrl = contentUrl.substring(0, index + 8);
			}
		}
		return contentUrl;
	}

	public static String getArticlePathFromLinks(ArticleLinks articleLinks) {
		ContentLink folioLink = articleLinks.getArticleFolio();
		if(folioLink==null) {
			return null;
		}

		String articleFolioPath = folioLink.getHref().toString();
		
		// Example: contents/folio/manifest.xml loses its prefix to become folio/manifest.xml, then
		// the trailing manifest.xml and the slash before it are cut, leaving folio.
		articleFolioPath = articleFolioPath.startsWith(CONTENTS_PATH_IN_LINK) ? 
				articleFolioPath.substring(CONTENTS_PATH_IN_LINK.length()) : articleFolioPath;
		
		return articleFolioPath.endsWith(MANIFEST_PATH_IN_CONTENT) ? 
				articleFolioPath.substring(0, articleFolioPath.length() - MANIFEST_PATH_IN_CONTENT.length() - 1) : 
					articleFolioPath;
	}
	
	public static String getThumbnailPathFromEntity(Entity entity) {
		ImageLink imageLink = null;
	
		if (entity != null) {
			// Only article, collection and banner entities are read for a thumbnail; any other
			// class returns null.
			if (entity.getClass().equals(ArticleEntity.class)) {
				imageLink = ((ArticleEntity) entity).getLinks()
						.getThumbnail();
			} else if (entity.getClass().equals(CollectionEntity.class)) {
				imageLink = ((CollectionEntity) entity).getLinks()
						.getThumbnail();
			} else if (entity.getClass().equals(BannerEntity.class)) {
				imageLink = ((BannerEntity) entity).getLinks()
						.getThumbnail();
			}
		}
		
		if (imageLink == null) {
			return null;
		}
		String imagePath = imageLink.getHref().toString();
		return imagePath.startsWith(CONTENTS_PATH_IN_LINK) ? 
				imagePath.substring(CONTENTS_PATH_IN_LINK.length()) : imagePath;
	}
	
	public static String getSocialSharingPathFromEntity(Entity entity) {
		ImageLink imageLink = null;
	
		if(entity!=null) {
			// Only an article entity is read; every other class returns null.
			if(entity.getClass().equals(ArticleEntity.class)) {
				imageLink = ((ArticleEntity) entity).getLinks().getSocialSharing();
			} 
		}
		
		if(imageLink== null) {
			return null;
		}
	
		String imagePath = imageLink.getHref().toString();
		return imagePath.startsWith(CONTENTS_PATH_IN_LINK) ? 
				imagePath.substring(CONTENTS_PATH_IN_LINK.length()) : imagePath;
	}
}
