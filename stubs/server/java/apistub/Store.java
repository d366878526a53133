// Part of the API server stand-in (see ApiServer): the in-memory accounts loaded from seed.json.
package apistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server's in-memory state, loaded from seed.json: the catalogue (plans, data centres,
 * distributions, NodeBalancer plan), the accounts with their objects, the signed-in keys and the
 * id counters. Objects are JSON objects whose field names are the ones the app's models read.
 */
final class Store {

    /** Each account table and the id field of its rows. */
    static final Map<String, String> ID_FIELDS = Map.of(
            "linodes", "LINODEID", "configs", "ConfigID", "disks", "DISKID", "jobs", "JOBID",
            "nodebalancers", "NODEBALANCERID", "nbconfigs", "CONFIGID", "nodes", "NODEID",
            "domains", "DOMAINID", "resources", "RESOURCEID");

    static final class Account {
        final String username;
        final String password;
        /** The two-factor token, or null when the account has none. */
        final String token;
        final JsonObject info;
        final Map<String, List<JsonObject>> tables = new HashMap<>();

        Account(JsonObject seed) {
            username = seed.get("username").getAsString();
            password = seed.get("password").getAsString();
            token = seed.has("token") ? seed.get("token").getAsString() : null;
            info = seed.getAsJsonObject("info");
        }

        List<JsonObject> rows(String table) {
            return tables.get(table);
        }
    }

    record Session(Account account, long expiresAt) {
    }

    final JsonObject catalogue;
    /** Accounts by lower-case user name. */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();

    static Store load() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("apistub/seed.json is not on the class path");
            return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Store(JsonObject seed) {
        catalogue = seed;
        for (JsonElement element : seed.getAsJsonArray("accounts")) {
            JsonObject source = element.getAsJsonObject();
            Account account = new Account(source);
            for (Map.Entry<String, String> table : ID_FIELDS.entrySet()) {
                List<JsonObject> rows = new ArrayList<>();
                if (source.has(table.getKey())) {
                    for (JsonElement row : source.getAsJsonArray(table.getKey())) {
                        JsonObject seeded = row.getAsJsonObject();
                        fresh(table.getKey()).entrySet().forEach(e -> {
                            if (!seeded.has(e.getKey())) seeded.add(e.getKey(), e.getValue());
                        });
                        rows.add(seeded);
                        lastIds.merge(table.getKey(), seeded.get(table.getValue()).getAsInt(), Math::max);
                    }
                }
                account.tables.put(table.getKey(), rows);
            }
            // a linode's totals always follow its plan
            for (JsonObject linode : account.rows("linodes")) {
                setPlan(linode, avail("plans", "PLANID", linode.get("PLANID").getAsInt()));
            }
            accounts.put(account.username.toLowerCase(Locale.ROOT), account);
        }
    }

    /** A new row of the table holding the seed's default fields. */
    JsonObject fresh(String table) {
        JsonObject defaults = catalogue.getAsJsonObject("defaults").getAsJsonObject(table);
        return defaults == null ? new JsonObject() : defaults.deepCopy();
    }

    /** The next id of a table: ids are per server and increasing. */
    int nextId(String table) {
        return lastIds.merge(table, 1, Integer::sum);
    }

    /** A catalogue entry by id, or null. */
    JsonObject avail(String list, String idField, int id) {
        for (JsonElement e : catalogue.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(idField).getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    static void setPlan(JsonObject linode, JsonObject plan) {
        linode.addProperty("PLANID", plan.get("PLANID").getAsInt());
        linode.addProperty("TOTALRAM", plan.get("RAM").getAsInt());
        linode.addProperty("TOTALHD", plan.get("DISK").getAsInt() * 1024);
        linode.addProperty("TOTALXFER", plan.get("XFER").getAsInt());
    }
}
