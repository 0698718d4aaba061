/*
 * Declares the producer calls for one publication and one access token as a single contract.
 * Creation overloads take an entity name plus a title or a property map, optionally with local
 * files and the content paths they go under; read overloads take either a name or an EntityLink.
 * Methods that change an entity return an entity rather than void. Each method that takes a
 * Session carries its ids; the property getters and setters take none. getEntitiesAsync fills a
 * ResponseCache from an ExecutorService, and the cache overloads of getEntity,
 * getReferringEntities, getContentElements and getEntityStatus take that cache in place of a
 * Session.
 */
package com.adobe.dps.client.producer.api;

import com.adobe.dps.client.producer.EntityListOptions;
import com.adobe.dps.client.producer.EntityType;
import com.adobe.dps.client.producer.ResponseCache;
import com.adobe.dps.client.producer.exceptions.ProducerException;
import com.adobe.dps.client.producer.exceptions.ProducerRequestException;
import com.adobe.dps.client.producer.utils.Session;
import com.adobe.dps.producer.entity.dto.ArticleEntity;
import com.adobe.dps.producer.entity.dto.BannerEntity;
import com.adobe.dps.producer.entity.dto.CollectionEntity;
import com.adobe.dps.producer.entity.dto.Entity;
import com.adobe.dps.producer.entity.dto.EntityLink;
import com.adobe.dps.producer.entity.dto.EntityList;
import com.adobe.dps.producer.entity.dto.LayoutEntity;
import com.adobe.dps.producer.entity.dto.ResourceLink;
import com.adobe.dps.producer.entity.dto.SharedContentEntity;
import com.adobe.dps.producer.entity.dto.StatusList;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

/**
 * The producer API for one publication and one access token: its entities (articles, banners,
 * collections, shared content and layouts), their properties, images and content folders,
 * collection elements, listing, status, preview, publish, unpublish and delete.
 */
public interface ProducerApi {

