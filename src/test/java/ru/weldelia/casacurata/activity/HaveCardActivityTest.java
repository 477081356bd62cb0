/*
 * Tests the screen where the user enters a card and phone, end to end against the local server. It
 * covers card plus phone, phone alone with the card looked up by phone, a malformed phone, a phone
 * with no card, a card and phone that do not match, and the language switch. fill opens the
 * screen, types the three fields and taps the button. Results are checked through the next screen,
 * the preferences, the server's request log and paths in the database.
 */
package ru.weldelia.casacurata.activity;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.weldelia.casacurata.AppTestBase;
import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.data.model.SessionInfo;
import ru.weldelia.casacurata.data.model.User;
import ru.weldelia.casacurata.repository.PreferenceRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HaveCardActivityTest extends AppTestBase {

    /**
     * The field with id edActivationCode holds the card number on this screen.
     */
    private HaveCardActivity fill(String countryCode, String phone, String card) {
        HaveCardActivity activity = open(HaveCardActivity.class, null);
        type(activity, R.id.edCountryCode, countryCode);
        type(activity, R.id.edPhone, phone);
        type(activity, R.id.edActivationCode, card);
        click(activity, R.id.btActivation);
        return activity;
    }

    @Test
    public void signInWithCardThroughTheSmsCode() throws Exception {
        ActivationCodeActivity code = next(fill("+373", "69123456", "2000123"), ActivationCodeActivity.class);
        // The card GUID is stored before the SMS step starts.
        assertEquals(GUID, PreferenceRepository.current().getCardGuid());
        assertEquals("2000123", code.getIntent().getStringExtra("card_number"));

        enterSmsCode(code, smsCode());
        next(code, ConfirmProfileActivity.class);

        String uid = MainApplication.currentUser.getUid();
        // Once the code is accepted, the user record links the uid to the card GUID. It stores the
        // country code and number joined together, so "+373" and "69123456" become "+37369123456".
        User user = read("users/" + uid, User.class);
        assertEquals(GUID, user.card_guid);
        assertEquals("+37369123456", user.phone);
        SessionInfo session = read("sessions/" + GUID, SessionInfo.class);
        assertEquals("2000123", session.card_number);
        // The session and the user record carry the same device token.
        assertEquals(user.fmc_token, session.fmc_token);
        // Only the leading "20" of the year is checked, not an exact time.
        assertTrue(session.date_sign_in.startsWith("20"));
    }

    @Test
    public void signInByPhoneAloneLooksTheCardUp() throws Exception {
        // An empty card field makes the screen look the card up by phone, as the request log
        // shows.
        ActivationCodeActivity code = next(fill("+373", "69123456", ""), ActivationCodeActivity.class);
        assertEquals(GUID, PreferenceRepository.current().getCardGuid());
        assertTrue(server.requests.contains("/api/getCardInfoByPhone"));

        enterSmsCode(code, smsCode());
        next(code, ConfirmProfileActivity.class);
        // The card number found by phone is stored under both the user and the session.
        assertEquals("2000123", read("users/" + MainApplication.currentUser.getUid() + "/card_number", String.class));
        assertEquals("2000123", read("sessions/" + GUID + "/card_number", String.class));
    }

    @Test
    public void badPhoneIsRefusedWithAToast() throws Exception {
        // A country code without the plus and a nine-digit number are refused with a toast, and no
        // next screen starts.
        HaveCardActivity activity = fill("373", "691234567", "");
        assertEquals(activity.getString(R.string.bad_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void phoneWithoutACardGetsTheServiceError() throws Exception {
        HaveCardActivity activity = fill("+373", "60000000", "");
        // The server's answer arrives asynchronously, so the test waits until the dialog shows the
        // service error.
        waitFor(() -> dialogMessage().equals(activity.getString(R.string.error_service_error)));
        // After the error, the activation button is visible and no next screen has started.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btActivation).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cardAndPhoneThatDoNotMatchReachActivationFailed() throws Exception {
        // The failed screen's message quotes both the joined phone and the card number.
        ActivationFailedActivity failed = next(fill("+373", "79654321", "2000123"), ActivationFailedActivity.class);
        String message = text(failed.getWindow().getDecorView(), R.id.tvMessage);
        assertTrue(message, message.contains("+37379654321") && message.contains("2000123"));
        click(failed, R.id.btClose);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void languageLabelSwitchesTheScreenToRussianAndBack() throws Exception {
        HaveCardActivity ro = open(HaveCardActivity.class, null);
        // The locale is "ro" for each test, so the label shows the code of the other language.
        assertEquals("RU", text(ro.getWindow().getDecorView(), R.id.tvLang));
        click(ro, R.id.tvLang);
        // Switching the language finishes this screen and starts it again; next opens the new
        // instance.
        assertTrue(ro.isFinishing());

        HaveCardActivity ru = next(ro, HaveCardActivity.class);
        assertEquals("RO", text(ru.getWindow().getDecorView(), R.id.tvLang));
        assertEquals("Получить код", text(ru.getWindow().getDecorView(), R.id.btActivation));
        // The chosen language is stored in the preferences and so outlives the restart.
        assertEquals("ru", PreferenceRepository.current().getLocaleCode());

        click(ru, R.id.tvLang);
        HaveCardActivity back = next(ru, HaveCardActivity.class);
        assertEquals("RU", text(back.getWindow().getDecorView(), R.id.tvLang));
        assertEquals("Primește codul", text(back.getWindow().getDecorView(), R.id.btActivation));
    }
}
