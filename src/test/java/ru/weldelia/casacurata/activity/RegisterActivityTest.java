/*
 * Drives the registration screens against the stub server. A helper fills every field, presses
 * register and types the SMS code on the code screen that must open next. The tests cover a new
 * phone that reaches the main screen, with the server, preference and Firebase records this
 * leaves, and a phone with a card that ends on a dialog. A third test checks that errors come one
 * at a time, in form order.
 */
package ru.weldelia.casacurata.activity;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import ru.weldelia.casacurata.AppTestBase;
import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.repository.PreferenceRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTestBase {

    /** Fills the whole form, sends it and enters the SMS code; returns the code screen. */
    private ActivationCodeActivity registerWithCode(String phone) throws Exception {
        RegisterActivity activity = open(RegisterActivity.class, null);
        type(activity, R.id.edFio, "Ana Ciobanu");
        type(activity, R.id.edBirthday, "05.11.1992");
        type(activity, R.id.edCity, "Bălți");
        type(activity, R.id.edScope, "IT");
        click(activity, R.id.btWoman);
        type(activity, R.id.edCountryCode, "+373");
        type(activity, R.id.edPhone, phone);
        click(activity, R.id.btRegisterOrConfirm);
        ActivationCodeActivity code = next(activity, ActivationCodeActivity.class);
        enterSmsCode(code, smsCode());
        return code;
    }

    @Test
    public void newCardHolderRegistersThroughTheSmsCode() throws Exception {
        next(registerWithCode("68000111"), MainActivity.class);

        JsonObject holder = null;
        // The country code and local phone are joined, so "+373" and "68000111" give
        // "+37368000111". If no holder matches, holder stays null and the assertions below fail
        // with a NullPointerException.
        for (JsonElement h : server.data.getAsJsonArray("holders")) {
            if (h.getAsJsonObject().get("phone").getAsString().equals("+37368000111")) {
                holder = h.getAsJsonObject();
            }
        }
        // The form's dd.MM.yyyy birthday reaches the server as yyyy-MM-dd, and Bălți arrives as
        // city id 2.
        assertEquals("1992-11-05", holder.get("birthday").getAsString());
        assertEquals("2", holder.get("cityid").getAsString());
        assertEquals(1, holder.get("sex").getAsInt());

        // Preferences keep the values as typed: the birthday in the form's format, and the country
        // code apart from the phone.
        PreferenceRepository pref = PreferenceRepository.current();
        assertEquals(holder.get("card_guid").getAsString(), pref.getCardGuid());
        assertEquals(holder.get("card_number").getAsString(), pref.getCardNumber());
        assertEquals("05.11.1992", pref.getBirthday());
        assertEquals("Bălți", pref.getCity());
        assertEquals("Ana Ciobanu", pref.getUserName());
        assertEquals("+373", pref.getPhoneCountry());
        assertEquals("68000111", pref.getPhone());
        // Both Firebase records hold the joined number, one under the signed-in uid and one under
        // the card guid.
        assertEquals("+37368000111", read("users/" + MainApplication.currentUser.getUid() + "/phone", String.class));
        assertEquals("+37368000111", read("sessions/" + pref.getCardGuid() + "/phone", String.class));
        assertEquals(true, pref.getProfileConfirmed());
    }

    @Test
    public void phoneThatHasACardGetsTheServersText() throws Exception {
        ActivationCodeActivity code = registerWithCode("69123456");
        // No activity is started, so the dialog, whose text contains the full number, is the only
        // outcome.
        waitFor(() -> dialogMessage().contains("+37369123456"));
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreReportedInOrder() throws Exception {
        RegisterActivity activity = open(RegisterActivity.class, null);
        // Each row holds the view, the text to type (null means click it) and the message expected
        // before that entry. For example, "373" is still refused with bad_contry_code until it
        // becomes "+373", and the seven-digit "6800011" gets bad_phone_number.
        Object[][] steps = {
                {R.id.edFio, "Ana Ciobanu", R.string.bad_fio},
                {R.id.edBirthday, "05.11.1992", R.string.bad_birthday},
                {R.id.edCity, "Bălți", R.string.bad_city},
                {R.id.edScope, "IT", R.string.bad_sfera},
                {R.id.btMan, null, R.string.bad_gender},
                {R.id.edCountryCode, "373", R.string.bad_country},
                {R.id.edCountryCode, "+373", R.string.bad_contry_code},
                {R.id.edPhone, "6800011", R.string.bad_phone},
                {R.id.edPhone, "68000111", R.string.bad_phone_number},
        };
        for (Object[] step : steps) {
            click(activity, R.id.btRegisterOrConfirm);
            assertEquals(activity.getString((Integer) step[2]), dialogMessage());
            if (step[1] == null) {
                click(activity, (Integer) step[0]);
            } else {
                type(activity, (Integer) step[0], (String) step[1]);
            }
        }
        click(activity, R.id.btRegisterOrConfirm);
        Intent started = started(activity, ActivationCodeActivity.class);
        assertEquals("+37368000111", started.getStringExtra("phone"));
        // The man button gives sex 0. A result of -1 would mean the extra is missing.
        assertEquals(0, started.getIntExtra("sex", -1));
    }
}
