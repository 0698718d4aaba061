/*
 * Checks how Config reads a Properties object: the credential keys, apiKey winning over the older
 * clientId, values found only in Properties defaults, and how the environment name chooses the
 * IMS, authorization and producer endpoints.
 */
package com.adobe.dps.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void readsCredentialsAndEnvironmentFromProperties() {
		Properties props = new Properties();
		props.setProperty("environment", "stage01");
		props.setProperty("apiKey", "key");
		props.setProperty("clientSecret", "secret");
		props.setProperty("refreshToken", "refresh");
		props.setProperty("deviceId", "device");
		props.setProperty("deviceToken", "token");
		Config config = new Config(props);

		assertEquals("key", config.getApiKey());
		assertEquals("secret", config.getClientSecret());
		assertEquals("refresh", config.getRefreshtoken());
		assertEquals("device", config.getDeviceId());
		assertEquals("token", config.getDevicetoken());
		assertEquals(Config.SDK_CLIENT_VERSION, config.getClientVersion());
		// A stage environment selects the stg1 IMS host and puts its own name into the
		// publish.adobe.io hosts.
		assertEquals("https://ims-na1-stg1.adobelogin.com", config.getImsEndpoint());
		assertEquals("https://authorization.stage01.publish.adobe.io", config.getAuthorizationEndpoint());
		assertEquals("https://pecs.stage01.publish.adobe.io", config.getProducerEndpoint());
		// No HTTP client is set unless one is supplied.
		assertNull(config.getHttpClient());
	}

	@Test
	public void apiKeyFallsBackToClientIdAndWinsOverIt() {
		Properties props = new Properties();
		props.setProperty("clientId", "old");
		// clientId alone fills apiKey; once apiKey is set as well, apiKey is returned.
		assertEquals("old", new Config(props).getApiKey());
		props.setProperty("apiKey", "new");
		assertEquals("new", new Config(props).getApiKey());
	}

	@Test
	public void environmentInPropertiesDefaultsIsHonoured() {
		Properties defaults = new Properties();
		defaults.setProperty("environment", "stage02");
		defaults.setProperty("apiKey", "key");
		// new Properties(defaults) has an empty table of its own, so Config must read through
		// getProperty, which searches the defaults, for the environment and apiKey to be found.
		Config config = new Config("v1", new Properties(defaults));
		assertEquals("https://pecs.stage02.publish.adobe.io", config.getProducerEndpoint());
		assertEquals("key", config.getApiKey());
		assertEquals("v1", config.getClientVersion());
	}

	@Test
	public void unknownOrMissingEnvironmentIsProduction() {
		Properties props = new Properties();
		// A missing environment selects the production endpoints.
		assertEquals("https://pecs.publish.adobe.io", new Config(props).getProducerEndpoint());
		// The match is case-sensitive: Stage01 with a capital S falls back to production.
		props.setProperty("environment", "Stage01");
		assertEquals("https://ims-na1.adobelogin.com", new Config(props).getImsEndpoint());
	}
}
