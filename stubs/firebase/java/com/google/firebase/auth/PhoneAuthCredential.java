// Stand-in for Firebase (not served by any registry): only the members this app calls.
package com.google.firebase.auth;

/**
 * A verification id and the code typed for it.
 */
public class PhoneAuthCredential {
    final String verificationId;
    final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }
}
