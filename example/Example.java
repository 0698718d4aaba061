/*
 * Runs the client's whole flow end to end against one server URL read from a properties file. It
 * signs the device in through IMS, resolves the configured project's GUID through the permissions
 * service, and builds a producer API bound to that token and publication. It then creates an
 * article with a generated thumbnail and folio folder, and a collection holding the article.
 * Finally it publishes both in one call and prints their status. One Session object is passed to
 * every producer call.
 */
import com.adobe.dps.client.authentication.ImsDao;
import com.adobe.dps.client.authorization.AuthorizationDao;
import com.adobe.dps.client.producer.api.ProducerApi;
import com.adobe.dps.client.producer.api.ProducerApiImpl;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.producer.utils.EntityUtils;
import com.adobe.dps.client.producer.utils.Session;
import com.adobe.dps.client.utils.Config;
import com.adobe.dps.producer.entity.dto.ArticleEntity;
import com.adobe.dps.producer.entity.dto.CollectionEntity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Uses the library as a caller does, against the stand-in server of stubs/: signs a device in,
 * finds the project, creates an article with a thumbnail and a folio, a collection holding it,
 * publishes both and prints their status.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		// The settings must hold the server URL and the project name; a missing file fails here
		// before any network call.
		try (Reader reader = new FileReader("example/example.properties")) {
			settings.load(reader);
		}
		Config config = new Config(settings);
		// All three endpoints (IMS, permissions and producer) point at the same URL from the
		// settings, so one server must answer every call.
		config.setImsEndpoint(settings.getProperty("standin.url"));
		config.setAuthorizationEndpoint(settings.getProperty("standin.url"));
		config.setProducerEndpoint(settings.getProperty("standin.url"));

		AccessToken token = ImsDao.getAccessToken(ImsDao.authenticate(config));
		System.out.println("Signed in, token: " + token.getValue());
		AuthorizationDao authorization = new AuthorizationDao(config);
		System.out.println("Authorized projects: " + authorization.getAuthorizedProjects(token));
		// The project is looked up by its name among the authorized projects, and the GUID it
		// answers is the publication id for the producer calls.
		String publicationId = authorization.getGuidforAuthorizedProject(token, settings.getProperty("project"));
		System.out.println("GUID of " + settings.getProperty("project") + ": " + publicationId);

		ProducerApi producer = new ProducerApiImpl(config, settings, token, publicationId);
		Session session = new Session();
		// A base-36 form of the current time keeps entity names unique between runs; for example,
		// 1000 ms gives "rs" (27·36 + 28).
		String suffix = Long.toString(System.currentTimeMillis(), 36);
		File dir = Files.createTempDirectory("example").toFile();
		File thumbnail = new File(dir, "thumbnail.png");
		// A new 4×3 RGB image is all black, which is enough to give the upload a real PNG.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", thumbnail);
		ArticleEntity article = producer.createArticleEntity("article-" + suffix, "Hello from the example", thumbnail, folio(dir), session);
		System.out.println("Created article " + EntityUtils.getEntityUrl(article) + ", thumbnail " + article.getLinks().getThumbnail().getHref()
				+ ", folio " + article.getLinks().getArticleFolio().getHref() + ", content " + producer.getContentResources(article, session).keySet());

		CollectionEntity collection = producer.createCollectionEntity("collection-" + suffix, "Example collection", session);
		// The answered collection replaces the old one, so later calls use what the service
		// returned after the elements changed.
		collection = producer.updateCollectionElements(collection, Arrays.asList(article), session);
		System.out.println("Created collection " + EntityUtils.getEntityUrl(collection) + " holding " + producer.getCollectionElements(collection, session));

		producer.publishEntities(Arrays.asList(EntityUtils.getEntityLinkFromEntity(article), EntityUtils.getEntityLinkFromEntity(collection)), session);
		System.out.println("Status of the article: " + producer.getEntityStatus(EntityUtils.getEntityLinkFromEntity(article), session));
		System.out.println("Status of the collection: " + producer.getEntityStatus(EntityUtils.getEntityLinkFromEntity(collection), session));
	}

	/**
	 * A folio folder with one page, listed with its md5 in manifest.xml.
	 */
	private static File folio(File dir) throws Exception {
		File folio = new File(dir, "folio");
		folio.mkdirs();
		// The manifest's md5 attribute is the Base64 of the raw 16-byte digest of the page bytes,
		// not a hex string.
		byte[] page = "<html><body>Hello</body></html>".getBytes("UTF-8");
		Files.write(new File(folio, "index.html").toPath(), page);
		String manifest = "<manifest><resources><resource href=\"index.html\" md5=\"" + Base64.encodeBase64String(DigestUtils.md5(page))
				+ "\"/></resources></manifest>";
		Files.write(new File(folio, "manifest.xml").toPath(), manifest.getBytes("UTF-8"));
		return folio;
	}
}
