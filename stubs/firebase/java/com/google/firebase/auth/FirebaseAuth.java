// Stand-in for Firebase (not served by any registry): only the members this app calls.
// Signs in, per process, the user of a phone whose SMS code was given right; the uid is the same
// for the same phone every time.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private String languageCode;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** The language of the SMS texts. */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phone = PhoneAuthProvider.phoneForCode(credential.verificationId, credential.code);
        if (phone == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The SMS verification code is invalid (" + languageCode + ")."));
        }
        currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString());
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
