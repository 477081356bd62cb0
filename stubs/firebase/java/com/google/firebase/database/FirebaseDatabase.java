// Stand-in for Firebase (not served by any registry): only the members this app calls.
// One in-memory JSON tree per process, seeded from /firebase-seed.json. A write notifies, on the
// main thread, the listeners of its path, of the path's parents and of its children; a new
// listener gets the current value.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {
    /**
     * Gson maps private fields too, unlike Firebase, which maps public fields and getters.
     */
    static final Gson gson = new Gson();
    private static FirebaseDatabase instance;

    private final JsonObject root;
    private final List<Query> queries = new ArrayList<>();
    private final List<ValueEventListener> listeners = new ArrayList<>();

    /**
     * Starts from a classpath JSON file and keeps everything in memory, unlike Firebase, which
     * syncs with its backend. A missing file throws IllegalStateException.
     */
    private FirebaseDatabase() {
        try (Reader seed = new InputStreamReader(
                FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json"), StandardCharsets.UTF_8)) {
            root = gson.fromJson(seed, JsonObject.class);
        } catch (Exception e) {
            throw new IllegalStateException("firebase-seed.json", e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized JsonElement get(String path) {
        JsonElement node = root;
        for (String key : keys(path)) {
            if (!node.isJsonObject() || (node = node.getAsJsonObject().get(key)) == null) {
                return null;
            }
        }
        return node.deepCopy();
    }

    synchronized void set(String path, Object value) {
        String[] keys = keys(path);
        JsonObject parent = root;
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement child = parent.get(keys[i]);
            if (child == null || !child.isJsonObject()) {
                child = new JsonObject();
                parent.add(keys[i], child);
            }
            parent = child.getAsJsonObject();
        }
        JsonElement json = value == null ? null : gson.toJsonTree(value);
        if (json == null || json.isJsonNull()) {
            parent.remove(keys[keys.length - 1]);
        } else {
            parent.add(keys[keys.length - 1], json);
        }
        for (int i = 0; i < queries.size(); i++) {
            String watched = queries.get(i).path;
            if (watched.equals(path) || path.startsWith(watched + "/") || watched.startsWith(path + "/")) {
                deliver(watched, listeners.get(i));
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        queries.add(query);
        listeners.add(listener);
        deliver(query.path, listener);
    }

    /**
     * Drops the listener from every path it was added on, whichever Query asks. Firebase removes
     * it from that query only.
     */
    synchronized void unlisten(ValueEventListener listener) {
        int i;
        while ((i = listeners.indexOf(listener)) >= 0) {
            listeners.remove(i);
            queries.remove(i);
        }
    }

    void deliver(String path, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(get(path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    static String[] keys(String path) {
        return path.replaceAll("^/+|/+$", "").split("/+");
    }
}
