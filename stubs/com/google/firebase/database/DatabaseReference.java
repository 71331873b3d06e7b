// Stand-in for a Firebase Realtime Database reference: a path into the in-memory tree of
// FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The path may hold several keys split by "/", as "uid/3/orders". */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new unique key; nothing is written until its value is set. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The bean is kept as the JSON tree Gson makes of it; null removes the node. */
    public void setValue(Object value) {
        database.set(path, value == null ? null : FirebaseDatabase.GSON.toJsonTree(value));
    }

    public void removeValue() {
        database.set(path, null);
    }

    public void addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, false);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, true);
    }

    public void addChildEventListener(ChildEventListener listener) {
        database.listen(path, listener, false);
    }

    public void removeEventListener(Object listener) {
        database.unlisten(path, listener);
    }
}
