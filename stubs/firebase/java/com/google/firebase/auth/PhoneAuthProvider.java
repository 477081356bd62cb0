// Stand-in for Firebase (not served by any registry): only the members this app calls.
// verifyPhoneNumber makes a six-digit code, writes the SMS it would send to the log (tag
// "PhoneAuthProvider") and calls onCodeSent on the main thread; a phone not in "+digits" form
// fails with invalid credentials. Asked again with the same callbacks before the timeout, it sends
// no second SMS unless handed the ForceResendingToken from onCodeSent. getCredential refuses a
// missing id or code.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    // verification id -> {phone, code}
    private static final Map<String, String[]> sent = new HashMap<>();
    // callbacks -> end of their pending verification, SystemClock.elapsedRealtime() ms
    private static final Map<OnVerificationStateChangedCallbacks, Long> pending = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public void verifyPhoneNumber(final String phone, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken forceResendingToken) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phone == null || !phone.matches("\\+\\d+")) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "The format of the phone number provided is incorrect."));
                }
            });
            return;
        }
        synchronized (pending) {
            Long end = pending.get(callbacks);
            if (forceResendingToken == null && end != null && SystemClock.elapsedRealtime() < end) {
                return;
            }
            pending.put(callbacks, SystemClock.elapsedRealtime() + unit.toMillis(timeout));
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (sent) {
            sent.put(verificationId, new String[]{phone, code});
        }
        Log.i("PhoneAuthProvider", "SMS to " + phone + ": " + code + " is your verification code.");
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        if (verificationId == null || verificationId.isEmpty() || code == null || code.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The phone the code was sent to, or null when the code is not the one sent for that id. */
    static String phoneForCode(String verificationId, String code) {
        synchronized (sent) {
            String[] phoneAndCode = sent.get(verificationId);
            return phoneAndCode != null && phoneAndCode[1].equals(code) ? phoneAndCode[0] : null;
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    public static class ForceResendingToken {
    }
}
