/*
 * Shares one StandInServer per test JVM, started in the static initializer on a free port with the
 * stubs folder. Each Config is built from stubs/stubs.properties, with all three endpoints pointed
 * at that server. signIn authenticates with such a config, and httpProps supplies the connection
 * settings that the DaoFactory accessors take.
 */
package com.adobe.dps.client;

import com.adobe.dps.client.authentication.ImsDao;
import com.adobe.dps.client.producer.utils.AccessToken;
import com.adobe.dps.client.utils.Config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

import standin.StandInServer;

/**
 * The stand-in servers of stubs/, started once for the test run on a free port, and a Config
 * pointed at them with the credentials they know.
 */
public final class StandIns {

	public static final StandInServer SERVER = StandInServer.start(0, new File("stubs"));

	public static Config config() {
		Properties credentials = new Properties();
		// A new Properties is read on every call, so a test may change its Config without
		// affecting others. If the file cannot be read, the error surfaces as
		// UncheckedIOException.
		try (Reader reader = new FileReader("stubs/stubs.properties")) {
			credentials.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Config config = new Config(credentials);
		String url = "http://127.0.0.1:" + SERVER.getPort();
		config.setImsEndpoint(url);
		config.setAuthorizationEndpoint(url);
		config.setProducerEndpoint(url);
		return config;
	}

	public static AccessToken signIn() {
		return ImsDao.getAccessToken(ImsDao.authenticate(config()));
	}

	public static Properties httpProps() {
		Properties props = new Properties();
		// Sets the same four settings for the entity kind and the content kind, for example
		// http.retries.producer.content = 1.
		for (String kind : new String[] { "entity", "content" }) {
			props.setProperty("http.timeout.producer." + kind, "10000");
			props.setProperty("http.max_connections_per_host.producer." + kind, "8");
			props.setProperty("http.max_connections.producer." + kind, "16");
			props.setProperty("http.retries.producer." + kind, "1");
		}
		return props;
	}
}
