// Stand-in for the permissions service, for tests and local runs: GET /permissions answers the
// "masters" of data.json to a caller holding a token the IMS stand-in issued.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import static standin.StandInServer.*;

class PermissionsStandIn implements Handler {
	private final StandInServer server;
	private final JsonNode masters;

	PermissionsStandIn(StandInServer server, JsonNode masters) {
		this.server = server;
		this.masters = masters;
	}

	@Override
	public Reply handle(HttpExchange ex, byte[] body) {
		if (!ex.getRequestMethod().equals("GET")) throw new Fail(405, "method_not_allowed", "Only GET is allowed");
		if (!server.authorized(ex.getRequestHeaders().getFirst("Authorization")))
			throw new Fail(401, "unauthorized", "A valid bearer token is needed");
		return json(200, object().set("masters", masters));
	}
}
