// Stands in for: the servers' database (users, tables, reasons, NG log, schedules, cases, labels...),
// kept in memory from stubs/seed.json while the stand-ins run; load() goes back to the seed.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Records {
    /** Project root (cwd unless -Dstandin.root=...). */
    static final File ROOT = new File(System.getProperty("standin.root", "."));

    private final File seed;
    private JSONObject root;

    public Records(File seed) {
        this.seed = seed;
        load();
    }

    /** (Re)loads every record from the seed file. */
    public synchronized void load() {
        try {
            root = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + seed + ": " + e.getMessage(), e);
        }
    }

    /** The rows under a top-level key (an empty list is created when the key is missing). */
    public synchronized JSONArray list(String key) {
        JSONArray a = root.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            put(root, key, a);
        }
        return a;
    }

    /** Rows of `key` whose `field` equals `value` (compared as text). */
    public synchronized List<JSONObject> where(String key, String field, Object value) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = list(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject row = a.optJSONObject(i);
            if (row != null && row.has(field) && row.optString(field).equals(String.valueOf(value))) out.add(row);
        }
        return out;
    }

    /** The first row of `key` whose `field` equals `value`, or null. */
    public synchronized JSONObject find(String key, String field, Object value) {
        List<JSONObject> rows = where(key, field, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized JSONObject add(String key, JSONObject row) {
        list(key).put(row);
        return row;
    }

    /** Removes the rows of `key` whose `field` equals `value`; returns how many went. */
    public synchronized int remove(String key, String field, Object value) {
        JSONArray a = list(key), kept = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject row = a.optJSONObject(i);
            if (row == null || !row.optString(field).equals(String.valueOf(value))) kept.put(a.opt(i));
        }
        put(root, key, kept);
        return a.length() - kept.length();
    }

    public synchronized JSONObject root() {
        return root;
    }

    /** The app's shipped settings (src/main/res/raw/settings.properties); empty if absent. */
    public static Properties settings() {
        Properties p = new Properties();
        File f = new File(ROOT, "src/main/res/raw/settings.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
