// Stand-in for Firebase (not served by any registry): only the members this app calls.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(database, path + "/" + key);
    }

    /** Stores the value's JSON form (public fields, nulls left out); null removes the node. */
    public void setValue(Object value) {
        database.set(path, value);
    }
}
