/*
 * Round-trips content through ProducerApi against the server that StandIns starts: images and
 * folios for articles, images for banners and collections, and folders for shared content. Each
 * test creates files in a TemporaryFolder, uploads them, downloads them again and compares the
 * bytes. The api is bound to publication pub-producer, and entity names come from
 * ProducerEntityJobsTest.name. Some tests check what is refused or skipped: an unchanged or
 * non-image upload keeps the version, and a resource path leading out of the target folder is
 * refused.
 */
package com.adobe.dps.client.producer.api;

import static com.adobe.dps.client.producer.api.ProducerEntityJobsTest.link;
import static com.adobe.dps.client.producer.api.ProducerEntityJobsTest.name;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.dps.client.StandIns;
import com.adobe.dps.client.factory.DaoFactory;
import com.adobe.dps.client.producer.exceptions.ProducerClientException;
import com.adobe.dps.client.producer.utils.EntityUtils;
import com.adobe.dps.client.producer.utils.Session;
import com.adobe.dps.producer.entity.dto.ArticleEntity;
import com.adobe.dps.producer.entity.dto.BannerEntity;
import com.adobe.dps.producer.entity.dto.CollectionEntity;
import com.adobe.dps.producer.entity.dto.SharedContentEntity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProducerContentJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so api and session, with its upload id, are never
	 * shared between tests.
	 */
	private final ProducerApi api = ProducerEntityJobsTest.producer("pub-producer");
	private final Session session = new Session();

	@Test
	public void articleThumbnailAndFolioComeBackByteForByte() throws Exception {
		File folio = folio();
		File thumbnail = png(folio.getName() + "-thumb.png", 0xff0000); // its name starts as the folio's
		ArticleEntity article = api.createArticleEntity(name("article"), "A", thumbnail, folio, session);
		// With no path given, the href is the bare file name under contents/, even though that
		// name begins with the folio folder's name.
		assertEquals("contents/" + thumbnail.getName(), article.getLinks().getThumbnail().getHref().toString());

		File thumbnailCopy = new File(tmp.getRoot(), "copy.png");
		api.downloadArticleThumbnail(article, thumbnailCopy, session);
		assertSameBytes(thumbnail, thumbnailCopy);
		// Opens the URL with a plain java.net.URL, outside the client, and checks that it serves
		// the same bytes.
		try (InputStream in = new URL(api.getArticleThumbnailURL(article, session)).openStream()) {
			assertArrayEquals(Files.readAllBytes(thumbnail.toPath()), in.readAllBytes());
		}
		File folioCopy = tmp.newFolder();
		List<String> links = new ArrayList<String>();
		// links gathers the names of resources that link to shared content; a plain folio has
		// none.
		api.downloadArticleContent(article, folioCopy, links, session);
		// The manifest writes this name as "a%20b.png", so the download has to turn it back into
		// "a b.png".
		assertSameBytes(new File(folio, "img/a b.png"), new File(folioCopy, "img/a b.png"));
		assertSameBytes(new File(folio, "manifest.xml"), new File(folioCopy, "manifest.xml"));
		// folder.list gives top-level names only, so this compares the first level of both
		// folders.
		assertEquals(new HashSet<String>(Arrays.asList(folio.list())), new HashSet<String>(Arrays.asList(folioCopy.list())));
		assertEquals(Collections.emptyList(), links);

		// unchanged: nothing is sent and nothing committed
		assertEquals(article.getVersion(), api.uploadArticleThumbnail(article, thumbnail, thumbnail.getName(), session).getVersion());
	}

	@Test
	public void uploadsSocialSharingImageAndAllWithProperties() throws Exception {
		ArticleEntity article = api.createArticleEntity(name("article"), "A", session);
		File social = png("social.png", 0x00ff00);
		// Each upload returns the updated entity, which has to replace the old reference to keep
		// its version and links current.
		article = api.uploadArticleSocialSharingImage(article, social, "images/social", session);
		File socialCopy = new File(tmp.getRoot(), "social-copy.png");
		api.downloadArticleSocialSharingImage(article, socialCopy, session);
		assertSameBytes(social, socialCopy);

		File thumbnail = png("thumb.png", 0x0000ff);
		// One call sets the properties, the thumbnail, the folio under "f" and the social image,
		// so the folio's manifest sits at contents/f/manifest.xml.
		article = api.uploadArticleAll(article, Collections.singletonMap("title", "All"), thumbnail, "images/thumbnail", folio(), "f", social,
				"images/social", session);
		// Reads the entity again from the service, so the asserts check stored state, not the
		// object the upload returned.
		article = api.getArticleEntity(article.getEntityName(), session);
		assertEquals("All", article.getTitle());
		assertEquals("contents/f/manifest.xml", article.getLinks().getArticleFolio().getHref().toString());
		File thumbnailCopy = new File(tmp.getRoot(), "thumb-copy.png");
		api.downloadArticleThumbnail(article, thumbnailCopy, session);
		assertSameBytes(thumbnail, thumbnailCopy);
	}

	@Test
	public void fileThatIsNotAnImageIsDropped() throws Exception {
		ArticleEntity article = api.createArticleEntity(name("article"), "A", session);
		File text = tmp.newFile("thumb.png");
		// The file has a .png name but holds text, so dropping it depends on the bytes, not the
		// extension.
		Files.write(text.toPath(), "not an image".getBytes());
		ArticleEntity after = api.uploadArticleThumbnail(article, text, "images/thumbnail", session);
		// Dropped without an exception: the version stays the same, there is no thumbnail link and
		// no resource is committed.
		assertEquals(article.getVersion(), after.getVersion());
		assertNull(after.getLinks().getThumbnail());
		assertTrue(api.getContentResources(after, session).isEmpty());
	}

	@Test
	public void sharedContentFolderUploadsOnlyChangesAndComesBack() throws Exception {
		File dir = tmp.newFolder("shared");
		write(new File(dir, "a.txt"), "one");
		// A nested file with a space in its name tests subfolders and encoding together; its
		// resource key is sub/b%20b.txt.
		write(new File(dir, "sub/b b.txt"), "two");
		SharedContentEntity shared = api.createSharedContentEntity(name("shared"), dir, session);
		assertEquals(shared.getVersion(), api.getSharedContentEntity(shared.getEntityName(), session).getVersion());
		assertEquals(shared.getVersion(), api.getSharedContentEntity(link(shared), session).getVersion());
		assertEquals(new HashSet<String>(Arrays.asList("a.txt", "sub/b%20b.txt")), api.getContentResources(shared, session).keySet());

		// Uploading the same folder again commits nothing, so the version does not change.
		assertEquals(shared.getVersion(), api.uploadSharedContentEntityContent(shared, dir, session).getVersion());
		// This check depends on /proc/self/fd, as found on Linux.
		assertEquals(Collections.emptyList(), openFilesUnder(dir)); // hashing the files let go of them
		write(new File(dir, "a.txt"), "changed");
		shared = api.uploadSharedContentEntityContent(shared, dir, session);
		assertEquals("3", shared.getVersion());

		File copy = tmp.newFolder();
		api.downloadSharedContentEntityContent(shared, copy, session);
		assertSameBytes(new File(dir, "a.txt"), new File(copy, "a.txt"));
		assertSameBytes(new File(dir, "sub/b b.txt"), new File(copy, "sub/b b.txt"));

		// Returns the new entity. The resource that remains keeps its encoded key.
		shared = api.deleteSharedContentEntityContent(shared, "a.txt", session);
		assertEquals(Collections.singleton("sub/b%20b.txt"), api.getContentResources(shared, session).keySet());
	}

	@Test
	public void articleLinksToSharedContentBySymbolicLink() throws Exception {
		File dir = tmp.newFolder("shared");
		write(new File(dir, "a.txt"), "one");
		SharedContentEntity shared = api.createSharedContentEntity(name("shared"), dir, session);
		ArticleEntity article = api.createArticleEntity(name("article"), "A", session); // no folio
		// A plain resource that is not a link, used below to show that getSharedContentEntityLink
		// returns null for it.
		article = api.uploadArticleThumbnail(article, png("t.png", 1), "thumb.png", session);
		article = api.linkArticleToSharedContent(article, shared, "shared.link", session);

		// The link holds the shared entity's URL without a version.
		assertEquals(EntityUtils.getEntityUrlFromEntityWithoutVersion(shared),
				api.getSharedContentEntityLink(article, "shared.link", session).getHref().toString());
		assertNull(api.getSharedContentEntityLink(article, "thumb.png", session)); // not a link
		List<String> links = new ArrayList<String>();
		api.downloadArticleContent(article, tmp.newFolder(), links, session);
		assertEquals(Arrays.asList("shared.link"), links);
	}

	@Test
	public void bannerAndCollectionImagesComeBack() throws Exception {
		File red = png("red.png", 0xff0000);
		File blue = png("blue.png", 0x0000ff);
		File copy = new File(tmp.getRoot(), "copy.png");
		BannerEntity banner = api.createBannerEntity(name("banner"), "B", red, session);
		api.downloadBannerThumbnail(banner, copy, session);
		assertSameBytes(red, copy);
		banner = api.uploadBannerThumbnail(banner, blue, session);
		api.downloadBannerThumbnail(banner, copy, session);
		assertSameBytes(blue, copy);

		// At creation the thumbnail is red and the background blue. The uploads below swap them,
		// so a stale link would return the wrong image.
		CollectionEntity collection = api.createCollectionEntity(name("collection"), "C", red, blue, session);
		api.downloadCollectionThumbnail(collection, copy, session);
		assertSameBytes(red, copy);
		api.downloadCollectionBackground(collection, copy, session);
		assertSameBytes(blue, copy);
		collection = api.uploadCollectionThumbnail(collection, blue, session);
		collection = api.uploadCollectionBackground(collection, red, session);
		api.downloadCollectionThumbnail(collection, copy, session);
		assertSameBytes(blue, copy);
		api.downloadCollectionBackground(collection, copy, session);
		assertSameBytes(red, copy);
	}

	@Test
	public void resourcePathLeadingOutsideTheDownloadFolderIsRefused() throws Exception {
		SharedContentEntity shared = api.createSharedContentEntity(name("shared"), tmp.newFolder("empty"), session);
		// A new upload id ties the raw upload below to the commit that follows it.
		session.generateNewUploadId();
		// Goes around ProducerApi and uploads through the content accessor with the resource name
		// "..%2Fescaped.txt", where %2F is an encoded slash, making a path that leads one folder
		// up.
		DaoFactory.getContentAccess(StandIns.config(), StandIns.httpProps()).uploadContent(ProducerEntityJobsTest.TOKEN,
				EntityUtils.getContentUrl(shared), session, new ByteArrayInputStream("x".getBytes()), "..%2Fescaped.txt", null, 1);
		shared = (SharedContentEntity) DaoFactory.getEntityAccess(StandIns.config(), StandIns.httpProps())
				.commitContent(ProducerEntityJobsTest.TOKEN, EntityUtils.getEntityUrl(shared), session);
		File target = new File(tmp.getRoot(), "inside");
		try {
			api.downloadSharedContentEntityContent(shared, target, session);
			fail();
		} catch (ProducerClientException e) {
			assertTrue(e.getMessage().contains("outside"));
		}
		// The download must be refused before it writes anything, so no file appears beside
		// target.
		assertTrue(!new File(tmp.getRoot(), "escaped.txt").exists());
	}

	private File png(String name, int rgb) throws Exception {
		// A 3x2 image with one pixel set to rgb, so images of different colours have different
		// bytes.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, rgb);
		File file = new File(tmp.getRoot(), name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/**
	 * A folio folder: an HTML page and an image whose name holds a space, listed with their md5 in
	 * manifest.xml.
	 */
	private File folio() throws Exception {
		File folio = tmp.newFolder();
		write(new File(folio, "index.html"), "<html><img src=\"img/a b.png\"></html>");
		File image = new File(folio, "img/a b.png");
		image.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", image);
		StringBuilder manifest = new StringBuilder("<manifest><resources>");
		// Hrefs are percent-encoded, as in the manifest, so %20 is turned back into a space to
		// find the file on disk.
		for (String href : new String[] { "index.html", "img/a%20b.png" }) {
			byte[] bytes = Files.readAllBytes(folio.toPath().resolve(href.replace("%20", " ")));
			// Base64 of the raw 16-byte md5 digest, not hex, as ResourceLink expects.
			manifest.append("<resource href=\"").append(href).append("\" md5=\"").append(Base64.encodeBase64String(DigestUtils.md5(bytes))).append("\"/>");
		}
		write(new File(folio, "manifest.xml"), manifest.append("</resources></manifest>").toString());
		return folio;
	}

	/**
	 * The files under the folder that this process still holds open, as /proc/self/fd shows them.
	 */
	private static List<String> openFilesUnder(File dir) throws Exception {
		List<String> open = new ArrayList<String>();
		Path folder = dir.getCanonicalFile().toPath();
		// Each entry is a symbolic link to whatever that descriptor holds open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				Path target = Files.readSymbolicLink(fd.toPath());
				// The folder is made canonical first, so both sides of the prefix test are
				// resolved paths.
				if (target.startsWith(folder)) {
					open.add(target.toString());
				}
			} catch (IOException e) {
				// the descriptor closed while the list was read
			}
		}
		return open;
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		// Fixing UTF-8 makes the bytes, and so the hashes and comparisons, the same on any
		// platform.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static void assertSameBytes(File expected, File actual) throws Exception {
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}
}
