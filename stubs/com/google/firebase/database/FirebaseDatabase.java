// Stand-in for the Firebase Realtime Database client (no server can be had). The whole database
// is one JSON tree in memory, shared by every reference in the process, so two tills in one
// process see each other's writes. Beans go in and come out through Gson, field by field. After
// each write, every listener whose node changed is told on the main looper; a listener that is
// added is first told what is there now. Nothing here fails, so no listener is ever cancelled.
// A run empties the tree with getReference().removeValue().
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class FirebaseDatabase {

    static final Gson GSON = new Gson();
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private JsonElement root; // null while the database is empty
    private final List<Registration> registrations = new ArrayList<>();
    private final AtomicLong pushCount = new AtomicLong();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /** Keys follow each other in time, so children keep the order they were pushed in. */
    String pushKey() {
        return System.currentTimeMillis() + "-" + pushCount.incrementAndGet();
    }

    synchronized void set(List<String> path, JsonElement value) {
        List<JsonElement> before = new ArrayList<>();
        for (Registration r : registrations) {
            before.add(copy(get(r.path)));
        }
        root = put(root, path, 0, value);
        for (int i = 0; i < registrations.size(); i++) {
            tell(registrations.get(i), before.get(i), false);
        }
    }

    synchronized void listen(List<String> path, Object listener, boolean once) {
        Registration r = new Registration(path, listener, once);
        if (!once) {
            registrations.add(r);
        }
        tell(r, null, true);
    }

    synchronized void unlisten(List<String> path, Object listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    /** Posts the events that take the node of r from its old value to its value now. */
    private void tell(Registration r, JsonElement old, boolean first) {
        JsonElement now = copy(get(r.path));
        if (!first && Objects.equals(old, now)) {
            return;
        }
        String key = r.path.isEmpty() ? null : r.path.get(r.path.size() - 1);
        if (r.listener instanceof ValueEventListener) {
            post(r, () -> ((ValueEventListener) r.listener).onDataChange(new DataSnapshot(key, now)));
            return;
        }
        ChildEventListener listener = (ChildEventListener) r.listener;
        JsonObject was = old != null && old.isJsonObject() ? old.getAsJsonObject() : new JsonObject();
        JsonObject is = now != null && now.isJsonObject() ? now.getAsJsonObject() : new JsonObject();
        for (Map.Entry<String, JsonElement> child : was.entrySet()) {
            if (!is.has(child.getKey())) {
                post(r, () -> listener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue())));
            }
        }
        String previous = null;
        for (Map.Entry<String, JsonElement> child : is.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            String before = previous;
            if (!was.has(child.getKey())) {
                post(r, () -> listener.onChildAdded(snapshot, before));
            } else if (!was.get(child.getKey()).equals(child.getValue())) {
                post(r, () -> listener.onChildChanged(snapshot, before));
            }
            previous = child.getKey();
        }
    }

    /** An event reaches a listener only if it is still registered when the looper runs it. */
    private void post(Registration r, Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!r.once && !registrations.contains(r)) {
                    return;
                }
            }
            event.run();
        });
    }

    private JsonElement get(List<String> path) {
        JsonElement node = root;
        for (String key : path) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
        }
        return node;
    }

    /** Puts value (null: nothing) at path below node, and gives the node back, null once empty. */
    private static JsonElement put(JsonElement node, List<String> path, int i, JsonElement value) {
        if (i == path.size()) {
            return value;
        }
        JsonObject object = node != null && node.isJsonObject() ? node.getAsJsonObject() : new JsonObject();
        JsonElement child = put(object.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            object.remove(path.get(i));
        } else {
            object.add(path.get(i), child);
        }
        return object.size() == 0 ? null : object;
    }

    private static JsonElement copy(JsonElement value) {
        return value == null ? null : value.deepCopy();
    }

    private static class Registration {
        final List<String> path;
        final Object listener;
        final boolean once;

        Registration(List<String> path, Object listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
