/*
 * Replacement server, not the product's: it stands in for the courier's API server (the calls of
 * SprintDriveAPI) and for Google's directions and geocoding web services, which can't be had here.
 * It runs on a loopback port and keeps real state in memory, seeded from /server/seed.json on the
 * class path. GET /state returns that state (read-only) so a run can check what it received.
 * Beside it runs the Pusher replacement (PusherReplacement); POST /pusher/publish (channel, event,
 * data) sends an event to the sockets subscribed to the channel, as a dispatcher's backend does.
 * Start: ReplacementServer.start(0) in a test, or `java server.ReplacementServer [port]`.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's HTTP calls on a loopback port from in-memory state that it keeps changing, with
 * Google-style directions and geocoding answered from the same seed. Each request is handled in
 * full under one lock on the server, and the body is read before that lock is taken. Routing
 * depends on the path. The Google paths, /state and /pusher/publish each have their own branch,
 * and every other path goes to call, which picks the courier action from the query parameter
 * "action" (or the beta tracking-log path). Every action except login and the operating-location
 * list first needs a session identifier that a login returned. Failures, including unexpected
 * runtime errors, come back as {"result":"error"} JSON with HTTP status 200.
 */
public class ReplacementServer {
    private static final String BETA_PATH = "/beta/sscontroltower/api-service/index.php/sprints/create_tracking_log";
    /** Directions are straight lines driven at this speed (40 km/h). */
    private static final double SPEED_MPS = 40 / 3.6;
    private static final String[] ADDRESS = {"address_1", "address_2", "city", "state", "postal_code"};
    private static final String[] GEO = {"address_1", "address_2", "city", "state", "postal_code", "latitude", "longitude"};
    private static final String[] PERSON = {"full_name", "company_name", "phone_number", "email_address"};
    /** Text fields of a load-list stop; each is sent ("" when there is no value). */
    private static final String[] STOP_TEXT = {"tracking_identifier", "customer_order_number", "time_available", "delivery_time",
            "bin_location", "image_url", "rfid_tag_code", "rfid_internal_code", "address_id", "full_name", "company_name",
            "phone_number", "address_notes", "email_address", "address_1", "address_2", "city", "state", "postal_code",
            "latitude", "longitude", "package_description", "package_notes", "clinic_account_number", "client_name", "quantity",
            "antech_laboratory_name", "will_call_type", "sprint_notes", "package_tracking_log_type_id", "package_tracking_log_type_code"};
    /** Log types that set a package's status; the others (arrived, invalid directions, ...) are only recorded. */
    private static final Set<String> STATUS_TYPES = new HashSet<>(Arrays.asList("PROCESSING", "IN_TRANSIT", "DELIVERED",
            "REQUIRES_ATTENTION", "PICKED_UP", "CANCELLED", "UNDELIVERABLE", "WAITING_PICKUP"));
    private static final String[] RECORDS = {"tracking_logs", "images", "incident_reports", "clock_events", "vehicle_events",
            "vehicle_location_logs", "accepted_load_lists"};

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private HttpServer http;
    private PusherReplacement pusher;
    private ExecutorService pool;
    private JsonObject seed;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<Long, JsonObject> drivers = new LinkedHashMap<>();
    private final Set<Long> clockedIn = new LinkedHashSet<>();
    private final Map<String, Long> checkedOut = new LinkedHashMap<>(); // vehicle_id -> driver_id
    private final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    private final Map<Long, JsonObject> sprints = new LinkedHashMap<>();
    private final Map<Long, JsonObject> packages = new LinkedHashMap<>();
    private final Map<Long, JsonObject> loadLists = new LinkedHashMap<>();
    private final Map<String, JsonObject> proximity = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final JsonObject records = new JsonObject();
    private long nextId = 100000;

