// Stand-in for the producer service, for tests and local runs: keeps the entities of the publications of
// data.json in memory with their versions, content (uploads held per upload id until commit), collection
// elements and publish/preview status; answers listing, referrers and jobs.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.StandInServer.*;

class ProducerStandIn implements Handler {
	private static final Pattern ENTITY = Pattern.compile(
			"^/publication/([^/;]+)/(article|banner|collection|sharedContent|layout)/([^/;]+)(?:;version=([^/]*))?(/.*)?$");
	private static final Pattern LIST = Pattern.compile("^/publication/([^/;]+)/entity/?$");
	private static final Pattern CONTENTS = Pattern.compile("^/contents(?:;contentVersion=([^/]*))?(?:/(.*))?$");

	record Res(String type, byte[] data) {
	}

	static class Ent {
		final String pub, type, name;
		int version;
		final Map<Integer, ObjectNode> snapshots = new HashMap<>();
		final List<Map<String, Res>> contents = new ArrayList<>(List.of(new LinkedHashMap<>()));
		final Map<String, Map<String, Res>> held = new HashMap<>(); // upload id -> path -> bytes, null = delete
		final Map<String, ObjectNode> status = new LinkedHashMap<>();
		ArrayNode elements = JSON.createArrayNode();

		Ent(String pub, String type, String name) {
			this.pub = pub;
			this.type = type;
			this.name = name;
		}

		String url() {
			return "/publication/" + pub + "/" + type + "/" + name;
		}

		Map<String, Res> latest() {
			return contents.get(contents.size() - 1);
		}
	}

	private final StandInServer server;
	private final Map<String, Map<String, Ent>> pubs = new HashMap<>(); // publication -> "type/name" -> entity, in creation order

	ProducerStandIn(StandInServer server, JsonNode data) {
		this.server = server;
		for (JsonNode m : data.path("masters"))
			for (JsonNode p : m.path("publications")) pubs.put(p.path("id").asText(), new LinkedHashMap<>());
		for (JsonNode l : data.path("layouts")) {
			Ent e = new Ent(l.path("publicationId").asText(), "layout", l.path("entityName").asText());
			entities(e.pub).put("layout/" + e.name, e);
			store(e, (ObjectNode) l);
		}
	}

	@Override
	public Reply handle(HttpExchange ex, byte[] body) throws Exception {
		String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		Matcher m = ENTITY.matcher(path), list = LIST.matcher(path);
		boolean entity = m.matches();
		if (!entity && !list.matches() && !path.equals("/job")) throw new Fail(404, "not_found", "No such resource: " + path);
		boolean contentGet = entity && method.equals("GET") && m.group(5) != null && m.group(5).startsWith("/contents");
		if (!server.authorized(ex.getRequestHeaders().getFirst("Authorization")) && !(contentGet && server.authorized(q.get("authorization"))))
			throw new Fail(401, "unauthorized", "A valid bearer token is needed");
		synchronized (this) {
			if (entity) return entity(method, m, q, body, ex.getRequestHeaders());
			if (!method.equals(list.matches() ? "GET" : "POST")) throw new Fail(405, "method_not_allowed", method + " is not allowed here");
			return list.matches() ? list(list.group(1), q) : job(body);
		}
	}

	private Map<String, Ent> entities(String pub) {
		Map<String, Ent> ents = pubs.get(pub);
		if (ents == null) throw new Fail(404, "not_found", "Unknown publication " + pub);
		return ents;
	}

