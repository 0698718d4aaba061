/*
 * Holds the endpoints and credentials a client needs, plus an optional HTTP client. The
 * constructors chain from a Properties object down to the nine-argument one: the environment
 * property picks an Environment, whose three endpoints fill the endpoint fields, and the
 * credential properties fill the rest. Every field except the HTTP client can be replaced later
 * through setters. The HTTP client is set only by withHttpClient and stays null until that is
 * called.
 */
package com.adobe.dps.client.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.impl.client.CloseableHttpClient;

public class Config {

	public final static String SDK_CLIENT_VERSION = "DPSSDK-0.14.1";

	/**
	 * Property keys read by the Properties-based constructor; when apiKey is absent, the clientId
	 * key is read instead.
	 */
	public static final String PROP_API_KEY = "apiKey";
	public static final String PROP_CLIENT_SECRET = "clientSecret";
	public static final String PROP_REFRESH_TOKEN = "refreshToken";
	public static final String PROP_DEVICE_ID = "deviceId";
	public static final String PROP_DEVICE_TOKEN = "deviceToken";

	private String imsEndpoint ;
	private String authorizationEndpoint ;
	private String producerEndpoint ;
	private String clientVersion;
	
	private String apiKey;
	private String clientSecret;
	private String refreshtoken;
	private String devicetoken;
	private String deviceId;
	
	private CloseableHttpClient httpClient;
	
	/**
	 * Named sets of identity, authorization and producer endpoints; fromValue maps a name to one
	 * of them.
	 */
	public enum Environment {
		jupiter01("https://ims-na1-stg1.adobelogin.com", "https://authorization-jupiter01.lab.publish.adobe.io", "https://pecs-jupiter01.lab.digitalpublishing.adobe.io"), 
		jupiter02("https://ims-na1-stg1.adobelogin.com", "https://amas-jupiter02.lab.digitalpublishing.adobe.io", "https://pecs-jupiter02.lab.digitalpublishing.adobe.io"),
		stage01("https://ims-na1-stg1.adobelogin.com", "https://authorization.stage01.publish.adobe.io", "https://pecs.stage01.publish.adobe.io"),
		stage02("https://ims-na1-stg1.adobelogin.com", "https://authorization.stage02.publish.adobe.io", "https://pecs.stage02.publish.adobe.io"),
		production("https://ims-na1.adobelogin.com", "https://authorization.publish.adobe.io", "https://pecs.publish.adobe.io");

		/**
		 * Filled in the static block below from each constant's toString, which for these
		 * constants is its declared name, so lookups are case sensitive.
		 */
		private static Map<String, Environment> constants = new HashMap<String, Environment>();

		String imsEndpoint;
		String producerEndpoint;
		String authorizationEndpoint;

		static {
			for (Environment c : values()) {
				constants.put(c.toString(), c);
			}
		}

		/**
		 * Returned by fromValue for a null or unknown name, so a mistyped environment property
		 * selects production without any error.
		 */
		static Environment DEFAULT = production;

		/**
		 * Takes the identity, authorization and producer endpoints in that order, which differs
		 * from the order the nine-argument Config constructor expects.
		 */
		private Environment(String imsEndpoint, String authorizationEndpoint, String producerEndpoint) {
			this.imsEndpoint = imsEndpoint;
			this.authorizationEndpoint = authorizationEndpoint;
			this.producerEndpoint = producerEndpoint;
		}

		public static Environment fromValue(Object value) {
			if (value == null) {
				return DEFAULT;
			} else {
				// Map lookup uses equals, so a value that is not a String never matches a key and
				// yields the default.
				Environment env = constants.get(value);
				return env != null ? env : DEFAULT;
			}
		}
	}

	public Config(Properties accessProperties) {
		this(SDK_CLIENT_VERSION, accessProperties);	}

	public Config(String clientVersion, Properties accessProperties) {
		// getProperty also reads the defaults of the Properties object, as the other keys do.
		this(Environment.fromValue(accessProperties.getProperty("environment")), clientVersion, accessProperties);
	}

	public Config(Environment environment, String clientVersion, Properties accessProperties) {
		// Reads apiKey and falls back to clientId; the other credentials are null when their keys
		// are missing.
		this(environment, clientVersion, 
				accessProperties.getProperty(PROP_API_KEY , accessProperties.getProperty("clientId")), 
				accessProperties.getProperty(PROP_CLIENT_SECRET),
				accessProperties.getProperty(PROP_REFRESH_TOKEN),
				accessProperties.getProperty(PROP_DEVICE_ID),
				accessProperties.getProperty(PROP_DEVICE_TOKEN));
	}

	public Config(Environment environment, String clientVersion, String apiKey, String clientSecret, String refreshtoken, String deviceId,
			String deviceToken) {
		// Reorders the enum's endpoints into producer, identity, authorization to match the
		// nine-argument constructor below.
		this(environment.producerEndpoint, environment.imsEndpoint, environment.authorizationEndpoint, clientVersion, apiKey, clientSecret,
				refreshtoken, deviceId, deviceToken);
	}

	public Config(String producerEndpoint, String imsEndpoint, String authorizationEndpoint, String clientVersion,
			String apiKey, String clientSecret, String refreshtoken, String deviceId, String deviceToken) {
		// Stores the values as given, with no null checks, and leaves httpClient unset.
		this.imsEndpoint = imsEndpoint;
		this.authorizationEndpoint = authorizationEndpoint;
		this.producerEndpoint = producerEndpoint;
		this.apiKey = apiKey;
		this.clientVersion = clientVersion;
		this.clientSecret = clientSecret;
		this.refreshtoken = refreshtoken;
		this.devicetoken = deviceToken;
		this.deviceId = deviceId;
	}

	public String getProducerEndpoint() {
		return producerEndpoint;
	}
	
	public void setProducerEndpoint(String producerEndpoint) {
		this.producerEndpoint = producerEndpoint;
	}

	public String getImsEndpoint() {
		return imsEndpoint;
	}
	
	public void setImsEndpoint(String imsEndpoint) {
		this.imsEndpoint = imsEndpoint;
	}
	
	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	public void setAuthorizationEndpoint(String authorizationEndpoint) {
		this.authorizationEndpoint = authorizationEndpoint;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	
	/**
	 * @Deprecated Use getApiKey().
	 */
	@Deprecated
	public String getClientId() {
		// Returns the same value as getApiKey.
		return getApiKey();
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	
	public String getRefreshtoken() {
		return refreshtoken;
	}
	
	public void setRefreshtoken(String refreshtoken) {
		this.refreshtoken = refreshtoken;
	}
	
	public String getDevicetoken() {
		return devicetoken;
	}
	
	public void setDevicetoken(String devicetoken) {
		this.devicetoken = devicetoken;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}
	
	public Config withHttpClient(CloseableHttpClient httpClient) {
		// Returns this so the call can be chained after a constructor; the same Config object is
		// changed, not a copy.
		this.httpClient = httpClient;
		return this;
	}
}
