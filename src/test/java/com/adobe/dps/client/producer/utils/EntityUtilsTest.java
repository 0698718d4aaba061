/*
 * Checks the static URL and path helpers of EntityUtils on entities and links built in memory,
 * with no network calls. The cases cover version suffixes, entity, content and contentElements
 * URLs, folio and image paths, type filters and URI lists. article() makes an entity in
 * publication p with a given name and version, and link() wraps an href and a type.
 */
package com.adobe.dps.client.producer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.dps.client.producer.EntityType;
import com.adobe.dps.producer.entity.dto.ArticleEntity;
import com.adobe.dps.producer.entity.dto.ArticleLinks;
import com.adobe.dps.producer.entity.dto.ContentLink;
import com.adobe.dps.producer.entity.dto.EntityLink;
import com.adobe.dps.producer.entity.dto.EntityList;
import com.adobe.dps.producer.entity.dto.ImageLink;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class EntityUtilsTest {

	@Test
	public void versionsInEntityUrls() {
		assertTrue(EntityUtils.entityUrlHasVersion("/a;version=12"));
		assertFalse(EntityUtils.entityUrlHasVersion("/a"));
		// Only the exact key version counts: ;ver=12 is not a version suffix.
		assertFalse(EntityUtils.entityUrlHasVersion("/a;ver=12"));
		// A 14-digit version is expected to be rejected too, so the helper limits how many digits
		// it accepts.
		assertFalse(EntityUtils.entityUrlHasVersion("/a;version=12345678901234"));
		assertEquals("/publication/p/article/a", EntityUtils.getEntityUrlWithoutVersion("/publication/p/article/a;version=3"));
		assertEquals("/publication/p/article/a", EntityUtils.getEntityUrlWithoutVersion("/publication/p/article/a"));
		assertEquals("/publication/p/article/a;version=3", EntityUtils.getEntityUrlFromParts("p", "article", "a", "3"));
		// A null version leaves the ;version= suffix off completely.
		assertEquals("/publication/p/article/a", EntityUtils.getEntityUrlFromParts("p", "article", "a", null));
	}

	@Test
	public void contentAndEntityUrls() throws Exception {
		assertEquals("/publication/p/article/a", EntityUtils.getEntityUrlFromContentUrl("/publication/p/article/a/contents"));
		// /contents is only removed when it ends the URL; a /contents segment in the middle leaves
		// the URL unchanged.
		assertEquals("/x/contents/y", EntityUtils.getEntityUrlFromContentUrl("/x/contents/y"));
		assertEquals("/publication/p/collection/c;version=2/contentElements",
				EntityUtils.getContentElementsUrlFromCollectionEntityUrl("/publication/p/collection/c;version=2"));
		// Only collection URLs get a contentElements URL; an article URL gives null.
		assertNull(EntityUtils.getContentElementsUrlFromCollectionEntityUrl("/publication/p/article/a"));

		ArticleEntity article = article("a", "4");
		assertEquals("/publication/p/article/a;version=4", EntityUtils.getEntityUrl(article));
		assertEquals("/publication/p/article/a", EntityUtils.getEntityLinkFromEntityWithoutVersion(article).getHref().toString());
		article.setLocationHeader("/publication/p/article/a;version=5/contents");
		// Once a location header is set, it wins over the entity's fields: version 5 from the
		// header, with its /contents tail removed, instead of version 4.
		assertEquals("/publication/p/article/a;version=5", EntityUtils.getEntityUrl(article));
		// A name with a space gives a null link rather than an exception.
		assertNull(EntityUtils.getEntityLinkFromEntity(article("a b", "1")));

		ContentLink content = new ContentLink();
		content.setHref(new URI("/publication/p/article/a/contents;contentVersion=7"));
		article.getLinks().setContentUrl(content);
		assertEquals("/publication/p/article/a/contents;contentVersion=7", EntityUtils.getContentUrl(article));
		// Only the ;contentVersion= parameter is dropped; the /contents path stays.
		assertEquals("/publication/p/article/a/contents", EntityUtils.getContentUrlWithoutVersion(article));
	}

	@Test
	public void articleFolioAndImagePaths() throws Exception {
		ArticleLinks links = new ArticleLinks();
		// Empty links give null rather than an empty path.
		assertNull(EntityUtils.getArticlePathFromLinks(links));
		ContentLink folio = new ContentLink();
		folio.setHref(new URI("contents/f1/manifest.xml"));
		links.setArticleFolio(folio);
		// The folio path is the part between contents/ and /manifest.xml, here f1.
		assertEquals("f1", EntityUtils.getArticlePathFromLinks(links));

		ArticleEntity article = article("a", "1");
		assertNull(EntityUtils.getThumbnailPathFromEntity(article));
		ImageLink image = new ImageLink();
		image.setHref(new URI("contents/images/thumbnail"));
		article.getLinks().setThumbnail(image);
		article.getLinks().setSocialSharing(image);
		// The leading contents/ is cut off, leaving images/thumbnail; the same ImageLink set as
		// the social sharing link yields the same path.
		assertEquals("images/thumbnail", EntityUtils.getThumbnailPathFromEntity(article));
		assertEquals("images/thumbnail", EntityUtils.getSocialSharingPathFromEntity(article));
	}

	@Test
	public void filtersAndUriLists() throws Exception {
		EntityList list = new EntityList();
		list.addAll(Arrays.asList(link("/publication/p/article/a;version=1", "article"), link("/publication/p/banner/b;version=2", "banner"),
				link("/publication/p/article/a;version=3", "article")));
		// filter keeps the list order and matches on each link's type string, so the two article
		// links at positions 0 and 2 remain.
		assertEquals(Arrays.asList(list.get(0), list.get(2)), EntityUtils.filter(list, EntityType.ARTICLE));
		// With several types, a link matching any of them is kept, and the original order is not
		// re-sorted by type.
		assertEquals(list, EntityUtils.filter(list, EntityType.BANNER, EntityType.ARTICLE));
		assertTrue(EntityUtils.isOneOfTypes(list.get(1), EntityType.COLLECTION, EntityType.BANNER));
		assertFalse(EntityUtils.isOneOfTypes(list.get(1), EntityType.ARTICLE));
		// Versions are removed and duplicates merge in the set: the article at versions 1 and 3
		// becomes one entry, so three links give two.
		assertEquals(new HashSet<String>(Arrays.asList("/publication/p/article/a", "/publication/p/banner/b")),
				EntityUtils.getContentElementsWithoutVersion(list));
		// The URI list keeps the versions and the order of the input.
		assertEquals("/publication/p/banner/b;version=2", EntityUtils.getUriListFromEntityList(list).get(1));
		// An empty input gives null, not an empty list.
		assertNull(EntityUtils.getUriListFromEntityList(Collections.<EntityLink> emptyList()));
	}

	private static ArticleEntity article(String name, String version) {
		ArticleEntity article = new ArticleEntity();
		article.setPublicationId("p");
		article.setEntityType("article");
		article.setEntityName(name);
		article.setVersion(version);
		return article;
	}

	private static EntityLink link(String href, String type) throws Exception {
		EntityLink link = new EntityLink();
		link.setHref(new URI(href));
		link.setType(type);
		return link;
	}
}