	private Reply entity(String method, Matcher m, Map<String, String> q, byte[] body, Headers h) throws Exception {
		Map<String, Ent> ents = entities(m.group(1));
		String type = m.group(2), name = m.group(3), v = m.group(4), rest = m.group(5);
		if (v != null && v.isEmpty()) v = null;
		if (rest != null && rest.equals("/")) rest = null;
		Ent e = ents.get(type + "/" + name);
		if (rest == null && method.equals("PUT") && v == null) {
			if (e != null) throw new Fail(409, "conflict", "Entity exists already: " + e.url());
			e = new Ent(m.group(1), type, name);
			store(e, parse(body, ObjectNode.class));
			ents.put(type + "/" + name, e);
			return entityReply(201, e, e.snapshots.get(e.version));
		}
		if (e == null) throw new Fail(404, "not_found", "Unknown entity " + m.group(0));
		if (rest == null && method.equals("GET") && v != null) {
			ObjectNode s = v.matches("\\d{1,9}") ? e.snapshots.get(Integer.parseInt(v)) : null;
			if (s == null) throw new Fail(404, "not_found", "Unknown version " + v + " of " + e.url());
			return entityReply(200, e, s);
		}
		if (v != null && !v.equals(String.valueOf(e.version)))
			throw new Fail(409, "version_conflict", "Version " + v + " is not the current version " + e.version + " of " + e.url());
		Matcher c;
		if (rest == null) {
			switch (method) {
				case "GET":
					return entityReply(200, e, e.snapshots.get(e.version));
				case "PUT":
					store(e, parse(body, ObjectNode.class));
					return entityReply(200, e, e.snapshots.get(e.version));
				case "DELETE":
					ents.remove(type + "/" + name);
					return reply(204, null, null);
			}
		} else if ((c = CONTENTS.matcher(rest)).matches()) {
			return content(method, e, c.group(1), c.group(2) == null || c.group(2).isEmpty() ? null : c.group(2), body, h);
		} else if (rest.equals("/contentElements") && type.equals("collection")) {
			if (method.equals("GET")) return json(200, e.elements);
			if (method.equals("PUT")) {
				ArrayNode a = parse(body, ArrayNode.class);
				for (JsonNode el : a) {
					Matcher r = el.isObject() ? ENTITY.matcher(strip(el.path("href").asText())) : null;
					if (r == null || !r.matches()) throw new Fail(400, "bad_request", "Not an entity link: " + el);
					if (!el.hasNonNull("type")) ((ObjectNode) el).put("type", r.group(2));
					if (!el.hasNonNull("name")) ((ObjectNode) el).put("name", decodePath(r.group(3)));
				}
				e.elements = a;
				store(e, e.snapshots.get(e.version));
				return entityReply(200, e, e.snapshots.get(e.version));
			}
		} else if (rest.equals("/referrers") && method.equals("GET")) {
			String t = q.get("entityType"), me = e.url();
			ArrayNode a = JSON.createArrayNode();
			for (Ent o : ents.values())
				if (t == null || o.type.equals(t))
					for (JsonNode el : o.elements)
						if (strip(el.path("href").asText()).replaceAll(";version=[^/]*", "").equals(me)) {
							link(a, o);
							break;
						}
			return json(200, a);
		} else if (rest.equals("/status") && method.equals("GET")) {
			return json(200, JSON.createArrayNode().addAll(e.status.values()));
		} else {
			throw new Fail(404, "not_found", "No such resource: " + m.group(0));
		}
		throw new Fail(405, "method_not_allowed", method + " is not allowed on " + m.group(0));
	}