	/**
	 * The shortest create overload: with no File among its parameters it has nothing local to
	 * upload.
	 */
	ArticleEntity createArticleEntity(String entityName, String title, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes the thumbnail and content folder without content paths, unlike the properties
	 * overload, which pairs each file with the path it is stored under.
	 */
	ArticleEntity createArticleEntity(String entityName, String title, File articleThumbnail, File articleContentDir, Session session) throws ProducerException, ProducerRequestException;

	ArticleEntity createArticleEntity(String entityName, Map<String, String> properties, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * The fullest create overload: a property map in place of a title, and thumbnailContentPath
	 * and articleContentPath beside their files.
	 */
	ArticleEntity createArticleEntity(String entityName, Map<String, String> properties, File articleThumbnail, String thumbnailContentPath, File articleContentDir, String articleContentPath, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes no Session and declares no checked exception, unlike the methods around it that reach
	 * the service; sending the changed properties takes a call such as updateArticleEntity.
	 */
	ArticleEntity setArticleProperties(ArticleEntity article, Map<String, String> properties);

	Map<String, String> getArticleProperties(ArticleEntity article, Map<String, String> properties);

	ArticleEntity getArticleEntity(String articleName, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Same result as the name overload, but for a link such as one taken from an EntityList.
	 */
	ArticleEntity getArticleEntity(EntityLink articleRef, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Like every call that ends in HttpUtilsProducer.execute, a 409 answer arrives as
	 * EntityVersionConflictException, which is a ProducerRequestException, so callers can catch
	 * the conflict apart from other error answers.
	 */
	ArticleEntity updateArticleEntity(ArticleEntity article, Session session) throws ProducerException, ProducerRequestException;

	ArticleEntity uploadArticleThumbnail(ArticleEntity article, File thumbnail, String thumbnailContentPath, Session session) throws ProducerException, ProducerRequestException;

	ArticleEntity uploadArticleContent(ArticleEntity article, File articleFolioDir, String articleContentPath, Session session) throws ProducerException, ProducerRequestException;

	ArticleEntity uploadArticleSocialSharingImage(ArticleEntity article, File socialSharingImage, String socialSharingImageContentPath, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes both files with their paths in one call, beside the separate thumbnail and content
	 * uploads.
	 */
	ArticleEntity uploadArticleThumbnailAndContent(ArticleEntity article, File thumbnail, String thumbnailContentPath, File articleFolioDir, String articleContentPath, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes properties and three files, each with its own path: thumbnail, article folder and
	 * social sharing image.
	 */
	ArticleEntity uploadArticleAll(ArticleEntity article, Map<String, String> properties, File thumbnail, String thumbnailContentPath, File articleFolioDir, String articleContentPath, File socialSharingImage, String socialSharingImagePath, Session session) throws ProducerException, ProducerRequestException;

	void downloadArticleThumbnail(ArticleEntity article, File thumbnail, Session session) throws ProducerException, ProducerRequestException;

	String getArticleThumbnailURL(ArticleEntity article, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Besides the target folder it takes a list of shared content link names, the same kind of
	 * name linkName is in getSharedContentEntityLink.
	 */
	void downloadArticleContent(ArticleEntity article, File articleFolioDir, List<String> sharedContentLinkNames, Session session) throws ProducerException, ProducerRequestException;

	void downloadArticleSocialSharingImage(ArticleEntity article, File socialSharingImage, Session session) throws ProducerException, ProducerRequestException;

	EntityLink getSharedContentEntityLink(ArticleEntity article, String linkName, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * linkName is the name under which getSharedContentEntityLink later finds the link for this
	 * article.
	 */
	ArticleEntity linkArticleToSharedContent(ArticleEntity article, SharedContentEntity sharedContent, String linkName, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * The only shared content creation overload, and it takes no title or properties, only a
	 * content folder.
	 */
	SharedContentEntity createSharedContentEntity(String entityName, File contentDir, Session session) throws ProducerException, ProducerRequestException;

	SharedContentEntity getSharedContentEntity(String sharedContentName, Session session) throws ProducerException, ProducerRequestException;

	SharedContentEntity getSharedContentEntity(EntityLink sharedContentRef, Session session) throws ProducerException, ProducerRequestException;

	SharedContentEntity uploadSharedContentEntityContent(SharedContentEntity sharedContent, File contentDir, Session session) throws ProducerException, ProducerRequestException;

	void downloadSharedContentEntityContent(SharedContentEntity sharedContent, File contentDir, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes one contentPath rather than a folder, and returns the shared content entity.
	 */
	SharedContentEntity deleteSharedContentEntityContent(SharedContentEntity sharedContent, String contentPath, Session session) throws ProducerException, ProducerRequestException;

	BannerEntity createBannerEntity(String entityName, String title, Session session) throws ProducerException, ProducerRequestException;

	BannerEntity createBannerEntity(String entityName, String title, File bannerThumbnail, Session session) throws ProducerException, ProducerRequestException;

	BannerEntity createBannerEntity(String entityName, Map<String, String> properties, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes thumbnailContentPath beside the thumbnail file, which the title overload taking a File
	 * does not.
	 */
	BannerEntity createBannerEntity(String entityName, Map<String, String> properties, File bannerThumbnail, String thumbnailContentPath, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Works like setArticleProperties: no Session and no checked exception.
	 */
	BannerEntity setBannerProperties(BannerEntity banner, Map<String, String> properties);

	Map<String, String> getBannerProperties(BannerEntity banner, Map<String, String> properties);

	BannerEntity getBannerEntity(String bannerName, Session session) throws ProducerException, ProducerRequestException;

	BannerEntity getBannerEntity(EntityLink bannerRef, Session session) throws ProducerException, ProducerRequestException;

	BannerEntity updateBannerEntity(BannerEntity banner, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes no content path, unlike uploadBannerAll, which pairs the thumbnail with
	 * thumbnailContentPath.
	 */
	BannerEntity uploadBannerThumbnail(BannerEntity banner, File thumbnail, Session session) throws ProducerException, ProducerRequestException;

	BannerEntity uploadBannerAll(BannerEntity banner, Map<String, String> properties, File thumbnail, String thumbnailContentPath, Session session) throws ProducerException, ProducerRequestException;

	void downloadBannerThumbnail(BannerEntity banner, File thumbnail, Session session) throws ProducerException, ProducerRequestException;

	CollectionEntity createCollectionEntity(String entityName, String title, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes a thumbnail and a background file, the two images a collection has in this interface,
	 * without content paths.
	 */
	CollectionEntity createCollectionEntity(String entityName, String title, File collectionThumbnail, File collectionBackground, Session session) throws ProducerException, ProducerRequestException;

	CollectionEntity createCollectionEntity(String entityName, Map<String, String> properties, Session session) throws ProducerException, ProducerRequestException;

	CollectionEntity createCollectionEntity(String entityName, Map<String, String> properties, File collectionThumbnail, String thumbnailContentPath, File collectionBackground, String backgroundContentPath, Session session) throws ProducerException, ProducerRequestException;

	CollectionEntity setCollectionProperties(CollectionEntity collection, Map<String, String> properties);

	Map<String, String> getCollectionProperties(CollectionEntity collection, Map<String, String> properties);

	CollectionEntity getCollectionEntity(String collectionName, Session session) throws ProducerException, ProducerRequestException;

	CollectionEntity getCollectionEntity(EntityLink collectionRef, Session session) throws ProducerException, ProducerRequestException;

	CollectionEntity updateCollectionEntity(CollectionEntity collection, Session session) throws ProducerException, ProducerRequestException;

	CollectionEntity uploadCollectionThumbnail(CollectionEntity collection, File thumbnail, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * The background counterpart of uploadCollectionThumbnail, and likewise without a content
	 * path.
	 */
	CollectionEntity uploadCollectionBackground(CollectionEntity collection, File background, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Properties plus thumbnail and background, each with its content path.
	 */
	CollectionEntity uploadCollectionAll(CollectionEntity collection, Map<String, String> properties, File thumbnail, String thumbnailContentPath, File background, String backgroundContentPath, Session session) throws ProducerException, ProducerRequestException;

	void downloadCollectionThumbnail(CollectionEntity collection, File thumbnail, Session session) throws ProducerException, ProducerRequestException;

	void downloadCollectionBackground(CollectionEntity collection, File background, Session session) throws ProducerException, ProducerRequestException;

	EntityList getCollectionElements(CollectionEntity collection, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes entities of any Entity subtype, so a mix of articles, banners and collections can be
	 * passed; the overload below takes ready-made EntityLinks instead.
	 */
	CollectionEntity updateCollectionElements(CollectionEntity collection, Iterable<? extends Entity> entities, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes the element links themselves, such as those getCollectionElements returns inside an
	 * EntityList.
	 */
	CollectionEntity updateCollectionElements(CollectionEntity collection, List<EntityLink> contentElements, Session session) throws ProducerException, ProducerRequestException;

	CollectionEntity linkCollectionToLayout(CollectionEntity collection, LayoutEntity layout, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * The only way to a layout by name is its layoutGUID; there is no create or update method for
	 * layouts here.
	 */
	LayoutEntity getLayoutEntity(String layoutGUID, Session session) throws ProducerException, ProducerRequestException;

	LayoutEntity getLayoutEntity(EntityLink layoutRef, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Starts a listing from options; the next two methods page from a list this call returned.
	 */
	EntityList listEntities(EntityListOptions options, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes the current EntityList rather than options, so paging needs a list that a listing call
	 * has already answered.
	 */
	EntityList listNextEntites(EntityList currentList, Session session) throws ProducerException, ProducerRequestException;

	EntityList listPrevEntites(EntityList currentList, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Returns nothing: results land in responses, a ResponseCache whose keys join what was asked
	 * with the entity URL. The three booleans pick the extra reads beyond the entity itself,
	 * matching the contentElements, referringEntities and statusList parts of ResourceResponse.
	 */
	void getEntitiesAsync(EntityList entityList, boolean getContentElementLinks, boolean getReferrerLinks, boolean getStatus, ExecutorService executorService, ResponseCache responses, Session session);

	Entity getEntity(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException;

	Entity getEntity(String entityName, EntityType entityType, Session session) throws ProducerException, ProducerRequestException;

	EntityList getReferringEntities(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes the cache filled by getEntitiesAsync instead of a Session; InterruptedException and
	 * ExecutionException are the exceptions of waiting on a Future, which is what ResponseCache
	 * holds.
	 */
	Entity getEntity(ResponseCache responses, EntityLink entityRef) throws InterruptedException, ExecutionException, ProducerException, ProducerRequestException;

	EntityList getReferringEntities(ResponseCache responses, EntityLink entityRef) throws InterruptedException, ExecutionException, ProducerException, ProducerRequestException;

	/**
	 * A cache read like getEntity above; it has a use only when getEntitiesAsync ran with
	 * getContentElementLinks set.
	 */
	EntityList getContentElements(ResponseCache responses, EntityLink entityRef) throws InterruptedException, ExecutionException, ProducerException, ProducerRequestException;

	/**
	 * A cache read like getEntity above, for the status part that getEntitiesAsync fills when
	 * getStatus is set.
	 */
	StatusList getEntityStatus(ResponseCache responses, EntityLink entityRef) throws InterruptedException, ExecutionException, ProducerException, ProducerRequestException;

	StatusList getEntityStatus(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException;

	StatusList getEntityStatus(String entityName, EntityType entityType, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes only a session: no entity or list names what is previewed.
	 */
	void preview(Session session) throws ProducerException, ProducerRequestException;

	void publishEntity(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException;

	void publishEntity(String uri, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Declares ProducerException, which covers ProducerBatchSizeExceededException, the client's
	 * refusal of a job with more entities than the service takes.
	 */
	void publishEntities(List<EntityLink> entityRefList, Session session) throws ProducerException, ProducerRequestException;

	void unpublishEntity(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * The String overload takes an entity URI directly, for a caller that has no EntityLink.
	 */
	void unpublishEntity(String uri, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Like publishEntities, a list call whose ProducerException covers
	 * ProducerBatchSizeExceededException.
	 */
	void unpublishEntities(List<EntityLink> entityRefList, Session session) throws ProducerException, ProducerRequestException;

	void deleteEntity(EntityLink entityRef, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes the URI itself, like the String overloads of publishEntity and unpublishEntity.
	 */
	void deleteEntity(String uri, Session session) throws ProducerException, ProducerRequestException;

	/**
	 * Takes an entity rather than a link, and returns ResourceLinks keyed by String.
	 */
	Map<String, ResourceLink> getContentResources(Entity entity, Session session) throws ProducerException, ProducerRequestException;
}
