/*
 * Tests sign-in through ImsDao and project authorization through AuthorizationDao against the
 * server that StandIns starts, and against a local HttpServer that answers with an error that is
 * not JSON. Each test builds its own Config from StandIns, so changes to one config do not reach
 * the others. Failures are checked through the error codes and service answers that the exceptions
 * carry.
 */
package com.adobe.dps.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.dps.client.authentication.ImsDao;
import com.adobe.dps.client.authentication.User;
import com.adobe.dps.client.authentication.exception.AuthenticationException;
import com.adobe.dps.client.authorization.AuthorizationDao;
import com.adobe.dps.client.authorization.Project;
import com.adobe.dps.client.authorization.exceptions.AuthorizationException;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.utils.Config;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SignInAndPermissionsTest {

	@Test
	public void signsInDeviceWhoseTokenHoldsPlusAndAmpersand() {
		Config config = StandIns.config();
		// Precondition check: the device token must hold both + and &, which have special meaning
		// in URL-encoded data. Without them the test would prove nothing about encoding.
		assertTrue(config.getDevicetoken().contains("+") && config.getDevicetoken().contains("&"));
		User user = ImsDao.authenticate(config);
		// The value of the AccessToken is the raw token with "bearer " in front of it.
		assertEquals("bearer " + user.accessToken, ImsDao.getAccessToken(user).getValue());
		assertTrue(user.accessToken.length() > 20);
	}

	@Test
	public void listsProjectsThatThePermissionRulesAllow() {
		List<Project> projects = new AuthorizationDao(StandIns.config()).getAuthorizedProjects(StandIns.signIn());
		Set<String> names = new HashSet<String>();
		for (Project project : projects) {
			names.add(project.projectName);
		}
		// master admin covers pub-master only; publication admin; all three producer rights. Not two
		// of them alone, nor two with an unknown right.
		assertEquals(new HashSet<String>(Arrays.asList("master-project", "producer-project", "admin-project")), names);
	}

	@Test
	public void findsGuidOfAuthorizedProjectByName() {
		AuthorizationDao dao = new AuthorizationDao(StandIns.config());
		AccessToken token = StandIns.signIn();
		// Only a project that the rules fully authorize yields its guid. A partly authorized name
		// and an unknown name both return null and throw nothing.
		assertEquals("pub-producer", dao.getGuidforAuthorizedProject(token, "producer-project"));
		assertNull(dao.getGuidforAuthorizedProject(token, "partial-project"));
		assertNull(dao.getGuidforAuthorizedProject(token, "no-such-project"));
	}

	@Test
	public void missingCredentialsAreReportedBeforeAnyCall() {
		Config config = StandIns.config();
		// Without the device token, the error is missing authentication credentials. Once the
		// client secret is also removed, the code becomes missing client credentials, so the
		// client check runs first.
		config.setDevicetoken(null);
		assertSignInFails(config, ErrorCodes.CONFIGURATION_NO_AUTHENTICATION_CREDENTIALS);
		config.setClientSecret(null);
		assertSignInFails(config, ErrorCodes.CONFIGURATION_NO_CLIENT_CREDENTIALS);
	}

	@Test
	public void refusedCredentialsAndTokensCarryTheServiceAnswer() {
		Config config = StandIns.config();
		config.setClientSecret("wrong");
		try {
			ImsDao.authenticate(config);
			fail();
		} catch (AuthenticationException e) {
			// The exception keeps the service's parsed error answer, here with the code
			// "invalid_client".
			assertEquals("invalid_client", e.getResponse().getCode());
		}
		try {
			new AuthorizationDao(config).getAuthorizedProjects(new AccessToken("bearer not-issued"));
			fail();
		} catch (AuthorizationException e) {
			assertEquals("unauthorized", e.getResponse().getCode());
		}
	}

	@Test
	public void errorAnswerThatIsNotJsonIsAParseError() throws Exception {
		// Port 0 takes a free port. Every path answers 502 with a plain-text body, so both clients
		// fail while parsing the error answer.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "Bad gateway".getBytes();
			exchange.sendResponseHeaders(502, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Config config = StandIns.config();
			config.setImsEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
			// Both endpoints point at this server, so sign-in and the project list both get the
			// answer that is not JSON.
			config.setAuthorizationEndpoint(config.getImsEndpoint());
			assertSignInFails(config, ErrorCodes.AUTHENTICATION_PARSE_ERROR);
			try {
				new AuthorizationDao(config).getAuthorizedProjects(new AccessToken("bearer x"));
				fail();
			} catch (AuthorizationException e) {
				assertEquals(ErrorCodes.AUTHORIZATION_PARSE_ERROR, e.getErrorCode());
			}
		} finally {
			// Runs even when an assertion fails, which frees the port.
			server.stop(0);
		}
	}

	private static void assertSignInFails(Config config, ErrorCodes expected) {
		try {
			ImsDao.authenticate(config);
			fail();
		} catch (AuthenticationException e) {
			assertEquals(expected, e.getErrorCode());
		}
	}
}