	private Reply content(String method, Ent e, String cv, String path, byte[] body, Headers h) throws Exception {
		String uploadId = h.containsKey("x-dps-upload-id") ? h.getFirst("x-dps-upload-id") : "";
		if (method.equals("GET")) {
			Map<String, Res> content = cv == null ? e.latest()
					: cv.matches("\\d{1,9}") && Integer.parseInt(cv) < e.contents.size() ? e.contents.get(Integer.parseInt(cv)) : null;
			if (content == null) throw new Fail(404, "not_found", "Unknown content version " + cv + " of " + e.url());
			if (path == null) {
				ArrayNode a = JSON.createArrayNode();
				for (Map.Entry<String, Res> r : content.entrySet())
					a.addObject().put("href", r.getKey()).put("type", r.getValue().type).put("length", r.getValue().data.length)
							.put("md5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(r.getValue().data)));
				return json(200, a);
			}
			Res r = content.get(path);
			if (r == null) throw new Fail(404, "not_found", "No content " + path + " in " + e.url());
			return reply(200, r.type, r.data);
		}
		if (method.equals("PUT") && path == null) { // commit
			Map<String, Res> next = new LinkedHashMap<>(e.latest()), held = e.held.remove(uploadId);
			if (held != null) held.forEach((p, r) -> {
				if (r == null) next.remove(p);
				else next.put(p, r);
			});
			e.contents.add(next);
			store(e, e.snapshots.get(e.version));
			return entityReply(200, e, e.snapshots.get(e.version));
		}
		if (method.equals("PUT")) {
			String type = h.containsKey("Content-Type") ? h.getFirst("Content-Type") : "application/octet-stream";
			e.held.computeIfAbsent(uploadId, k -> new LinkedHashMap<>()).put(path, new Res(type, body));
			return json(201, object().put("href", "contents/" + path).put("type", type));
		}
		if (method.equals("DELETE") && path != null) {
			Map<String, Res> held = e.held.computeIfAbsent(uploadId, k -> new LinkedHashMap<>());
			if (!e.latest().containsKey(path) && held.get(path) == null) throw new Fail(404, "not_found", "No content " + path + " in " + e.url());
			held.put(path, null);
			return reply(204, null, null);
		}
		throw new Fail(405, "method_not_allowed", method + " is not allowed on content");
	}

	private Reply list(String pub, Map<String, String> q) {
		Map<String, Ent> ents = entities(pub);
		String t = q.get("entityType");
		int size = number(q, "pageSize", 25), page = number(q, "page", 0);
		if (size < 1) throw new Fail(400, "bad_request", "pageSize must be at least 1");
		List<Ent> all = ents.values().stream().filter(e -> t == null || e.type.equals(t)).toList();
		ArrayNode a = JSON.createArrayNode();
		long from = (long) page * size;
		for (long i = from; i < Math.min(all.size(), from + size); i++) link(a, all.get((int) i));
		String base = "</publication/" + pub + "/entity?pageSize=" + size + "&page=", tail = t == null ? ">" : "&entityType=" + URLEncoder.encode(t, UTF_8) + ">";
		List<String> links = new ArrayList<>();
		if (from + size < all.size()) links.add(base + (page + 1) + tail + "; rel=\"next\"");
		if (page > 0) links.add(base + (page - 1) + tail + "; rel=\"prev\"");
		Reply r = json(200, a);
		return links.isEmpty() ? r : r.header("Link", String.join(", ", links));
	}

	private Reply job(byte[] body) {
		JsonNode j = parse(body, ObjectNode.class);
		String wt = j.path("workflowType").asText(), pub = j.path("publicationId").asText();
		if (!Set.of("publish", "unpublish", "preview").contains(wt)) throw new Fail(400, "bad_request", "Unknown workflowType " + wt);
		Map<String, Ent> ents = entities(pub);
		List<Ent> targets = new ArrayList<>();
		for (JsonNode u : j.path("entities")) {
			String url = strip(u.isObject() ? u.path("href").asText() : u.asText());
			Matcher m = ENTITY.matcher(url);
			if (!m.matches() || m.group(5) != null) throw new Fail(400, "bad_request", "Not an entity URL: " + url);
			if (!m.group(1).equals(pub)) throw new Fail(400, "bad_request", url + " is not in publication " + pub);
			Ent e = ents.get(m.group(2) + "/" + m.group(3));
			if (e == null) throw new Fail(404, "not_found", "Unknown entity " + url);
			if (m.group(4) != null && !m.group(4).isEmpty() && !m.group(4).equals(String.valueOf(e.version)))
				throw new Fail(409, "version_conflict", "Version " + m.group(4) + " is not the current version " + e.version + " of " + e.url());
			if (wt.equals("unpublish") && !e.status.containsKey("publish")) throw new Fail(400, "bad_request", e.url() + " was never published");
			targets.add(e);
		}
		if (wt.equals("preview")) targets = new ArrayList<>(ents.values());
		String service = wt.equals("preview") ? "preview" : "publish", status = wt.equals("publish") ? "published" : wt.equals("unpublish") ? "unpublished" : "previewed";
		ArrayNode done = JSON.createArrayNode();
		for (Ent e : targets) {
			e.status.put(service, object().put("service", service).put("status", status).put("version", String.valueOf(e.version)));
			done.add(e.url() + ";version=" + e.version);
		}
		ObjectNode r = object().put("workflowType", wt);
		r.set("entities", done);
		return json(200, r);
	}

	/** Makes a new version of e from the client's properties in body; the server owns name, type, publication, version and contentUrl. */
	private static void store(Ent e, ObjectNode body) {
		ObjectNode n = object(), links = object();
		body.properties().forEach(p -> {
			if (!p.getValue().isNull()) n.set(p.getKey(), p.getValue().deepCopy());
		});
		if (body.get("links") instanceof ObjectNode l) l.properties().forEach(p -> {
			if (!p.getValue().isNull()) links.set(p.getKey(), p.getValue().deepCopy());
		});
		e.version++;
		n.put("entityName", decodePath(e.name)).put("entityType", e.type).put("publicationId", e.pub).put("version", String.valueOf(e.version));
		links.set("contentUrl", object().put("href", e.url() + "/contents;contentVersion=" + (e.contents.size() - 1)));
		n.set("links", links);
		e.snapshots.put(e.version, n);
	}

	private static Reply entityReply(int status, Ent e, ObjectNode n) {
		return json(status, n).header("Location", e.url() + ";version=" + n.path("version").asText());
	}

	private static void link(ArrayNode a, Ent e) {
		a.addObject().put("href", e.url() + ";version=" + e.version).put("type", e.type).put("name", decodePath(e.name));
	}

	private static <T extends JsonNode> T parse(byte[] body, Class<T> kind) {
		JsonNode n;
		try {
			n = JSON.readTree(body);
		} catch (Exception ex) {
			throw new Fail(400, "bad_request", "Bad JSON: " + ex.getMessage());
		}
		if (!kind.isInstance(n)) throw new Fail(400, "bad_request", "Expected a JSON " + (kind == ObjectNode.class ? "object" : "array"));
		return kind.cast(n);
	}

	/** The path of an href that may be absolute (scheme and host removed). */
	private static String strip(String href) {
		return href.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "");
	}

	private static String decodePath(String s) {
		return decode(s.replace("+", "%2B"));
	}

	private static int number(Map<String, String> q, String name, int fallback) {
		String s = q.get(name);
		if (s == null || s.isEmpty()) return fallback;
		if (!s.matches("\\d{1,9}")) throw new Fail(400, "bad_request", name + " must be a number");
		return Integer.parseInt(s);
	}
}
