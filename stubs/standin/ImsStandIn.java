// Stand-in for the IMS token service, for tests and local runs: POST /ims/token/v1 with the device grant
// issues a fresh bearer token when client id/secret and device id/token match stubs.properties.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.StandInServer.*;

class ImsStandIn implements Handler {
	private static final String[][] PARAMS = { { "client_id", "apiKey" }, { "client_secret", "clientSecret" },
			{ "device_id", "deviceId" }, { "device_token", "deviceToken" } };
	private final SecureRandom random = new SecureRandom();
	private final Properties settings;
	private final Set<String> tokens;

	ImsStandIn(Properties settings, Set<String> tokens) {
		this.settings = settings;
		this.tokens = tokens;
	}

	@Override
	public Reply handle(HttpExchange ex, byte[] body) {
		if (!ex.getRequestMethod().equals("POST")) throw new Fail(405, "method_not_allowed", "Only POST is allowed");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		query(new String(body, UTF_8)).forEach(q::putIfAbsent); // a form body works too
		if (!q.containsKey("grant_type")) throw new Fail(400, "invalid_request", "Missing parameter grant_type");
		for (String[] p : PARAMS)
			if (!q.containsKey(p[0])) throw new Fail(400, "invalid_request", "Missing parameter " + p[0]);
		if (!q.get("grant_type").equals("device")) throw new Fail(400, "unsupported_grant_type", "Only the device grant is supported");
		for (String[] p : PARAMS)
			if (!q.get(p[0]).equals(settings.getProperty(p[1]))) throw new Fail(401, "invalid_client", "Wrong " + p[0]);
		byte[] b = new byte[24];
		random.nextBytes(b);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		tokens.add(token);
		return json(200, object().put("access_token", token).put("token_type", "bearer").put("expires_in", 86400000L));
	}
}
