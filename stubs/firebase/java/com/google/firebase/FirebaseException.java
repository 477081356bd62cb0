// Stand-in for Firebase (not served by any registry): only the members this app calls.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