    /** Starts on the given port of the loopback address (0: a free one). */
    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer s = new ReplacementServer();
        s.load();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.pusher = PusherReplacement.listen();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The Pusher replacement's host:port (the setting sprintdrive.pusherHost). */
    public String pusherHost() {
        return pusher.host();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            pusher.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url() + " Pusher: " + s.pusherHost());
    }

    private static class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    // ---- seed ----------------------------------------------------------------------------------

    private void load() throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/server/seed.json")) {
            if (in == null) throw new FileNotFoundException("/server/seed.json is not on the class path");
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> a : seed.getAsJsonObject("addresses").entrySet()) {
            a.getValue().getAsJsonObject().addProperty("address_id", a.getKey());
        }
        for (JsonElement e : seed.getAsJsonArray("drivers")) drivers.put(num(e, "driver_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("vehicles")) vehicles.put(str(e, "vehicle_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("sprints")) {
            sprints.put(num(e, "sprint_id"), e.getAsJsonObject());
            for (JsonElement p : e.getAsJsonObject().getAsJsonArray("packages")) {
                JsonObject pack = p.getAsJsonObject();
                pack.addProperty("sprint_id", num(e, "sprint_id"));
                pack.addProperty("picked_up", false);
                pack.addProperty("delivered", false);
                setStatus(pack, "WAITING_PICKUP", "", "");
                packages.put(num(pack, "package_id"), pack);
            }
        }
        String today = format("yyyy-MM-dd", TimeZone.getDefault(), System.currentTimeMillis());
        for (JsonElement e : seed.getAsJsonArray("load_lists")) {
            JsonObject list = e.getAsJsonObject();
            JsonArray contents = new JsonArray();
            for (JsonElement stop : list.remove("stops").getAsJsonArray()) {
                contents.add(content(stop.getAsJsonArray().get(0).getAsLong(), stop.getAsJsonArray().get(1).getAsString()));
            }
            list.add("contents", contents);
            list.addProperty("load_date", today);
            list.addProperty("status", "open");
            loadLists.put(num(list, "vehicle_load_list_id"), list);
        }
        for (String r : RECORDS) records.add(r, new JsonArray());
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        byte[] out;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
                out = uploads.get(path.substring(9));
                type = "image/jpeg";
            } else {
                JsonObject reply;
                try {
                    // The API key and every other query parameter are ignored here, such as mode,
                    // units, waypoints, language and region. Google's Directions and Geocoding web
                    // services reject a request that has no valid key.
                    if (path.equals("/maps/api/directions/json")) {
                        reply = directions(query.get("origin"), query.get("destination"));
                    } else if (path.equals("/maps/api/geocode/json")) {
                        reply = geocode(query.get("address"));
                    } else if (path.equals("/state")) {
                        reply = state();
                    } else if (path.equals("/pusher/publish")) {
                        Map<String, String> p = form(new String(body, StandardCharsets.ISO_8859_1));
                        reply = ok();
                        reply.addProperty("sockets", pusher.publish(p.get("channel"), p.get("event"), p.get("data")));
                    } else {
                        Map<String, String> p = new HashMap<>();
                        Map<String, byte[]> files = new HashMap<>();
                        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                        if (contentType != null && contentType.startsWith("multipart/form-data")) {
                            multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, files);
                        } else {
                            p.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
                        }
                        reply = call(path.equals(BETA_PATH) ? "create_tracking_log_v2" : query.get("action"), p, files);
                    }
                } catch (Fail f) {
                    reply = error(f.getMessage());
                } catch (RuntimeException e) {
                    reply = error("Server error: " + e);
                }
                out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        try {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    /** Splits a multipart/form-data body into text fields and files (file names under "name_filename"). */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\""), fileName = Pattern.compile("filename=\"([^\"]*)\"");
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || part.startsWith("--")) continue;
            String head = part.substring(0, headEnd);
            byte[] data = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher n = name.matcher(head), f = fileName.matcher(head);
            if (!n.find()) continue;
            if (f.find()) {
                files.put(n.group(1), data);
                fields.put(n.group(1) + "_filename", f.group(1));
            } else {
                fields.put(n.group(1), new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    // ---- courier API ---------------------------------------------------------------------------

    private JsonObject call(String action, Map<String, String> p, Map<String, byte[]> files) {
        if ("login_driver_v2".equals(action)) return login(p);
        if ("get_operating_locations".equals(action)) return operatingLocations();
        JsonObject driver = sessions.get(p.get("session_identifier"));
        if (action == null || !ACTIONS.contains(action)) throw new Fail("Unknown action: " + action);
        if (driver == null) throw new Fail("Your session has expired. Please log in again.");
        long driverId = num(driver, "driver_id");
        JsonObject r = ok();
        switch (action) {
            case "get_package_tracking_log_types":
                r.add("package_tracking_log_types", seed.get("tracking_log_types"));
                return r;
            case "get_delivery_notes": {
                JsonElement notes = seed.getAsJsonObject("delivery_notes").get(Long.toString(id(p, "operating_location_id")));
                r.add("delivery_notes", notes != null ? notes : new JsonArray());
                return r;
            }
            case "get_addons": {
                JsonElement addons = seed.getAsJsonObject("addons").get(Long.toString(id(p, "operating_location_id")));
                r.addProperty("operating_location_id", id(p, "operating_location_id"));
                r.add("addons", addons != null ? addons : new JsonArray());
                return r;
            }
            case "get_driver_profile": {
                JsonObject d = drivers.get(id(p, "driver_id"));
                if (d == null) throw new Fail("Driver " + p.get("driver_id") + " was not found.");
                JsonObject place = seed.getAsJsonObject("operating_locations").getAsJsonObject(str(d, "operating_location_id"));
                JsonObject location = geo(place, ADDRESS);
                location.add("operating_location_id", d.get("operating_location_id"));
                location.add("location_name", place.get("location_name"));
                JsonObject info = copy(d, "driver_id", "first_name", "last_name", "start_date");
                JsonObject profile = new JsonObject();
                profile.add("location_info", location);
                profile.add("driver_info", info);
                r.add("driver_profile", profile);
                return r;
            }
            case "is_clocked_in":
                r.addProperty("result", clockedIn.contains(driverId) ? "yes" : "no");
                return r;
            case "clock_in":
            case "clock_out":
                if (action.equals("clock_in")) clockedIn.add(driverId); else clockedIn.remove(driverId);
                add("clock_events", record(action, driverId, p));
                return r;
            case "is_checked_out":
                for (Map.Entry<String, Long> e : checkedOut.entrySet()) {
                    if (e.getValue() == id(p, "driver_id")) r.addProperty("vehicle_id", Long.parseLong(e.getKey()));
                }
                return r;
            case "get_vehicle_profile":
                r.add("vehicle_profile", vehicle(p));
                return r;
            case "get_vehicle_list": {
                JsonArray list = new JsonArray();
                for (JsonObject v : vehicles.values()) {
                    Long holder = checkedOut.get(str(v, "vehicle_id"));
                    if (holder == null || holder == driverId) list.add(v);
                }
                r.add("vehicle_profile", list);
                return r;
            }
            case "check_out_vehicle": {
                JsonObject v = vehicle(p);
                Long holder = checkedOut.get(str(v, "vehicle_id"));
                if (holder != null && holder != driverId) throw new Fail("Vehicle " + str(v, "vehicle_id") + " is checked out by another driver.");
                for (Map.Entry<String, Long> e : checkedOut.entrySet()) {
                    if (e.getValue() == driverId && !e.getKey().equals(str(v, "vehicle_id"))) throw new Fail("Check in vehicle " + e.getKey() + " first.");
                }
                checkedOut.put(str(v, "vehicle_id"), driverId);
                add("vehicle_events", record(action, driverId, p));
                r.addProperty("driver_id", driverId);
                r.addProperty("vehicle_id", num(v, "vehicle_id"));
                JsonElement checklist = seed.getAsJsonObject("checklists").get(str(v, "vehicle_type_id"));
                r.add("vehicle_type_checklist", checklist != null ? checklist : new JsonArray());
                return r;
            }
            case "check_in_vehicle": {
                JsonObject v = vehicle(p);
                Long holder = checkedOut.get(str(v, "vehicle_id"));
                if (holder == null || holder != driverId) throw new Fail("Vehicle " + str(v, "vehicle_id") + " is not checked out by you.");
                checkedOut.remove(str(v, "vehicle_id"));
                add("vehicle_events", record(action, driverId, p));
                return r;
            }
            case "create_vehicle_location_log":
                vehicle(p);
                add("vehicle_location_logs", record(action, driverId, p));
                return r;
            case "get_load_list_v5": {
                JsonObject current = null;
                for (JsonObject list : loadLists.values()) {
                    if ("open".equals(str(list, "status")) && str(list, "driver_id").equals(Long.toString(driverId))
                            && str(list, "vehicle_id").equals(p.get("vehicle_id"))) current = list;
                }
                return current != null ? listReply(current) : emptyListReply();
            }
            case "update_load_list": {
                JsonObject list = ownList(p, driverId);
                JsonArray contents = list.getAsJsonArray("contents");
                Map<Long, Integer> sequence = new HashMap<>();
                Pattern key = Pattern.compile("vehicle_load_list_contents\\[(\\d+)]\\[vehicle_load_list_content_id]");
                for (Map.Entry<String, String> e : p.entrySet()) {
                    Matcher m = key.matcher(e.getKey());
                    if (!m.matches()) continue;
                    long contentId = Long.parseLong(e.getValue());
                    if (find(contents, "vehicle_load_list_content_id", contentId) == null) throw new Fail("Stop " + contentId + " is not on load list " + num(list, "vehicle_load_list_id") + ".");
                    sequence.put(contentId, Integer.parseInt(p.get("vehicle_load_list_contents[" + m.group(1) + "][sequence_number]")));
                }
                JsonObject[] sorted = new JsonObject[contents.size()];
                for (int i = 0; i < sorted.length; i++) sorted[i] = contents.get(i).getAsJsonObject();
                final int unlisted = sorted.length + 1; // stops not sent keep their order, after the sent ones
                List<JsonObject> order = Arrays.asList(sorted);
                order.sort((a, b) -> Integer.compare(sequence.getOrDefault(num(a, "vehicle_load_list_content_id"), unlisted),
                        sequence.getOrDefault(num(b, "vehicle_load_list_content_id"), unlisted)));
                JsonArray reordered = new JsonArray();
                for (JsonObject c : order) reordered.add(c);
                list.add("contents", reordered);
                return listReply(list);
            }
            case "remove_from_load_list": {
                JsonObject list = ownList(p, driverId);
                JsonArray kept = new JsonArray();
                for (JsonElement c : list.getAsJsonArray("contents")) {
                    if (num(packages.get(num(c, "package_id")), "sprint_id") != id(p, "sprint_id")) kept.add(c);
                }
                if (kept.size() == list.getAsJsonArray("contents").size()) throw new Fail("Sprint " + p.get("sprint_id") + " is not on this load list.");
                list.add("contents", kept);
                return r;
            }
            case "close_load_list": {
                JsonObject list = ownList(p, driverId);
                int open = 0;
                for (JsonElement c : list.getAsJsonArray("contents")) if (!done(c.getAsJsonObject())) open++;
                if (open > 0) throw new Fail("Load list " + num(list, "vehicle_load_list_id") + " still has " + open + " open stops.");
                list.addProperty("status", "closed");
                return r;
            }
            case "complete_load_list": {
                JsonObject list = ownList(p, driverId);
                if (!"closed".equals(str(list, "status"))) throw new Fail("Load list " + num(list, "vehicle_load_list_id") + " is not closed.");
                list.addProperty("status", "completed");
                return r;
            }
            case "get_sprint_details":
                r.add("sprint_details", sprintDetails(pack(p)));
                return r;
            case "get_offer_load_list_details": {
                JsonObject list = list(p);
                if (list.has("driver_id") && num(list, "driver_id") != driverId) throw new Fail("Load list " + num(list, "vehicle_load_list_id") + " was taken by another driver.");
                JsonArray details = new JsonArray();
                Set<Long> seen = new HashSet<>();
                for (JsonElement c : list.getAsJsonArray("contents")) {
                    JsonObject pack = packages.get(num(c, "package_id"));
                    if (!seen.add(num(pack, "package_id"))) continue;
                    JsonObject sprint = sprints.get(num(pack, "sprint_id"));
                    JsonObject item = new JsonObject();
                    item.addProperty("sprint_id", str(sprint, "sprint_id"));
                    item.addProperty("package_id", str(pack, "package_id"));
                    item.addProperty("vehicle_id", str(list, "vehicle_id"));
                    item.addProperty("vehicle_load_list_id", str(list, "vehicle_load_list_id"));
                    item.addProperty("tracking_identifier", str(pack, "tracking_identifier"));
                    item.addProperty("customer_order_number", str(sprint, "customer_order_number"));
                    item.add("pickup_details", geo(address(sprint, "pickup"), ADDRESS));
                    item.add("delivery_details", geo(address(sprint, "delivery"), ADDRESS));
                    item.addProperty("delivery_date", str(list, "load_date"));
                    item.addProperty("zone_number", str(list, "zone_number"));
                    details.add(item);
                }
                r.addProperty("total_records", Integer.toString(details.size()));
                r.add("details", details);
                return r;
            }
            case "set_load_list": {
                JsonObject list = list(p);
                if (list.has("driver_id") && num(list, "driver_id") != driverId) throw new Fail("Load list " + num(list, "vehicle_load_list_id") + " is assigned to another driver.");
                if (!"open".equals(str(list, "status"))) throw new Fail("Load list " + num(list, "vehicle_load_list_id") + " is " + str(list, "status") + ".");
                list.addProperty("driver_id", driverId);
                list.addProperty("vehicle_id", num(vehicle(p), "vehicle_id"));
                loadLists.remove(num(list, "vehicle_load_list_id")); // the newest assignment is the driver's current list
                loadLists.put(num(list, "vehicle_load_list_id"), list);
                return r;
            }
            case "notify_accepted_loadlist": {
                JsonObject list = list(p);
                if (!str(list, "driver_id").equals(Long.toString(driverId))) throw new Fail("Load list " + num(list, "vehicle_load_list_id") + " is not assigned to you.");
                add("accepted_load_lists", record(action, driverId, p));
                return r;
            }
            case "create_tracking_log_v2":
            case "create_tracking_log": {
                JsonObject pack = pack(p);
                String code = seed.getAsJsonObject("tracking_log_types").has(p.get("package_tracking_log_type_id"))
                        ? str(seed.getAsJsonObject("tracking_log_types"), p.get("package_tracking_log_type_id")) : null;
                if (code == null) throw new Fail("Unknown tracking log type " + p.get("package_tracking_log_type_id") + ".");
                JsonObject log = record(action, driverId, p);
                log.addProperty("package_tracking_log_type_code", code);
                add("tracking_logs", log);
                if (p.get("rfid_tag_code") != null && !p.get("rfid_tag_code").isEmpty()) pack.addProperty("rfid_tag_code", p.get("rfid_tag_code"));
                if (code.equals("PICKED_UP")) pack.addProperty("picked_up", true);
                if (code.equals("DELIVERED")) {
                    pack.addProperty("picked_up", true);
                    pack.addProperty("delivered", true);
                }
                if (STATUS_TYPES.contains(code)) setStatus(pack, code, p.containsKey("notes") ? p.get("notes") : "", str(log, "received"));
                return r;
            }
            case "add_sprint_image_v2": {
                long sprintId = id(p, "sprint_id");
                if (!sprints.containsKey(sprintId)) throw new Fail("Sprint " + sprintId + " was not found.");
                add("images", upload(record(action, driverId, p), files));
                return r;
            }
            case "create_incident_report": {
                JsonObject report = record(action, driverId, p);
                if (!files.isEmpty()) upload(report, files);
                add("incident_reports", report);
                return r;
            }
            case "express_pickup": {
                JsonObject pack = null;
                for (JsonObject candidate : packages.values()) {
                    if (str(candidate, "tracking_identifier").equalsIgnoreCase(p.get("tracking_identifier"))) pack = candidate;
                }
                if (pack == null) throw new Fail("Tracking id " + p.get("tracking_identifier") + " was not found.");
                if (pack.get("picked_up").getAsBoolean()) throw new Fail("Package " + str(pack, "tracking_identifier") + " was already picked up.");
                JsonObject sprint = sprints.get(num(pack, "sprint_id"));
                JsonObject delivery = address(sprint, "delivery");
                JsonObject list = listOf(num(pack, "package_id"));
                r.addProperty("package_id", num(pack, "package_id"));
                r.addProperty("vehicle_id", list != null ? str(list, "vehicle_id") : "");
                r.addProperty("vehicle_load_list_id", list != null ? str(list, "vehicle_load_list_id") : "");
                for (String k : new String[]{"full_name", "company_name", "address_notes", "address_1", "address_2", "city", "state", "postal_code", "latitude", "longitude"}) {
                    r.addProperty(k, str(delivery, k));
                }
                if (list != null) {
                    JsonArray contents = list.getAsJsonArray("contents");
                    for (int i = 0; i < contents.size(); i++) {
                        JsonObject c = contents.get(i).getAsJsonObject();
                        if (num(c, "package_id") == num(pack, "package_id") && str(c, "action_type").equals("delivery")) r.addProperty("sort_order", Integer.toString(i + 1));
                    }
                    r.addProperty("zone_number", num(list, "zone_number"));
                }
                return r;
            }
            case "transfer_load_list_packages_nd_v2": {
                JsonObject list = new JsonObject();
                long listId = ++nextId;
                JsonArray contents = new JsonArray();
                int moved = 0, asked = 0;
                String clients = "";
                for (String idText : p.containsKey("package_id") ? p.get("package_id").split(",") : new String[0]) {
                    if (idText.trim().isEmpty()) continue;
                    asked++;
                    JsonObject pack = packages.get(Long.parseLong(idText.trim()));
                    if (pack == null || pack.get("delivered").getAsBoolean()) continue;
                    JsonObject from = listOf(num(pack, "package_id"));
                    if (from != null) {
                        clients = str(from, "clients_name");
                        JsonArray kept = new JsonArray();
                        for (JsonElement c : from.getAsJsonArray("contents")) if (num(c, "package_id") != num(pack, "package_id")) kept.add(c);
                        from.add("contents", kept);
                    }
                    if (!pack.get("picked_up").getAsBoolean()) contents.add(content(num(pack, "package_id"), "pickup"));
                    contents.add(content(num(pack, "package_id"), "delivery"));
                    moved++;
                }
                if (moved == 0) throw new Fail("None of the packages could be transferred.");
                list.addProperty("vehicle_load_list_id", listId);
                list.addProperty("route_code", "TR-" + listId);
                list.addProperty("clients_name", clients);
                list.addProperty("zone_number", 0);
                list.addProperty("operating_location_id", id(p, "operating_location_id"));
                list.addProperty("load_date", p.containsKey("load_date") ? p.get("load_date") : "");
                list.addProperty("status", "open");
                list.addProperty("transferred_by", driverId);
                list.add("contents", contents);
                loadLists.put(listId, list);
                r.addProperty("details", moved + " of " + asked + " packages moved to load list " + listId + ".");
                r.addProperty("load_list_id", listId);
                r.addProperty("total_moved_packages", moved);
                r.addProperty("total_unmoved_packages", asked - moved);
                r.addProperty("version", "nd_v2");
                return r;
            }
            case "set_package_proximity": {
                JsonObject pack = pack(p);
                JsonObject entry = record(action, driverId, p);
                entry.addProperty("proximity_code", String.format("%04d", random.nextInt(10000)));
                entry.addProperty("validated", false);
                proximity.put(str(pack, "package_id"), entry);
                return r;
            }
            case "validate_proximity": {
                JsonObject entry = proximity.get(str(pack(p), "package_id"));
                if (entry == null) throw new Fail("No validation code was issued for this package.");
                if (!str(entry, "proximity_code").equals(p.get("proximity_code"))) throw new Fail("The validation code is not correct.");
                entry.addProperty("validated", true);
                return r;
            }
            default:
                throw new Fail("Unknown action: " + action);
        }
    }

    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList("get_package_tracking_log_types", "get_delivery_notes",
            "get_addons", "get_driver_profile", "is_clocked_in", "is_checked_out", "get_vehicle_profile", "clock_in", "clock_out",
            "get_vehicle_list", "check_out_vehicle", "check_in_vehicle", "create_vehicle_location_log", "get_load_list_v5",
            "update_load_list", "remove_from_load_list", "close_load_list", "complete_load_list", "get_sprint_details",
            "get_offer_load_list_details", "set_load_list", "notify_accepted_loadlist", "create_tracking_log_v2", "create_tracking_log",
            "add_sprint_image_v2", "create_incident_report", "express_pickup", "transfer_load_list_packages_nd_v2",
            "set_package_proximity", "validate_proximity"));

    private JsonObject login(Map<String, String> p) {
        for (JsonObject d : drivers.values()) {
            if (str(d, "user_name").equalsIgnoreCase(p.get("user_name")) && str(d, "password").equals(p.get("password"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, d);
                JsonObject r = copy(d, "user_id", "client_id", "driver_id", "operating_location_id");
                r.addProperty("result", "success");
                r.addProperty("session_identifier", session);
                r.addProperty("gmdate", format("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT"), System.currentTimeMillis()));
                return r;
            }
        }
        return error("Invalid user name or password.");
    }

    private JsonObject operatingLocations() {
        JsonObject locations = new JsonObject();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("operating_locations").entrySet()) {
            JsonObject location = geo(e.getValue().getAsJsonObject(), GEO);
            for (String k : new String[]{"location_name", "location_photo", "start_date", "inactive", "operating_hours"}) {
                location.add(k, e.getValue().getAsJsonObject().get(k));
            }
            locations.add(e.getKey(), location);
        }
        JsonObject r = ok();
        r.add("operating_locations", locations);
        return r;
    }

    /** The load list as get_load_list_v5 sends it: its stops in sequence, minus the done ones. */
    private JsonObject listReply(JsonObject list) {
        JsonObject r = copy(list, "route_code", "vehicle_load_list_id", "load_date", "clients_name");
        r.addProperty("result", "success");
        JsonObject stops = new JsonObject();
        Set<Long> all = new HashSet<>(), delivered = new HashSet<>(), waiting = new HashSet<>(), sprintsLeft = new HashSet<>();
        int pickups = 0, deliveries = 0;
        for (JsonElement e : list.getAsJsonArray("contents")) {
            JsonObject c = e.getAsJsonObject(), pack = packages.get(num(c, "package_id"));
            all.add(num(pack, "package_id"));
            if (pack.get("delivered").getAsBoolean()) delivered.add(num(pack, "package_id"));
            if (!pack.get("picked_up").getAsBoolean()) waiting.add(num(pack, "package_id"));
            if (done(c)) continue;
            if (str(c, "action_type").equals("pickup")) pickups++; else deliveries++;
            sprintsLeft.add(num(pack, "sprint_id"));
            stops.add(Integer.toString(stops.size() + 1), stop(c, stops.size() + 1));
        }
        r.addProperty("package_count", all.size());
        r.addProperty("pickup_count", pickups);
        r.addProperty("delivery_count", deliveries);
        r.addProperty("delivered_count", delivered.size());
        r.addProperty("waiting_count", waiting.size());
        r.addProperty("sprint_left_count", sprintsLeft.size());
        r.add("packages", stops);
        r.add("notifications", new JsonArray());
        return r;
    }

    /** No open load list for this driver and vehicle: success with no id and no stops. */
    private JsonObject emptyListReply() {
        JsonObject r = ok();
        for (String k : new String[]{"package_count", "pickup_count", "delivery_count", "delivered_count", "waiting_count", "sprint_left_count"}) {
            r.addProperty(k, 0);
        }
        r.add("packages", new JsonObject());
        r.add("notifications", new JsonArray());
        return r;
    }

    private JsonObject stop(JsonObject c, int index) {
        JsonObject pack = packages.get(num(c, "package_id")), sprint = sprints.get(num(pack, "sprint_id"));
        boolean pickup = str(c, "action_type").equals("pickup");
        JsonObject where = address(sprint, pickup ? "pickup" : "delivery");
        JsonObject s = new JsonObject();
        for (String k : STOP_TEXT) {
            String v = !str(pack, k).isEmpty() ? str(pack, k) : !str(where, k).isEmpty() ? str(where, k) : str(sprint, k);
            s.addProperty(k, v);
        }
        s.addProperty("package_id", num(pack, "package_id"));
        s.addProperty("sprint_id", num(pack, "sprint_id"));
        s.add("vehicle_load_list_content_id", c.get("vehicle_load_list_content_id"));
        s.addProperty("action_type", str(c, "action_type"));
        s.addProperty("validation_status", 1);
        s.addProperty("package_type_id", num(pack, "package_type_id"));
        s.addProperty("package_index", index);
        s.addProperty("apartment", !str(where, "address_2").isEmpty());
        s.addProperty("estimated_time_arrival", format("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT"), System.currentTimeMillis() + index * 15 * 60000L));
        JsonArray addons = new JsonArray();
        for (JsonElement a : sprint.getAsJsonArray(pickup ? "pickup_addons" : "delivery_addons")) {
            JsonObject def = addon(num(a, "addon_id"));
            JsonObject addon = copy(def, "addon_id", "description", "display_color");
            addon.addProperty("notes", "");
            if (a.getAsJsonObject().has("stages")) {
                JsonArray stages = new JsonArray();
                for (JsonElement key : a.getAsJsonObject().getAsJsonArray("stages")) {
                    JsonObject stage = geo(seed.getAsJsonObject("addresses").getAsJsonObject(key.getAsString()), GEO);
                    for (String k : new String[]{"address_id", "full_name", "company_name", "phone_number", "address_notes", "email_address"}) {
                        stage.addProperty(k, str(seed.getAsJsonObject("addresses").getAsJsonObject(key.getAsString()), k));
                    }
                    stage.addProperty("validation_status", "1");
                    stage.addProperty("stage_index", stages.size());
                    stages.add(stage);
                }
                addon.add("address", stages);
            }
            addons.add(addon);
        }
        s.add("addons", addons);
        return s;
    }

    private JsonObject sprintDetails(JsonObject pack) {
        JsonObject sprint = sprints.get(num(pack, "sprint_id"));
        JsonObject d = copy(sprint, "sprint_id", "customer_order_number", "time_created");
        d.addProperty("tracking_identifier", str(pack, "tracking_identifier"));
        d.add("pickup_address", addressModel(address(sprint, "pickup")));
        d.add("delivery_address", addressModel(address(sprint, "delivery")));
        d.addProperty("notes", str(sprint, "sprint_notes"));
        d.addProperty("operating_location", str(seed.getAsJsonObject("operating_locations").getAsJsonObject(str(sprint, "operating_location_id")), "location_name"));
        JsonObject packs = new JsonObject();
        for (JsonElement e : sprint.getAsJsonArray("packages")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject where = address(sprint, p.get("delivered").getAsBoolean() ? "delivery" : "pickup");
            JsonObject item = new JsonObject();
            item.addProperty("description", str(p, "package_description"));
            item.addProperty("weight", str(p, "weight"));
            item.addProperty("notes", str(p, "package_notes"));
            item.addProperty("package_type", str(p, "package_type"));
            item.addProperty("latitude", str(where, "latitude"));
            item.addProperty("longitude", str(where, "longitude"));
            item.addProperty("status", str(p, "package_tracking_log_type_code"));
            item.addProperty("status_notes", str(p, "status_notes"));
            item.addProperty("status_time", str(p, "status_time"));
            item.addProperty("rfid_tag_code", str(p, "rfid_tag_code"));
            packs.add(str(p, "package_id"), item);
        }
        d.add("packages", packs);
        JsonArray images = new JsonArray();
        for (JsonElement e : records.getAsJsonArray("images")) {
            if (str(e, "sprint_id").equals(str(sprint, "sprint_id"))) {
                JsonObject image = new JsonObject();
                image.addProperty("url", url() + "/uploads/" + str(e, "image_id"));
                image.addProperty("description", str(e, "image_description"));
                images.add(image);
            }
        }
        d.add("images", images);
        return d;
    }

    private JsonObject state() {
        JsonObject s = records.deepCopy();
        s.add("clocked_in", gson.toJsonTree(clockedIn));
        s.add("checked_out_vehicles", gson.toJsonTree(checkedOut));
        JsonArray lists = new JsonArray();
        for (JsonObject list : loadLists.values()) lists.add(list);
        s.add("load_lists", lists);
        s.add("packages", gson.toJsonTree(packages.values()));
        s.add("proximity", gson.toJsonTree(proximity));
        return s;
    }

    // ---- Google --------------------------------------------------------------------------------

    /** One route of one straight leg and step from origin to destination ("lat,lng" each). */
    private JsonObject directions(String origin, String destination) {
        // Origin and destination must each be plain "lat,lng" text. Google also accepts addresses
        // and place IDs and geocodes them, but here any other text makes point return null. A
        // missing or unparseable point then gives status NOT_FOUND with an empty routes array.
        // Google reports a missing origin or destination as INVALID_REQUEST instead.
        double[] a = point(origin), b = point(destination);
        JsonObject r = new JsonObject();
        JsonArray routes = new JsonArray();
        r.addProperty("status", a == null || b == null ? "NOT_FOUND" : "OK");
        r.add("routes", routes);
        if (a == null || b == null) return r;
        double meters = distance(a, b);
        long seconds = Math.round(meters / SPEED_MPS);
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", polyline(a, b));
        JsonObject leg = new JsonObject();
        // The distance text is always in miles, so the units parameter has no effect. The value is
        // the great-circle distance in whole meters, not a distance along roads.
        leg.add("distance", field(String.format(Locale.US, "%.1f mi", meters / 1609.344), Math.round(meters)));
        leg.add("duration", field(Math.max(1, Math.round(seconds / 60.0)) + " mins", seconds));
        leg.add("start_location", coordinate(a[0], a[1]));
        leg.add("end_location", coordinate(b[0], b[1]));
        JsonObject step = leg.deepCopy();
        step.addProperty("html_instructions", "Head to <b>" + placeName(b) + "</b>");
        step.add("polyline", polyline);
        step.addProperty("travel_mode", "DRIVING");
        // Google fills start_address and end_address with reverse-geocoded street addresses. Here
        // they come from placeName, which gives only a seeded address within 100 m, or else the
        // raw coordinates as "lat,lng".
        leg.addProperty("start_address", placeName(a));
        leg.addProperty("end_address", placeName(b));
        JsonArray steps = new JsonArray();
        steps.add(step);
        leg.add("steps", steps);
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", coordinate(Math.max(a[0], b[0]), Math.max(a[1], b[1])));
        bounds.add("southwest", coordinate(Math.min(a[0], b[0]), Math.min(a[1], b[1])));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        routes.add(route);
        return r;
    }

    /** Finds the seeded address whose street line and city are both in the text. */
    private JsonObject geocode(String address) {
        JsonObject r = new JsonObject();
        JsonArray results = new JsonArray();
        // A missing address becomes "  " after normalizing, so no seeded address with a non-empty
        // street and city can match it, and the reply is ZERO_RESULTS. Google answers a request
        // without an address (or components or latlng) with INVALID_REQUEST.
        String text = " " + normalize(address) + " ";
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("addresses").entrySet()) {
            JsonObject a = e.getValue().getAsJsonObject();
            // Only seeded addresses can be found. A match needs both the street line and the city
            // to appear as whole words in the text. Only the first match in seed order is
            // returned, while Google can return several candidates.
            if (results.size() == 0 && text.contains(" " + normalize(str(a, "address_1")) + " ") && text.contains(" " + normalize(str(a, "city")) + " ")) {
                // Each result holds only geometry.location. Google's results also carry
                // formatted_address, address_components, place_id, types, and
                // geometry.location_type and viewport.
                JsonObject geometry = new JsonObject(), result = new JsonObject();
                geometry.add("location", coordinate(Double.parseDouble(str(a, "latitude")), Double.parseDouble(str(a, "longitude"))));
                result.add("geometry", geometry);
                results.add(result);
            }
        }
        r.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        r.add("results", results);
        return r;
    }

    private static String normalize(String s) {
        return s == null ? "" : s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The nearest seeded address within 100 m, else the coordinates. */
    private String placeName(double[] at) {
        for (Map.Entry<String, JsonElement> a : seed.getAsJsonObject("addresses").entrySet()) {
            JsonElement e = a.getValue();
            double[] p = {Double.parseDouble(str(e, "latitude")), Double.parseDouble(str(e, "longitude"))};
            if (distance(at, p) < 100) return str(e, "address_1") + ", " + str(e, "city") + ", " + str(e, "state") + " " + str(e, "postal_code");
        }
        return at[0] + "," + at[1];
    }

    /** Google's encoded polyline format. */
    private static String polyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static JsonObject field(String text, long value) {
        JsonObject f = new JsonObject();
        f.addProperty("text", text);
        f.addProperty("value", value);
        return f;
    }

    private static JsonObject coordinate(double lat, double lng) {
        JsonObject c = new JsonObject();
        c.addProperty("lat", lat);
        c.addProperty("lng", lng);
        return c;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("result", "success");
        return r;
    }

    private static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("result", "error");
        r.addProperty("error_message", message);
        return r;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o == null ? null : o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static long num(JsonElement o, String key) {
        return o.getAsJsonObject().get(key).getAsLong();
    }

    private static long id(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.get(key));
        } catch (NumberFormatException e) {
            throw new Fail("Missing or invalid " + key + ".");
        }
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        for (String k : keys) if (from.has(k)) to.add(k, from.get(k));
        return to;
    }

    private static String format(String pattern, TimeZone zone, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        return f.format(new Date(millis));
    }

    /** The address fields of an operating location or seeded address. */
    private JsonObject geo(JsonObject place, String[] keys) {
        JsonObject where = place.has("address") ? seed.getAsJsonObject("addresses").getAsJsonObject(str(place, "address")) : place;
        JsonObject out = new JsonObject();
        for (String k : keys) out.addProperty(k, str(where, k));
        return out;
    }

    private JsonObject address(JsonObject sprint, String which) {
        return seed.getAsJsonObject("addresses").getAsJsonObject(str(sprint, which));
    }

    private static JsonObject addressModel(JsonObject a) {
        JsonObject m = copy(a, GEO);
        for (String k : PERSON) m.addProperty(k, str(a, k));
        m.addProperty("validation_status", 1);
        return m;
    }

    private JsonObject addon(long addonId) {
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("addons").entrySet()) {
            for (JsonElement a : e.getValue().getAsJsonArray()) if (num(a, "addon_id") == addonId) return a.getAsJsonObject();
        }
        throw new Fail("Unknown addon " + addonId + ".");
    }

    private JsonObject content(long packageId, String actionType) {
        if (!packages.containsKey(packageId)) throw new IllegalArgumentException("seed: unknown package " + packageId);
        JsonObject c = new JsonObject();
        c.addProperty("vehicle_load_list_content_id", ++nextId);
        c.addProperty("package_id", packageId);
        c.addProperty("action_type", actionType);
        return c;
    }

    private boolean done(JsonObject content) {
        JsonObject pack = packages.get(num(content, "package_id"));
        return pack.get(str(content, "action_type").equals("pickup") ? "picked_up" : "delivered").getAsBoolean();
    }

    private static JsonObject find(JsonArray array, String key, long value) {
        for (JsonElement e : array) if (num(e, key) == value) return e.getAsJsonObject();
        return null;
    }

    private void setStatus(JsonObject pack, String code, String notes, String time) {
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("tracking_log_types").entrySet()) {
            if (e.getValue().getAsString().equals(code)) pack.addProperty("package_tracking_log_type_id", e.getKey());
        }
        pack.addProperty("package_tracking_log_type_code", code);
        pack.addProperty("status_notes", notes);
        pack.addProperty("status_time", time);
    }

    private JsonObject vehicle(Map<String, String> p) {
        JsonObject v = vehicles.get(Long.toString(id(p, "vehicle_id")));
        if (v == null) throw new Fail("Vehicle " + p.get("vehicle_id") + " was not found.");
        return v;
    }

    private JsonObject pack(Map<String, String> p) {
        JsonObject pack = packages.get(id(p, "package_id"));
        if (pack == null) throw new Fail("Package " + p.get("package_id") + " was not found.");
        return pack;
    }

    private JsonObject list(Map<String, String> p) {
        JsonObject list = loadLists.get(id(p, "vehicle_load_list_id"));
        if (list == null) throw new Fail("Load list " + p.get("vehicle_load_list_id") + " was not found.");
        return list;
    }

    private JsonObject ownList(Map<String, String> p, long driverId) {
        JsonObject list = list(p);
        if (!str(list, "driver_id").equals(Long.toString(driverId))) throw new Fail("Load list " + num(list, "vehicle_load_list_id") + " is not assigned to you.");
        return list;
    }

    /** The load list that holds a package, if any. */
    private JsonObject listOf(long packageId) {
        for (JsonObject list : loadLists.values()) {
            if (find(list.getAsJsonArray("contents"), "package_id", packageId) != null) return list;
        }
        return null;
    }

    /** What a call sent (without the session identifier), for the state call. */
    private JsonObject record(String action, long driverId, Map<String, String> p) {
        JsonObject r = new JsonObject();
        r.addProperty("action", action);
        r.addProperty("driver_id_of_session", driverId);
        for (Map.Entry<String, String> e : p.entrySet()) if (!e.getKey().equals("session_identifier")) r.addProperty(e.getKey(), e.getValue());
        r.addProperty("received", format("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT"), System.currentTimeMillis()));
        return r;
    }

    /** Keeps the uploaded image_file (served back under /uploads/ID) and notes it in the record. */
    private JsonObject upload(JsonObject record, Map<String, byte[]> files) {
        byte[] image = files.get("image_file");
        if (image == null) throw new Fail("No image_file was sent.");
        String imageId = Long.toString(++nextId);
        uploads.put(imageId, image);
        record.addProperty("image_id", imageId);
        record.addProperty("image_bytes", image.length);
        return record;
    }

    private void add(String record, JsonObject entry) {
        records.getAsJsonArray(record).add(entry);
    }
}
