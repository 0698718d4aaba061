/*
 * Exercises ProducerApi end to end: each test builds entities through a ProducerApiImpl bound to
 * publication pub-producer, or a second one bound to pub-admin. It then reads them back to check
 * versions, property maps, collection elements, layouts, referrers, publish and preview status,
 * paging, batch limits and the async ResponseCache. Every entity gets a name with a random suffix,
 * so tests and repeated runs are unlikely to clash on a name. The access token is obtained once
 * for the class. JUnit 4 makes a new instance per test method, so each test gets its own api and
 * Session, which it passes to every call.
 */
package com.adobe.dps.client.producer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.dps.client.StandIns;
import com.adobe.dps.client.producer.EntityListOptions;
import com.adobe.dps.client.producer.EntityType;
import com.adobe.dps.client.producer.ResponseCache;
import com.adobe.dps.client.producer.exceptions.ProducerBatchSizeExceededException;
import com.adobe.dps.client.producer.exceptions.ProducerClientException;
import com.adobe.dps.client.producer.exceptions.ProducerRequestException;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.producer.utils.EntityUtils;
import com.adobe.dps.client.producer.utils.Session;
import com.adobe.dps.producer.entity.dto.ArticleEntity;
import com.adobe.dps.producer.entity.dto.BannerEntity;
import com.adobe.dps.producer.entity.dto.CollectionEntity;
import com.adobe.dps.producer.entity.dto.Entity;
import com.adobe.dps.producer.entity.dto.EntityLink;
import com.adobe.dps.producer.entity.dto.EntityList;
import com.adobe.dps.producer.entity.dto.LayoutEntity;
import com.adobe.dps.producer.entity.dto.StatusList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class ProducerEntityJobsTest {

	/**
	 * Obtained once when the class loads and shared by every ProducerApi built here, including the
	 * pub-admin clients.
	 */
	static final AccessToken TOKEN = StandIns.signIn();

	/**
	 * Per-instance fields, so with JUnit 4 each test method starts with a fresh client and a fresh
	 * Session.
	 */
	private final ProducerApi api = producer("pub-producer");
	private final Session session = new Session();

	/**
	 * Tests pass pub-admin here to get entities outside api's publication and to list banners in a
	 * publication this class otherwise leaves alone.
	 */
	static ProducerApi producer(String publicationId) {
		return new ProducerApiImpl(StandIns.config(), StandIns.httpProps(), TOKEN, publicationId);
	}

	/**
	 * Takes the first 8 characters of a random UUID, which are hex digits before its first hyphen,
	 * so for example name("banner") gives something like banner-3f2a9c01 with no further hyphen.
	 */
	static String name(String prefix) {
		return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
	}

	static EntityLink link(Entity entity) {
		return EntityUtils.getEntityLinkFromEntity(entity);
	}

	/**
	 * Version strings start at "1" on create and each update is expected to raise them by one, so
	 * a read after one update sees "2".
	 */
	@Test
	public void createsReadsAndUpdatesEachKindOfEntity() throws Exception {
		ArticleEntity article = api.createArticleEntity(name("article"), "Article", session);
		assertEquals("pub-producer", article.getPublicationId());
		assertEquals("Article", api.getArticleEntity(article.getEntityName(), session).getTitle());
		// Reading through a link must give the same entity as reading by name, still at version
		// "1".
		assertEquals("1", api.getArticleEntity(link(article), session).getVersion());
		article.setTitle("Renamed");
		// The returned entity must already carry the new version, not the one sent.
		assertEquals("2", api.updateArticleEntity(article, session).getVersion());
		assertEquals("Renamed", api.getArticleEntity(article.getEntityName(), session).getTitle());

		BannerEntity banner = api.createBannerEntity(name("banner"), Collections.singletonMap("title", "Banner"), session);
		assertEquals("Banner", api.getBannerEntity(link(banner), session).getTitle());
		banner.setTitle("Renamed");
		assertEquals("Renamed", api.updateBannerEntity(banner, session).getTitle());
		// The banner is checked on both sides: the update's return value must hold the new title,
		// and a fresh read by name must show version "2".
		assertEquals("2", api.getBannerEntity(banner.getEntityName(), session).getVersion());

		CollectionEntity collection = api.createCollectionEntity(name("collection"), "Collection", session);
		assertEquals("Collection", api.getCollectionEntity(link(collection), session).getTitle());
		collection.setTitle("Renamed");
		// The update's return value is ignored; only a fresh read by name proves the title was
		// stored.
		api.updateCollectionEntity(collection, session);
		assertEquals("Renamed", api.getCollectionEntity(collection.getEntityName(), session).getTitle());
	}

	/**
	 * Sends every property as a String map and expects the map read back from the stored entity to
	 * be equal, so a key the client drops, renames or reformats fails the assertEquals.
	 */
	@Test
	public void propertyMapsRoundTripThroughTheProducer() throws Exception {
		Map<String, String> article = new HashMap<String, String>();
		for (String key : new String[] { "title", "shortTitle", "abstract", "shortAbstract", "department", "category", "author", "articleText",
				"adCategory", "advertiser" }) {
			article.put(key, key + " value");
		}
		article.put("keywords", "a,b");
		article.put("internalKeywords", "secret");
		article.put("importance", "high");
		article.put("url", "https://example.com/a?x=1");
		article.put("socialShareUrl", "https://example.com/share");
		article.put("authorUrl", "https://example.com/me");
		article.put("isAd", "true");
		article.put("adType", "html");
		article.put("accessState", "metered");
		article.put("hideFromBrowsePage", "false");
		article.put("isTrustedContent", "true");
		ArticleEntity created = api.createArticleEntity(name("article"), article, session);
		// The entity is read again by name, so the map comes from what was stored rather than from
		// the object returned by create.
		assertEquals(article, api.getArticleProperties(api.getArticleEntity(created.getEntityName(), session), null));

		Map<String, String> banner = new HashMap<String, String>(article);
		// The banner map starts as a copy of the article map, loses the keys this test treats as
		// article-only, and gains bannerTapAction.
		banner.keySet().removeAll(Arrays.asList("author", "authorUrl", "articleText", "accessState", "hideFromBrowsePage", "isTrustedContent"));
		banner.put("bannerTapAction", "web");
		BannerEntity createdBanner = api.createBannerEntity(name("banner"), banner, session);
		assertEquals(banner, api.getBannerProperties(api.getBannerEntity(createdBanner.getEntityName(), session), null));

		Map<String, String> collection = new HashMap<String, String>();
		for (String key : new String[] { "title", "shortTitle", "abstract", "shortAbstract", "department", "category" }) {
			collection.put(key, key + " value");
		}
		collection.put("keywords", "k");
		// Put with a null value: HashMap.equals compares key sets, so the map read back must also
		// hold internalKeywords mapped to null, not just lack the key.
		collection.put("internalKeywords", null);
		collection.put("productIds", "p1,p2");
		collection.put("importance", "low");
		collection.put("socialShareUrl", "https://example.com/c");
		collection.put("isIssue", "true");
		collection.put("allowDownload", "false");
		collection.put("readingPosition", "reset");
		collection.put("openTo", "content");
		// maxSize travels as the string "12" and must come back as the same string.
		collection.put("maxSize", "12");
		collection.put("lateralNavigation", "true");
		CollectionEntity createdCollection = api.createCollectionEntity(name("collection"), collection, session);
		assertEquals(collection, api.getCollectionProperties(api.getCollectionEntity(createdCollection.getEntityName(), session), null));
	}

	/**
	 * No Session is passed here; these calls only convert between maps and entity objects.
	 */
	@Test
	public void unknownEnumValuesAndBadUrisClearTheProperty() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("importance", "urgent");
		properties.put("url", "not a uri");
		ArticleEntity article = new ArticleEntity();
		// The importance is set to high first, so a null result below shows that an unknown value
		// such as urgent clears an existing value rather than leaving it in place.
		article.setImportance(ArticleEntity.Importance.high);
		Map<String, String> back = api.getArticleProperties(api.setArticleProperties(article, properties), null);
		assertNull(back.get("importance"));
		assertNull(back.get("url"));
		// A fresh CollectionEntity is expected to report maxSize as "0", not null.
		assertEquals("0", api.getCollectionProperties(new CollectionEntity(), null).get("maxSize"));
	}

	@Test
	public void readsLayoutsAndLinksACollectionToOne() throws Exception {
		// Relies on a layout named default-layout already existing in pub-producer; this test only
		// reads layouts and never creates one.
		LayoutEntity layout = api.getLayoutEntity("default-layout", session);
		assertEquals(layout.getVersion(), api.getLayoutEntity(link(layout), session).getVersion());
		CollectionEntity collection = api.linkCollectionToLayout(api.createCollectionEntity(name("collection"), "C", session), layout, session);
		// The href stored as the collection's layout link must equal the href of link(layout).
		assertEquals(link(layout).getHref(), api.getCollectionEntity(collection.getEntityName(), session).getLinks().getLayout().getHref());
	}

	@Test
	public void replacesCollectionElementsFromEntitiesOrLinks() throws Exception {
		ArticleEntity article = api.createArticleEntity(name("article"), "A", session);
		BannerEntity banner = api.createBannerEntity(name("banner"), "B", session);
		CollectionEntity collection = api.createCollectionEntity(name("collection"), "C", session);
		// Entities, not links, are passed here; the elements must keep the list order, article
		// first, then banner.
		collection = api.updateCollectionElements(collection, Arrays.asList(article, banner), session);
		EntityList elements = api.getCollectionElements(collection, session);
		// Element hrefs are compared with the article URL without its ;version= part.
		assertEquals(EntityUtils.getEntityUrlFromEntityWithoutVersion(article), elements.get(0).getHref().toString());
		assertEquals(Arrays.asList("article", "banner"), Arrays.asList(elements.get(0).getType(), elements.get(1).getType()));

		// Passing only the banner link replaces the whole element list, so afterwards there is one
		// element instead of two.
		collection = api.updateCollectionElements(collection, Arrays.asList(link(banner)), session);
		assertEquals(banner.getEntityName(), api.getCollectionElements(collection, session).get(0).getName());
		assertEquals(1, api.getCollectionElements(collection, session).size());
	}

	@Test
	public void entityOfAnotherPublicationIsRefusedAsElement() throws Exception {
		ArticleEntity foreign = producer("pub-admin").createArticleEntity(name("article"), "A", session);
		try {
			api.updateCollectionElements(api.createCollectionEntity(name("collection"), "C", session), Arrays.asList(foreign), session);
			// fail() throws an AssertionError, which the catch below does not handle, so an
			// accepted foreign article fails the test.
			fail();
		} catch (ProducerClientException e) {
			// The message must name pub-admin, the publication of the refused article.
			assertTrue(e.getMessage().contains("pub-admin"));
		}
	}

	@Test
	public void staleVersionsAreRetriedOnceWithTheLatest() throws Exception {
		ArticleEntity article = api.createArticleEntity(name("article"), "A", session);
		CollectionEntity stale = api.createCollectionEntity(name("collection"), "C", session);
		// The update's result is discarded and stale is used again below; the expected version "3"
		// counts create (1), this update (2) and the element change (3).
		api.updateCollectionEntity(stale, session);
		CollectionEntity collection = api.updateCollectionElements(stale, Arrays.asList(article), session);
		assertEquals("3", collection.getVersion());
		assertEquals(1, api.getCollectionElements(collection, session).size());

		// link(article) carries the article's version, so once the update below raises it,
		// unpublish and delete are sent with an outdated link and are still expected to work.
		EntityLink staleLink = link(article);
		api.publishEntity(staleLink, session);
		api.updateArticleEntity(article, session);
		api.unpublishEntity(staleLink, session);
		assertTrue(api.getEntityStatus(staleLink.getName(), EntityType.ARTICLE, session).toString().contains("publish: unpublished"));
		api.deleteEntity(staleLink, session);
		// After delete, reading the article by name and type must give 404.
		assertUnknown(staleLink);
	}

	/**
	 * Expects exactly three banners in pub-admin, split by a page size of 2 into a page of 2 and a
	 * page of 1.
	 */
	@Test
	public void listsAndPagesEntities() throws Exception {
		ProducerApi admin = producer("pub-admin");
		for (int i = 0; i < 3; i++) {
			admin.createBannerEntity(name("banner"), "B" + i, session);
		}
		EntityListOptions options = new EntityListOptions();
		options.setEntityType(EntityType.BANNER);
		options.setPageSize(2);
		EntityList first = admin.listEntities(options, session);
		EntityList second = admin.listNextEntites(first, session);
		assertEquals(2, first.size());
		assertEquals(1, second.size());
		assertEquals("banner", second.get(0).getType());
		// null marks the end in both directions: no page after the second, none before the first.
		assertNull(admin.listNextEntites(second, session));
		// Going back from page two must reproduce page one; the pages are compared through their
		// toString output.
		assertEquals(first.toString(), admin.listPrevEntites(second, session).toString());
		assertNull(admin.listPrevEntites(first, session));
	}

	@Test
	public void readsAnyEntityAndTheCollectionsThatReferToIt() throws Exception {
		ArticleEntity article = api.createArticleEntity(name("article"), "A", session);
		CollectionEntity collection = api.createCollectionEntity(name("collection"), "C", session);
		api.updateCollectionElements(collection, Arrays.asList(article), session);
		// Reading by link alone must return the concrete subtype, here ArticleEntity.
		assertTrue(api.getEntity(link(article), session) instanceof ArticleEntity);
		assertEquals("A", ((ArticleEntity) api.getEntity(article.getEntityName(), EntityType.ARTICLE, session)).getTitle());
		EntityList referrers = api.getReferringEntities(link(article), session);
		// The collection that holds the article as an element must be the first referrer.
		assertEquals(Arrays.asList(collection.getEntityName()), Arrays.asList(referrers.get(0).getName()));
	}

	@Test
	public void publishUnpublishAndPreviewShowInTheStatus() throws Exception {
		ArticleEntity article = api.createArticleEntity(name("article"), "A", session);
		BannerEntity banner = api.createBannerEntity(name("banner"), "B", session);
		api.publishEntity(link(article), session);
		// preview takes no entity list, yet the article's status is expected to gain a preview
		// entry.
		api.preview(session);
		StatusList status = api.getEntityStatus(link(article), session);
		// The exact string pins both the order of entries, publish before preview, and the version
		// each job recorded, 1.
		assertEquals("[publish: published (version 1), preview: previewed (version 1)]", status.toString());
		api.unpublishEntity(link(article), session);
		assertTrue(api.getEntityStatus(article.getEntityName(), EntityType.ARTICLE, session).toString().contains("publish: unpublished"));

		// The batch calls must change the banner's status just as the single calls change the
		// article's.
		api.publishEntities(Arrays.asList(link(article), link(banner)), session);
		assertTrue(api.getEntityStatus(link(banner), session).toString().contains("publish: published"));
		api.unpublishEntities(Arrays.asList(link(article), link(banner)), session);
		assertTrue(api.getEntityStatus(link(banner), session).toString().contains("publish: unpublished"));
	}

	@Test
	public void emptyBatchesDoNothingAndOver400AreRefused() throws Exception {
		// Empty lists are expected to return without an exception.
		api.publishEntities(new ArrayList<EntityLink>(), session);
		api.unpublishEntities(new ArrayList<EntityLink>(), session);
		// The same link 401 times, one more than the 400 in the test's name; only the count
		// matters, and the message must contain 401.
		List<EntityLink> links = Collections.nCopies(401, link(api.createArticleEntity(name("article"), "A", session)));
		// Runs the same check once for publish and once for unpublish.
		for (boolean publish : new boolean[] { true, false }) {
			try {
				if (publish) {
					api.publishEntities(links, session);
				} else {
					api.unpublishEntities(links, session);
				}
				fail();
			} catch (ProducerBatchSizeExceededException e) {
				// Any other exception, or the AssertionError from fail(), escapes the catch and
				// fails the test.
				assertTrue(e.getMessage().contains("401"));
			}
		}
	}

	/**
	 * getEntitiesAsync loads entities into a ResponseCache through a 4-thread pool, and the
	 * cache-based overloads are then read without a Session.
	 */
	@Test
	public void readsAsynchronouslyIntoTheCache() throws Exception {
		ArticleEntity article = api.createArticleEntity(name("article"), "A", session);
		CollectionEntity collection = api.createCollectionEntity(name("collection"), "C", session);
		collection = api.updateCollectionElements(collection, Arrays.asList(article), session);
		api.publishEntity(link(article), session);
		EntityList list = new EntityList();
		list.addAll(Arrays.asList(link(article), link(collection)));
		ExecutorService executor = Executors.newFixedThreadPool(4);
		ResponseCache cache = new ResponseCache();
		api.getEntitiesAsync(list, true, true, true, executor, cache, session);

		// The assertions read the cache directly after the async call, so they rely on it being
		// filled by the time the call returns.
		assertEquals("A", ((ArticleEntity) api.getEntity(cache, link(article))).getTitle());
		assertEquals(article.getEntityName(), api.getContentElements(cache, link(collection)).get(0).getName());
		assertEquals(collection.getEntityName(), api.getReferringEntities(cache, link(article)).get(0).getName());
		assertTrue(api.getEntityStatus(cache, link(article)).toString().contains("publish: published"));
		try {
			api.getContentElements(cache, link(article)); // an article has no content elements
			fail();
		} catch (ProducerClientException e) {
			// The error for an article must name the article, so a caller can tell which link was
			// wrong.
			assertTrue(e.getMessage().contains(article.getEntityName()));
		} finally {
			executor.shutdown();
		}
	}

	@Test
	public void deletedEntityIsUnknown() throws Exception {
		BannerEntity banner = api.createBannerEntity(name("banner"), "B", session);
		// Deleting through a link that still holds version 1 must succeed because the banner was
		// never changed.
		api.deleteEntity(link(banner), session);
		assertUnknown(link(banner));
	}

	/**
	 * Reads by name and type built from the link; the only accepted outcome is a
	 * ProducerRequestException with status 404.
	 */
	private void assertUnknown(EntityLink link) throws Exception {
		try {
			api.getEntity(link.getName(), EntityType.fromValue(link.getType()), session);
			fail();
		} catch (ProducerRequestException e) {
			assertEquals(404, e.getStatusCode());
		}
	}
}
