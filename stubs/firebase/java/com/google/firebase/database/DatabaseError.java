// Stand-in for Firebase (not served by any registry): only the members this app calls.
package com.google.firebase.database;

public class DatabaseError {
}
