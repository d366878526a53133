/*
 * Stand-in for the hosting account's HTTP API (the api_action form posts LinodeHttpClient sends,
 * batch included), its stats graph address (iphone_v2.pl) and its library sitemap, for runs and
 * tests on this machine. It keeps the accounts of seed.json in memory and does the real work of
 * each action on them; sitemap.json is served as it is.
 */
package apistub;

import apistub.Params.ApiError;
import apistub.Store.Account;
import apistub.Store.Session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ApiServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.0");
    private static final int MAX = Integer.MAX_VALUE;
    private static final Pattern HOST_NAME = Pattern.compile("(?i)([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,63}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern NODE_ADDRESS = Pattern.compile("([0-9.]+):(\\d{1,5})");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** All state; every request runs under its lock, so requests from several threads are safe. */
    private final Store store = Store.load();
    private final byte[] sitemap;
    private final Map<Integer, String> consoleTokens = new ConcurrentHashMap<>();

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("sitemap.json")) {
            if (in == null) throw new IllegalStateException("apistub/sitemap.json is not on the class path");
            sitemap = in.readAllBytes();
        }
        // Serves plain HTTP and listens on the loopback address only, while the real endpoints are
        // reached over HTTPS on remote hosts.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::route);
        server.setExecutor(executor);
    }

    /** Starts a server with a fresh state from seed.json on 127.0.0.1 (port 0: any free port). */
    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Points the app's three endpoint properties at this server. */
    public void useForApp() {
        System.setProperty("quavivia.api", url(""));
        System.setProperty("quavivia.stats", url("iphone_v2.pl"));
        System.setProperty("quavivia.library", url("sitemap.json"));
    }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("quavivia.api=" + s.url(""));
        System.out.println("quavivia.stats=" + s.url("iphone_v2.pl"));
        System.out.println("quavivia.library=" + s.url("sitemap.json"));
        // the server's threads keep running until the process is killed
    }

    // ---- HTTP ----

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.equals("/") && method.equals("POST")) {
                send(ex, 200, "application/json", api(readForm(ex)));
            } else if (path.equals("/iphone_v2.pl") && method.equals("POST")) {
                graph(ex, readForm(ex));
            } else if (path.equals("/sitemap.json") && method.equals("GET")) {
                send(ex, 200, "application/json", sitemap);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Params readForm(HttpExchange ex) throws IOException {
        Params params = new Params();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- API envelope and dispatcher ----

    private byte[] api(Params form) {
        String key = form.opt("api_key");
        synchronized (store) {
            JsonElement reply;
            if ("batch".equalsIgnoreCase(form.opt("api_action"))) {
                reply = batch(key, form);
            } else {
                reply = call(key, form);
            }
            return GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Runs each request of api_requestArray with the top-level key, in order. */
    private JsonElement batch(String key, Params form) {
        JsonArray requests;
        try {
            requests = JsonParser.parseString(form.req("api_requestArray")).getAsJsonArray();
        } catch (ApiError e) {
            return envelope("batch", new JsonObject(), e);
        } catch (RuntimeException e) {
            return envelope("batch", new JsonObject(), new ApiError(7, "api_requestArray must be a JSON array of requests"));
        }
        JsonArray replies = new JsonArray();
        for (JsonElement request : requests) {
            Params params = new Params();
            if (request.isJsonObject()) {
                request.getAsJsonObject().entrySet().forEach(e -> params.put(e.getKey(),
                        e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
            }
            replies.add(call(key, params));
        }
        return replies;
    }

    private JsonObject call(String key, Params params) {
        String action = params.opt("api_action") == null ? "" : params.opt("api_action").toLowerCase(Locale.ROOT);
        try {
            return envelope(action, dispatch(action, key, params), null);
        } catch (ApiError e) {
            return envelope(action, new JsonObject(), e);
        }
    }

    private static JsonObject envelope(String action, JsonElement data, ApiError error) {
        JsonArray errors = new JsonArray();
        if (error != null) errors.add(obj("ERRORCODE", error.code, "ERRORMESSAGE", error.getMessage()));
        JsonObject reply = new JsonObject();
        reply.add("ERRORARRAY", errors);
        reply.addProperty("ACTION", action);
        reply.add("DATA", data);
        return reply;
    }

    private JsonElement dispatch(String action, String key, Params p) {
        if (action.equals("user.getapikey")) return signIn(p);
        Account a = session(key);
        return switch (action) {
            case "test.echo" -> echo(p);
            case "avail.linodeplans" -> store.catalogue.get("plans");
            case "avail.datacenters" -> store.catalogue.get("datacenters");
            case "avail.distributions" -> store.catalogue.get("distributions");
            case "avail.nodebalancers" -> store.catalogue.get("nodebalancers");
            case "account.info" -> accountInfo(a);
            case "account.estimateinvoice" -> estimate(a, p);
            case "account.paybalance" -> payBalance(a);
            case "account.updatecard" -> updateCard(a, p);
            case "linode.list" -> linodeList(a, p);
            case "linode.create" -> linodeCreate(a, p);
            case "linode.update" -> linodeUpdate(a, p);
            case "linode.delete" -> linodeDelete(a, p);
            case "linode.resize" -> linodeResize(a, p);
            case "linode.boot", "linode.reboot", "linode.shutdown" -> power(a, p, action);
            case "linode.webconsoletoken" -> consoleToken(a, p);
            case "linode.config.list" -> configList(a, p);
            case "linode.config.create" -> configCreate(a, p);
            case "linode.disk.create" -> diskCreate(a, p);
            case "linode.disk.createfromdistribution" -> diskFromDistribution(a, p);
            case "linode.ip.list" -> ipList(a, p);
            case "linode.job.list" -> jobList(a, p);
            case "nodebalancer.list" -> nodeBalancerList(a, p);
            case "nodebalancer.create" -> nodeBalancerCreate(a, p);
            case "nodebalancer.update" -> nodeBalancerUpdate(a, p);
            case "nodebalancer.delete" -> nodeBalancerDelete(a, p);
            case "nodebalancer.config.list" -> nbConfigList(a, p);
            case "nodebalancer.config.create" -> nbConfigCreate(a, p);
            case "nodebalancer.config.update" -> update(row(a, "nbconfigs", p.id("ConfigID")), c -> applyNbConfig(a, c, p));
            case "nodebalancer.config.delete" -> nbConfigDelete(a, p);
            case "nodebalancer.node.list" -> nodeList(a, p);
            case "nodebalancer.node.create" -> nodeCreate(a, p);
            case "nodebalancer.node.update" -> update(row(a, "nodes", p.id("NodeID")), n -> applyNode(n, p));
            case "nodebalancer.node.delete" -> delete(a, "nodes", row(a, "nodes", p.id("NodeID")), "NodeID");
            case "domain.list" -> domainList(a, p);
            case "domain.create" -> domainCreate(a, p);
            case "domain.update" -> update(domain(a, p), d -> applyDomain(d, p));
            case "domain.delete" -> domainDelete(a, p);
            case "domain.resource.list" -> resourceList(a, p);
            case "domain.resource.create" -> resourceCreate(a, p);
            case "domain.resource.update" -> update(resource(a, p), r -> applyResource(r, p, false));
            case "domain.resource.delete" -> delete(a, "resources", resource(a, p), "ResourceID");
            default -> throw new ApiError(3, "Action not found: " + action);
        };
    }

    // ---- user, account ----

    private JsonElement signIn(Params p) {
        String user = p.req("username"), password = p.req("password");
        int hours = p.num("expires", 0, 8760, 168);
        Account a = store.accounts.get(user.toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(password)) throw new ApiError(4, "Authentication failed");
        if (a.token != null) {
            String token = p.opt("token");
            if (token == null || token.isEmpty()) throw new ApiError(44, "Two-factor authentication token required");
            if (!a.token.equals(token.trim())) throw new ApiError(4, "Authentication failed: wrong two-factor token");
        }
        String key = randomKey(64);
        // expires is in hours; 0 means the key never expires
        long expiresAt = hours == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + hours * 3_600_000L;
        store.sessions.put(key, new Session(a, expiresAt));
        return obj("USERNAME", a.username, "API_KEY", key);
    }

    /** Answers the parameters it was sent. */
    private static JsonElement echo(Params p) {
        JsonObject data = new JsonObject();
        p.asMap().forEach((name, value) -> {
            if (!name.equalsIgnoreCase("api_key") && !name.equalsIgnoreCase("api_action")) data.addProperty(name, value);
        });
        return data;
    }

    private Account session(String key) {
        Session s = key == null ? null : store.sessions.get(key);
        if (s == null || s.expiresAt() < System.currentTimeMillis()) throw new ApiError(4, "Authentication failed");
        return s.account();
    }

    private static boolean metered(Account a) {
        return "metered".equals(a.info.get("BILLING_METHOD").getAsString());
    }

    /** Account info; the transfer pool is the sum of the account's linodes' transfer. */
    private static JsonObject accountInfo(Account a) {
        int pool = 0;
        for (JsonObject linode : a.rows("linodes")) pool += linode.get("TOTALXFER").getAsInt();
        a.info.addProperty("TRANSFER_POOL", pool);
        return a.info;
    }

    /**
     * Estimates. New linode / NodeBalancer: the monthly price times the term in months, 10% off for
     * 12 months and 15% off for 24, invoiced to the day before the term ends. Resize: the monthly
     * price difference prorated over the days left in this month, today included.
     */
    private JsonObject estimate(Account a, Params p) {
        String mode = p.pick("mode", null, "linode_new", "linode_resize", "nodebalancer_new");
        LocalDate today = LocalDate.now();
        double amount;
        LocalDate to;
        if (mode.equals("linode_resize")) {
            JsonObject linode = linode(a, p);
            JsonObject plan = otherPlan(linode, p);
            double difference = plan.get("PRICE").getAsDouble() - plan(id(linode, "PLANID")).get("PRICE").getAsDouble();
            amount = difference * (today.lengthOfMonth() - today.getDayOfMonth() + 1) / today.lengthOfMonth();
            to = today.withDayOfMonth(today.lengthOfMonth());
        } else {
            int term = term(p);
            double monthly = mode.equals("linode_new")
                    ? plan(p.id("PlanID")).get("PRICE").getAsDouble()
                    : store.catalogue.getAsJsonArray("nodebalancers").get(0).getAsJsonObject().get("MONTHLY").getAsDouble();
            amount = monthly * term * (term == 24 ? 0.85 : term == 12 ? 0.9 : 1);
            to = today.plusMonths(term).minusDays(1);
        }
        return obj("AMOUNT", String.format(Locale.ROOT, "%.2f", amount), "INVOICE_TO", to + " 23:59:59.0");
    }

    private static int term(Params p) {
        int term = p.num("PaymentTerm", 1, 24, null);
        if (term != 1 && term != 12 && term != 24) throw new ApiError(7, "PaymentTerm must be 1, 12 or 24");
        return term;
    }

    private static JsonObject payBalance(Account a) {
        double owed = a.info.get("BALANCE").getAsDouble();
        if (owed <= 0) throw new ApiError(7, "There is no balance to pay");
        // The balance is set to zero and the old amount is reported as charged, but nothing is
        // charged. The real API takes the payment from the card on file.
        a.info.addProperty("BALANCE", 0);
        return obj("CHARGED", owed);
    }

    private static JsonObject updateCard(Account a, Params p) {
        String number = p.req("ccNumber").replaceAll("[ -]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) throw new ApiError(7, "ccNumber is not a valid card number");
        int month = p.num("ccExpMonth", 1, 12, null), year = p.num("ccExpYear", 0, 99, null);
        if (YearMonth.of(2000 + year, month).isBefore(YearMonth.now())) throw new ApiError(7, "The card has expired");
        // Only the last four digits are kept, and no card is stored or billed, unlike the real
        // API, which keeps the card for billing. For example, "4111 1111 1111 1111" passes the
        // Luhn check and sets CC_LASTFOUR to 1111.
        a.info.addProperty("CC_LASTFOUR", number.substring(number.length() - 4));
        return obj();
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    // ---- linodes ----

    private JsonObject consoleToken(Account a, Params p) {
        int linodeId = id(linode(a, p), "LINODEID");
        // The token is only recorded so that issuedConsoleToken can hand it to tests. No console
        // session stands behind it, while on the real API the token opens the linode's web
        // console.
        String token = randomKey(32);
        consoleTokens.put(linodeId, token);
        return obj("LinodeID", linodeId, "WEBCONSOLETOKEN", token);
    }

    /** The last console token issued for the linode, or null. */
    public String issuedConsoleToken(int linodeId) {
        return consoleTokens.get(linodeId);
    }

    private JsonObject linode(Account a, Params p) {
        return row(a, "linodes", p.id("LinodeID"));
    }

    private JsonObject plan(int planId) {
        JsonObject plan = store.avail("plans", "PLANID", planId);
        if (plan == null) throw new ApiError(7, "PlanID " + planId + " is not a plan");
        return plan;
    }

    private JsonObject otherPlan(JsonObject linode, Params p) {
        JsonObject plan = plan(p.id("PlanID"));
        if (id(plan, "PLANID") == id(linode, "PLANID")) throw new ApiError(7, "The Linode is already on that plan");
        return plan;
    }

    private JsonObject dataCenter(Params p) {
        int id = p.id("DatacenterID");
        if (store.avail("datacenters", "DATACENTERID", id) == null) throw new ApiError(7, "DatacenterID " + id + " is not a data centre");
        return store.avail("datacenters", "DATACENTERID", id);
    }

    private static JsonArray linodeList(Account a, Params p) {
        Integer id = p.optNum("LinodeID", 1, MAX);
        return list(a.rows("linodes"), l -> id == null || id(l, "LINODEID") == id);
    }

    private JsonObject linodeCreate(Account a, Params p) {
        JsonObject dc = dataCenter(p);
        JsonObject plan = plan(p.id("PlanID"));
        if (!metered(a)) term(p); // metered accounts pay by the hour: the term is not used
        int id = store.nextId("linodes");
        JsonObject linode = store.fresh("linodes");
        linode.addProperty("LINODEID", id);
        linode.addProperty("LABEL", "linode" + id);
        linode.addProperty("DATACENTERID", id(dc, "DATACENTERID"));
        linode.addProperty("CREATE_DT", now());
        Store.setPlan(linode, plan);
        a.rows("linodes").add(linode);
        job(a, id, "linode.create", "Linode Initial Configuration");
        return obj("LinodeID", id);
    }

    private static JsonObject linodeUpdate(Account a, Params p) {
        JsonObject linode = row(a, "linodes", p.id("LinodeID"));
        String label = p.str("Label", str(linode, "LABEL")).trim();
        if (label.isEmpty() || label.length() > 64) throw new ApiError(7, "Label must be 1 to 64 characters");
        linode.addProperty("LABEL", label);
        linode.addProperty("LPM_DISPLAYGROUP", p.str("lpm_displayGroup", str(linode, "LPM_DISPLAYGROUP")).trim());
        return obj("LinodeID", id(linode, "LINODEID"));
    }

    /** Removes the linode with its disks, configs and jobs; without skipChecks it must have no disks. */
    private static JsonObject linodeDelete(Account a, Params p) {
        JsonObject linode = row(a, "linodes", p.id("LinodeID"));
        int id = id(linode, "LINODEID");
        if (!p.flag("skipChecks") && !children(a, "disks", "LINODEID", id).isEmpty()) {
            throw new ApiError(7, "The Linode still has disks: delete them first or pass skipChecks");
        }
        a.rows("linodes").remove(linode);
        a.rows("disks").removeIf(d -> id(d, "LINODEID") == id);
        a.rows("configs").removeIf(c -> id(c, "LinodeID") == id);
        a.rows("jobs").removeIf(j -> id(j, "LINODEID") == id);
        return obj("LinodeID", id);
    }

    private JsonObject linodeResize(Account a, Params p) {
        JsonObject linode = linode(a, p);
        JsonObject plan = otherPlan(linode, p);
        if (diskUsed(a, id(linode, "LINODEID")) > plan.get("DISK").getAsInt() * 1024) {
            throw new ApiError(7, "The Linode's disks do not fit in that plan");
        }
        Store.setPlan(linode, plan);
        job(a, id(linode, "LINODEID"), "linode.resize", "Resize to " + str(plan, "LABEL"));
        return obj();
    }

    /** Boot and reboot use the given config (one of this linode's) or its first; shut down powers off. */
    private JsonObject power(Account a, Params p, String action) {
        JsonObject linode = linode(a, p);
        int id = id(linode, "LINODEID");
        String label = "System Shutdown";
        if (!action.equals("linode.shutdown")) {
            List<JsonObject> configs = children(a, "configs", "LinodeID", id);
            Integer configId = p.optNum("ConfigID", 1, MAX);
            JsonObject config = configId == null ? configs.stream().findFirst()
                    .orElseThrow(() -> new ApiError(7, "The Linode has no configuration profile to boot"))
                    : configs.stream().filter(c -> id(c, "ConfigID") == configId).findFirst()
                    .orElseThrow(() -> new ApiError(5, "ConfigID " + configId + " is not a profile of this Linode"));
            label = (action.equals("linode.boot") ? "System Boot - " : "System Reboot - ") + str(config, "Label");
        }
        // The status changes at once. On the real API it changes only as the boot or shutdown job
        // runs on the host.
        linode.addProperty("STATUS", action.equals("linode.shutdown") ? 2 : 1);
        return obj("JobID", job(a, id, action, label));
    }

    /** Records a job; the work is done at once, so the job is finished and successful. */
    private int job(Account a, int linodeId, String action, String label) {
        // Every new job gets the same entry, start and finish time, a zero duration and success.
        // On the real API a job waits in a queue and runs on the host, so here a pendingOnly job
        // list never shows a job made by this server.
        String now = now();
        int id = store.nextId("jobs");
        a.rows("jobs").add(obj("JOBID", id, "LINODEID", linodeId, "ACTION", action, "LABEL", label,
                "ENTERED_DT", now, "HOST_START_DT", now, "HOST_FINISH_DT", now, "DURATION", 0,
                "HOST_SUCCESS", 1, "HOST_MESSAGE", ""));
        return id;
    }

    private static JsonArray configList(Account a, Params p) {
        int id = id(row(a, "linodes", p.id("LinodeID")), "LINODEID");
        Integer configId = p.optNum("ConfigID", 1, MAX);
        return list(children(a, "configs", "LinodeID", id), c -> configId == null || id(c, "ConfigID") == configId);
    }

    private JsonObject configCreate(Account a, Params p) {
        int linodeId = id(linode(a, p), "LINODEID");
        int kernel = p.id("KernelID");
        String label = p.req("Label");
        String diskList = p.str("DiskList", "");
        String[] slots = diskList.split(",", -1);
        if (slots.length > 9) throw new ApiError(7, "DiskList has more than 9 slots");
        for (String slot : slots) {
            if (slot.isBlank()) continue;
            if (!slot.trim().matches("\\d{1,9}") || children(a, "disks", "LINODEID", linodeId).stream()
                    .noneMatch(d -> id(d, "DISKID") == Integer.parseInt(slot.trim()))) {
                throw new ApiError(7, "DiskList: " + slot + " is not a disk of this Linode");
            }
        }
        JsonObject config = store.fresh("configs");
        int id = store.nextId("configs");
        config.addProperty("ConfigID", id);
        config.addProperty("LinodeID", linodeId);
        config.addProperty("KernelID", kernel);
        config.addProperty("Label", label);
        config.addProperty("DiskList", diskList);
        a.rows("configs").add(config);
        return obj("ConfigID", id);
    }

    private JsonObject diskCreate(Account a, Params p) {
        JsonObject linode = linode(a, p);
        String type = p.pick("Type", null, "ext3", "ext4", "swap", "raw");
        int size = p.num("Size", 1, MAX, null);
        String label = p.req("Label");
        return addDisk(a, linode, label, type, size, "linode.disk.create", "Create Filesystem - " + label);
    }

    private JsonObject diskFromDistribution(Account a, Params p) {
        JsonObject linode = linode(a, p);
        int distributionId = p.id("DistributionID");
        JsonObject dist = store.avail("distributions", "DISTRIBUTIONID", distributionId);
        if (dist == null) throw new ApiError(7, "DistributionID " + distributionId + " is not a distribution");
        String label = p.req("Label");
        int size = p.num("Size", dist.get("MINIMAGESIZE").getAsInt(), MAX, null);
        // rootPass must be sent but is neither stored nor used, because no image is deployed. The
        // real call writes the distribution to the disk and sets its root password.
        p.req("rootPass");
        JsonObject reply = addDisk(a, linode, label, "ext4", size, "linode.disk.createfromdistribution",
                "Disk Create From Distribution - " + str(dist, "LABEL"));
        linode.addProperty("DISTRIBUTIONVENDOR", str(dist, "VENDOR"));
        return reply;
    }

    private JsonObject addDisk(Account a, JsonObject linode, String label, String type, int size, String action, String jobLabel) {
        int linodeId = id(linode, "LINODEID");
        if (diskUsed(a, linodeId) + (long) size > linode.get("TOTALHD").getAsInt()) {
            throw new ApiError(7, "Size: not enough free space on the Linode");
        }
        int id = store.nextId("disks");
        a.rows("disks").add(obj("DISKID", id, "LINODEID", linodeId, "LABEL", label, "TYPE", type, "SIZE", size));
        return obj("DiskID", id, "JobID", job(a, linodeId, action, jobLabel));
    }

    private static int diskUsed(Account a, int linodeId) {
        return children(a, "disks", "LINODEID", linodeId).stream().mapToInt(d -> d.get("SIZE").getAsInt()).sum();
    }

    /** One public and one private address per linode, derived from its id. */
    private static JsonArray ipList(Account a, Params p) {
        Integer id = p.optNum("LinodeID", 1, MAX);
        if (id != null) row(a, "linodes", id);
        JsonArray out = new JsonArray();
        for (JsonObject linode : a.rows("linodes")) {
            int l = id(linode, "LINODEID");
            if (id != null && l != id) continue;
            out.add(obj("IPADDRESSID", l * 2, "LINODEID", l, "ISPUBLIC", 1,
                    "IPADDRESS", "198.51." + ((l >> 8) & 255) + "." + (l & 255), "RDNS_NAME", "li" + l + ".example.net"));
            out.add(obj("IPADDRESSID", l * 2 + 1, "LINODEID", l, "ISPUBLIC", 0,
                    "IPADDRESS", "192.168." + (128 + ((l >> 8) & 127)) + "." + (l & 255), "RDNS_NAME", ""));
        }
        return out;
    }

    private static JsonArray jobList(Account a, Params p) {
        int id = id(row(a, "linodes", p.id("LinodeID")), "LINODEID");
        boolean pendingOnly = p.flag("pendingOnly");
        Integer jobId = p.optNum("JobID", 1, MAX);
        return list(children(a, "jobs", "LINODEID", id), j -> (!pendingOnly || str(j, "HOST_FINISH_DT").isEmpty())
                && (jobId == null || id(j, "JOBID") == jobId));
    }

    // ---- NodeBalancers ----

    private static JsonArray nodeBalancerList(Account a, Params p) {
        Integer id = p.optNum("NodeBalancerID", 1, MAX);
        return list(a.rows("nodebalancers"), n -> id == null || id(n, "NODEBALANCERID") == id);
    }

    private JsonObject nodeBalancerCreate(Account a, Params p) {
        JsonObject dc = dataCenter(p);
        if (!metered(a)) term(p);
        int id = store.nextId("nodebalancers");
        String address = "203.0." + ((id >> 8) & 255) + "." + (id & 255);
        JsonObject nb = store.fresh("nodebalancers");
        nb.addProperty("NODEBALANCERID", id);
        nb.addProperty("LABEL", "nodebalancer" + id);
        nb.addProperty("DATACENTERID", id(dc, "DATACENTERID"));
        nb.addProperty("ADDRESS4", address);
        nb.addProperty("ADDRESS6", "2001:db8::" + Integer.toHexString(id));
        nb.addProperty("HOSTNAME", "nb-" + address.replace('.', '-') + "." + str(dc, "ABBR") + ".example.net");
        a.rows("nodebalancers").add(nb);
        return obj("NodeBalancerID", id);
    }

    private static JsonObject nodeBalancerUpdate(Account a, Params p) {
        JsonObject nb = row(a, "nodebalancers", p.id("NodeBalancerID"));
        String label = p.str("Label", str(nb, "LABEL")).trim();
        if (label.isEmpty() || label.length() > 64) throw new ApiError(7, "Label must be 1 to 64 characters");
        int throttle = p.num("ClientConnThrottle", 0, 20, id(nb, "CLIENTCONNTHROTTLE"));
        nb.addProperty("LABEL", label);
        nb.addProperty("CLIENTCONNTHROTTLE", throttle);
        return obj("NodeBalancerID", id(nb, "NODEBALANCERID"));
    }

    private static JsonObject nodeBalancerDelete(Account a, Params p) {
        int id = id(row(a, "nodebalancers", p.id("NodeBalancerID")), "NODEBALANCERID");
        a.rows("nodebalancers").removeIf(n -> id(n, "NODEBALANCERID") == id);
        a.rows("nbconfigs").removeIf(c -> id(c, "NODEBALANCERID") == id);
        a.rows("nodes").removeIf(n -> id(n, "NODEBALANCERID") == id);
        return obj("NodeBalancerID", id);
    }

    private static JsonArray nbConfigList(Account a, Params p) {
        int id = id(row(a, "nodebalancers", p.id("NodeBalancerID")), "NODEBALANCERID");
        Integer configId = p.optNum("ConfigID", 1, MAX);
        return list(children(a, "nbconfigs", "NODEBALANCERID", id), c -> configId == null || id(c, "CONFIGID") == configId);
    }

    private JsonObject nbConfigCreate(Account a, Params p) {
        int nbId = id(row(a, "nodebalancers", p.id("NodeBalancerID")), "NODEBALANCERID");
        JsonObject config = store.fresh("nbconfigs");
        config.addProperty("CONFIGID", 0);
        config.addProperty("NODEBALANCERID", nbId);
        applyNbConfig(a, config, p);
        int id = store.nextId("nbconfigs");
        config.addProperty("CONFIGID", id);
        a.rows("nbconfigs").add(config);
        return obj("ConfigID", id);
    }

    /** Sets the sent fields of a NodeBalancer config; the ones not sent keep their values. */
    private static void applyNbConfig(Account a, JsonObject c, Params p) {
        int port = p.num("Port", 1, 65535, integer(c, "PORT"));
        if (children(a, "nbconfigs", "NODEBALANCERID", id(c, "NODEBALANCERID")).stream()
                .anyMatch(o -> id(o, "PORT") == port && id(o, "CONFIGID") != id(c, "CONFIGID"))) {
            throw new ApiError(7, "Port " + port + " is already used by another configuration");
        }
        String protocol = p.pick("Protocol", str(c, "PROTOCOL"), "http", "https", "tcp");
        String algorithm = p.pick("Algorithm", str(c, "ALGORITHM"), "roundrobin", "leastconn", "source");
        String stickiness = p.pick("Stickiness", str(c, "STICKINESS"), "none", "table", "http_cookie");
        String check = p.pick("check", str(c, "CHECK"), "connection", "http", "http_body");
        int interval = p.num("check_interval", 2, 3600, integer(c, "CHECK_INTERVAL"));
        int timeout = p.num("check_timeout", 1, 30, integer(c, "CHECK_TIMEOUT"));
        int attempts = p.num("check_attempts", 1, 30, integer(c, "CHECK_ATTEMPTS"));
        String path = p.str("check_path", str(c, "CHECK_PATH")), body = p.str("check_body", str(c, "CHECK_BODY"));
        if (!check.equals("connection") && !path.startsWith("/")) throw new ApiError(7, "check_path must start with /");
        if (check.equals("http_body") && body.isEmpty()) throw new ApiError(6, "check_body is required for http_body checks");
        String cert = emptyToNull(p.opt("ssl_cert")), key = emptyToNull(p.opt("ssl_key"));
        if (protocol.equals("https")) {
            // a config without a certificate needs one with its key; a new certificate needs its key
            if (cert == null && str(c, "SSL_FINGERPRINT").isEmpty()) throw new ApiError(6, "ssl_cert is required for https");
            if (key == null && (cert != null || str(c, "SSL_FINGERPRINT").isEmpty())) throw new ApiError(6, "ssl_key is required for https");
            if (cert != null) setCertificate(c, cert);
        } else {
            c.addProperty("SSL_COMMONNAME", "");
            c.addProperty("SSL_FINGERPRINT", "");
        }
        c.addProperty("PORT", port);
        c.addProperty("PROTOCOL", protocol);
        c.addProperty("ALGORITHM", algorithm);
        c.addProperty("STICKINESS", stickiness);
        c.addProperty("CHECK", check);
        c.addProperty("CHECK_INTERVAL", interval);
        c.addProperty("CHECK_TIMEOUT", timeout);
        c.addProperty("CHECK_ATTEMPTS", attempts);
        c.addProperty("CHECK_PATH", path);
        c.addProperty("CHECK_BODY", body);
    }

    /**
     * Keeps only what the API shows of a certificate: its subject's CN and its SHA-1 fingerprint.
     * Text that is not a PEM certificate gives its first line and the digest of the text.
     */
    private static void setCertificate(JsonObject c, String pem) {
        // Nothing serves TLS here, so the certificate and key are dropped once these two shown
        // fields are set. A real NodeBalancer installs them to end HTTPS in front of its nodes.
        String commonName = pem.trim().lines().findFirst().orElse("");
        byte[] encoded = pem.getBytes(StandardCharsets.UTF_8);
        try {
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            encoded = x509.getEncoded();
            Matcher cn = Pattern.compile("(?:^|,)CN=([^,]*)").matcher(x509.getSubjectX500Principal().getName());
            if (cn.find()) commonName = cn.group(1);
        } catch (Exception e) {
            // not a parseable certificate: keep the text rule above
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(encoded);
            c.addProperty("SSL_FINGERPRINT", HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        c.addProperty("SSL_COMMONNAME", commonName);
    }

    private static JsonObject nbConfigDelete(Account a, Params p) {
        JsonObject config = row(a, "nbconfigs", p.id("ConfigID"));
        a.rows("nodes").removeIf(n -> id(n, "CONFIGID") == id(config, "CONFIGID"));
        return delete(a, "nbconfigs", config, "ConfigID");
    }

    private static JsonArray nodeList(Account a, Params p) {
        int configId = id(row(a, "nbconfigs", p.id("ConfigID")), "CONFIGID");
        Integer nodeId = p.optNum("NodeID", 1, MAX);
        return list(children(a, "nodes", "CONFIGID", configId), n -> nodeId == null || id(n, "NODEID") == nodeId);
    }

    private JsonObject nodeCreate(Account a, Params p) {
        JsonObject config = row(a, "nbconfigs", p.id("ConfigID"));
        JsonObject node = store.fresh("nodes");
        node.addProperty("CONFIGID", id(config, "CONFIGID"));
        node.addProperty("NODEBALANCERID", id(config, "NODEBALANCERID"));
        applyNode(node, p);
        int id = store.nextId("nodes");
        node.addProperty("NODEID", id);
        a.rows("nodes").add(node);
        return obj("NodeID", id);
    }

    /** Sets the sent fields of a node; a node at a new address has not been checked yet. */
    private static void applyNode(JsonObject n, Params p) {
        String label = p.str("Label", str(n, "LABEL")).trim();
        if (label.isEmpty() || label.length() > 64) throw new ApiError(7, "Label must be 1 to 64 characters");
        String address = p.str("Address", str(n, "ADDRESS")).trim();
        Matcher m = NODE_ADDRESS.matcher(address);
        if (!m.matches() || !isIpv4(m.group(1)) || Integer.parseInt(m.group(2)) < 1 || Integer.parseInt(m.group(2)) > 65535) {
            throw new ApiError(7, "Address must be an IPv4 address and port, e.g. 192.168.1.10:80");
        }
        int weight = p.num("Weight", 1, 255, integer(n, "WEIGHT"));
        String mode = p.pick("Mode", str(n, "MODE"), "accept", "reject", "drain");
        // No health checks run here, so STATUS is never set to anything but "Unknown" by this
        // server. A real NodeBalancer runs the config's checks and sets each node's status from
        // their results.
        if (!address.equals(str(n, "ADDRESS"))) n.addProperty("STATUS", "Unknown");
        n.addProperty("LABEL", label);
        n.addProperty("ADDRESS", address);
        n.addProperty("WEIGHT", weight);
        n.addProperty("MODE", mode);
    }

    // ---- domains ----

    private static JsonObject domain(Account a, Params p) {
        return row(a, "domains", p.id("DomainID"));
    }

    /** The list; an account without any domain answers "not found". */
    private static JsonArray domainList(Account a, Params p) {
        if (a.rows("domains").isEmpty()) throw new ApiError(5, "No domains found");
        Integer id = p.optNum("DomainID", 1, MAX);
        if (id != null) row(a, "domains", id);
        return list(a.rows("domains"), d -> id == null || id(d, "DOMAINID") == id);
    }

    private JsonObject domainCreate(Account a, Params p) {
        JsonObject domain = store.fresh("domains");
        domain.addProperty("DOMAINID", 0);
        domain.addProperty("TYPE", p.pick("Type", null, "master", "slave"));
        applyDomain(domain, p);
        int id = store.nextId("domains");
        domain.addProperty("DOMAINID", id);
        a.rows("domains").add(domain);
        return obj("DomainID", id);
    }

    /** Sets the sent fields of a domain; a master needs an SOA email, a slave its masters. */
    private void applyDomain(JsonObject d, Params p) {
        String name = p.str("Domain", str(d, "DOMAIN")).trim().toLowerCase(Locale.ROOT);
        if (!HOST_NAME.matcher(name).matches()) throw new ApiError(7, "Domain is not a valid domain name");
        for (Account other : store.accounts.values()) {
            if (other.rows("domains").stream().anyMatch(o -> str(o, "DOMAIN").equals(name) && id(o, "DOMAINID") != id(d, "DOMAINID"))) {
                throw new ApiError(7, "Domain " + name + " already exists");
            }
        }
        String group = p.str("lpm_displayGroup", str(d, "LPM_DISPLAYGROUP")).trim();
        int status = p.num("status", 0, 2, integer(d, "STATUS"));
        if (str(d, "TYPE").equals("master")) {
            String email = p.str("SOA_Email", str(d, "SOA_EMAIL")).trim();
            if (email.isEmpty()) throw new ApiError(6, "SOA_Email is required for a master domain");
            if (!EMAIL.matcher(email).matches()) throw new ApiError(7, "SOA_Email is not a valid email address");
            d.addProperty("SOA_EMAIL", email);
        } else {
            List<String> masters = new ArrayList<>();
            for (String ip : p.str("master_ips", str(d, "MASTER_IPS")).split(";")) {
                if (ip.isBlank()) continue;
                if (!isIpv4(ip.trim()) && !isIpv6(ip.trim())) throw new ApiError(7, "master_ips: " + ip.trim() + " is not an IP address");
                masters.add(ip.trim());
            }
            if (masters.isEmpty()) throw new ApiError(6, "master_ips is required for a slave domain");
            d.addProperty("MASTER_IPS", String.join(";", masters));
        }
        d.addProperty("DOMAIN", name);
        d.addProperty("LPM_DISPLAYGROUP", group);
        d.addProperty("STATUS", status);
    }

    private static JsonObject domainDelete(Account a, Params p) {
        int id = id(domain(a, p), "DOMAINID");
        a.rows("resources").removeIf(r -> id(r, "DOMAINID") == id);
        a.rows("domains").removeIf(d -> id(d, "DOMAINID") == id);
        return obj("DomainID", id);
    }

    private static JsonObject resource(Account a, Params p) {
        int domainId = id(domain(a, p), "DOMAINID"), id = p.id("ResourceID");
        return children(a, "resources", "DOMAINID", domainId).stream().filter(r -> id(r, "RESOURCEID") == id)
                .findFirst().orElseThrow(() -> new ApiError(5, "ResourceID " + id + " not found in this domain"));
    }

    private static JsonArray resourceList(Account a, Params p) {
        int domainId = id(domain(a, p), "DOMAINID");
        Integer id = p.optNum("ResourceID", 1, MAX);
        return list(children(a, "resources", "DOMAINID", domainId), r -> id == null || id(r, "RESOURCEID") == id);
    }

    private JsonObject resourceCreate(Account a, Params p) {
        JsonObject domain = domain(a, p);
        if (!str(domain, "TYPE").equals("master")) throw new ApiError(7, "A slave domain has no records of its own");
        JsonObject r = store.fresh("resources");
        r.addProperty("DOMAINID", id(domain, "DOMAINID"));
        r.addProperty("TYPE", p.pick("Type", null, "ns", "mx", "a", "aaaa", "cname", "txt", "srv"));
        applyResource(r, p, true);
        int id = store.nextId("resources");
        r.addProperty("RESOURCEID", id);
        a.rows("resources").add(r);
        return obj("ResourceID", id);
    }

    /**
     * Sets the sent fields of a record, checked by its type (stored lower-case). The app adds A
     * and AAAA records with one form, so a new A/AAAA record takes its type from the address; an
     * existing one keeps its type and needs an address of its family.
     */
    private static void applyResource(JsonObject r, Params p, boolean creating) {
        String type = str(r, "TYPE");
        String name = p.str("Name", str(r, "NAME")).trim(), target = p.str("Target", str(r, "TARGET")).trim();
        int ttl = p.num("TTL_sec", 0, MAX, integer(r, "TTL_SEC"));
        if (target.isEmpty()) throw new ApiError(6, "Target is required");
        if ((type.equals("cname") || type.equals("srv")) && name.isEmpty()) throw new ApiError(6, "Name is required");
        if (type.equals("a") || type.equals("aaaa")) {
            if (creating && (isIpv4(target) || isIpv6(target))) type = isIpv4(target) ? "a" : "aaaa";
            if (type.equals("a") ? !isIpv4(target) : !isIpv6(target)) {
                throw new ApiError(7, "Target must be an IPv" + (type.equals("a") ? "4" : "6") + " address");
            }
        }
        if (type.equals("mx") || type.equals("srv")) r.addProperty("PRIORITY", p.num("Priority", 0, 255, integer(r, "PRIORITY")));
        if (type.equals("srv")) {
            r.addProperty("WEIGHT", p.num("Weight", 0, 255, integer(r, "WEIGHT")));
            r.addProperty("PORT", p.num("Port", 1, 65535, integer(r, "PORT")));
            String protocol = str(r, "PROTOCOL");
            r.addProperty("PROTOCOL", p.pick("Protocol", protocol.isEmpty() ? "tcp" : protocol, "tcp", "udp", "tls", "xmpp"));
            // the name is stored with its protocol (_sip._udp); the app's form shows the service part
            name = name.replaceFirst("\\._(tcp|udp|tls|xmpp)$", "") + "._" + str(r, "PROTOCOL");
        }
        r.addProperty("TYPE", type);
        r.addProperty("NAME", name);
        r.addProperty("TARGET", target);
        r.addProperty("TTL_SEC", ttl);
    }

    // ---- graphs ----

    /** A PNG of the asked size for a linode or NodeBalancer of the key's account; else 403/404/400. */
    private void graph(HttpExchange ex, Params p) throws IOException {
        int width, height;
        long seed;
        try {
            synchronized (store) {
                Account a = session(p.opt("apikey"));
                width = p.num("width", 1, 4000, null);
                height = p.num("height", 1, 4000, null);
                String span = p.pick("span", null, "eight_hours", "daily", "fourteen_days");
                String graph;
                int target;
                if (p.opt("linode") != null) {
                    target = id(row(a, "linodes", p.id("linode")), "LINODEID");
                    graph = p.pick("graph", null, "cpu", "net", "io");
                } else {
                    target = id(row(a, "nodebalancers", p.id("nbid")), "NODEBALANCERID");
                    graph = p.pick("graph", null, "connections", "nb-traffic");
                }
                // The line in the picture comes from this seed alone, so the same target, graph
                // and span always give the same picture at a given size. The real stats page draws
                // measured usage instead.
                seed = Objects.hash(target, graph, span);
            }
        } catch (ApiError e) {
            int status = e.code == 4 ? 403 : e.code == 5 ? 404 : 400;
            send(ex, status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", png(width, height, seed));
    }

    /** A flat background with a deterministic random-walk line. */
    private static byte[] png(int width, int height, long seed) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF5F5F5));
        g.fillRect(0, 0, width, height);
        Random random = new Random(seed);
        int points = Math.max(2, Math.min(width, 48));
        int[] xs = new int[points], ys = new int[points];
        double level = 0.5;
        for (int i = 0; i < points; i++) {
            level = Math.min(0.95, Math.max(0.05, level + (random.nextDouble() - 0.5) * 0.3));
            xs[i] = i * (width - 1) / (points - 1);
            ys[i] = (int) Math.round((height - 1) * (1 - level));
        }
        g.setColor(new Color(0x2E7D32));
        g.setStroke(new BasicStroke(Math.max(1, height / 100f)));
        g.drawPolyline(xs, ys, points);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- shared helpers ----

    /** A row of the account by id; error 5 when the account has none. */
    private static JsonObject row(Account a, String table, int id) {
        String idField = Store.ID_FIELDS.get(table);
        for (JsonObject row : a.rows(table)) {
            if (id(row, idField) == id) return row;
        }
        throw new ApiError(5, idField + " " + id + " not found");
    }

    private static List<JsonObject> children(Account a, String table, String parentField, int parentId) {
        return a.rows(table).stream().filter(r -> id(r, parentField) == parentId).toList();
    }

    private static JsonArray list(List<JsonObject> rows, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        rows.stream().filter(keep).forEach(out::add);
        return out;
    }

    /** Updates a row all or nothing: the changes are applied to a copy and kept if they pass. */
    private static JsonObject update(JsonObject row, Consumer<JsonObject> apply) {
        JsonObject copy = row.deepCopy();
        apply.accept(copy);
        copy.entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
        return obj();
    }

    private static JsonObject delete(Account a, String table, JsonObject row, String idName) {
        a.rows(table).remove(row);
        return obj(idName, id(row, Store.ID_FIELDS.get(table)));
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            String key = (String) keysAndValues[i];
            if (value instanceof Double d && d == Math.rint(d)) o.addProperty(key, d.longValue());
            else if (value instanceof Number n) o.addProperty(key, n);
            else o.addProperty(key, String.valueOf(value));
        }
        return o;
    }

    private static int id(JsonObject o, String field) {
        return o.get(field).getAsInt();
    }

    private static Integer integer(JsonObject o, String field) {
        return o.has(field) ? o.get(field).getAsInt() : null;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static boolean isIpv4(String s) {
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    private static boolean isIpv6(String s) {
        if (!s.contains(":") || !s.matches("[0-9A-Fa-f:.]+")) return false;
        try {
            return InetAddress.getByName(s).getAddress().length == 16; // a literal: no lookup
        } catch (IOException e) {
            return false;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    private static String randomKey(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) key.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return key.toString();
    }
}
