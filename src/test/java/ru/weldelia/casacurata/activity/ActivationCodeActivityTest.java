/*
 * Tests the SMS-code screen as it opens for signing in with an existing card. The screen sends a
 * code on start and keeps code entry disabled during a 20 s countdown. Each test reads the sent
 * code from the log through smsCode and runs the countdown forward on the main looper.
 */
package ru.weldelia.casacurata.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import ru.weldelia.casacurata.AppTestBase;
import ru.weldelia.casacurata.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivationCodeActivityTest extends AppTestBase {

    /**
     * These are the extras the card screen passes on. The phone is in full international form, and
     * is_registration is false because the card already exists.
     */
    private ActivationCodeActivity openForCard() {
        return open(ActivationCodeActivity.class, new Intent()
                .putExtra("phone", "+37369123456")
                .putExtra("card_number", "2000123")
                .putExtra("card_guid", GUID)
                .putExtra("is_registration", false));
    }

    @Test
    public void wrongCodeShowsTheBadCodeError() throws Exception {
        ActivationCodeActivity activity = openForCard();
        String code = smsCode();
        // Types a code that is certain to differ from the one sent: if the sent code is "000000",
        // the test types "111111" instead.
        enterSmsCode(activity, code.equals("000000") ? "111111" : "000000");
        assertEquals(activity.getString(R.string.bad_activation_code), dialogMessage());
        // A rejected code must not lead to any next screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void activationWithoutACodeShowsTheBadCodeError() throws Exception {
        ActivationCodeActivity activity = openForCard();
        enterSmsCode(activity, "");
        assertEquals(activity.getString(R.string.bad_activation_code), dialogMessage());
    }

    @Test
    public void codeNotReceivedRestartsTheCountdownWithANewCode() throws Exception {
        ActivationCodeActivity activity = openForCard();
        assertFalse(activity.findViewById(R.id.edActivationCode).isEnabled());
        // Once the 20 s run out, the "code not received" button appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btCodeNotRecieved).getVisibility());
        String first = smsCode();

        click(activity, R.id.btCodeNotRecieved);
        assertEquals(activity.getString(R.string.sms_resend), dialogMessage());
        // The log is cleared before OK, so that every code read afterwards can only come from the
        // resend.
        ShadowLog.clear();
        clickDialogOk();
        // After a resend, the countdown starts again: activation is disabled and the resend button
        // is hidden.
        assertFalse(activity.findViewById(R.id.btActivation).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.btCodeNotRecieved).getVisibility());
        assertNotEquals(first, smsCode());

        // The resent code completes activation and leads on to profile confirmation.
        enterSmsCode(activity, smsCode());
        next(activity, ConfirmProfileActivity.class);
    }
}
