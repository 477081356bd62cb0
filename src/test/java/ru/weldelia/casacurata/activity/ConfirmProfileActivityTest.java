/*
 * Tests the profile confirmation screen. It checks that the form fills from the card holder data
 * on the server and that the date, city and scope pickers write into their fields. It also checks
 * that an edited profile reaches the server, the preferences and the user record in the database,
 * and that a missing card GUID sends the user back to StartupActivity.
 */
package ru.weldelia.casacurata.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.weldelia.casacurata.AppTestBase;
import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.data.model.User;
import ru.weldelia.casacurata.repository.PreferenceRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfirmProfileActivityTest extends AppTestBase {

    private ConfirmProfileActivity openLoaded() throws Exception {
        signInWithSession();
        // An empty User record is written at users/<uid> before the screen opens;
        // editedProfileIsSentAndKept later reads the same path back with the edited fields filled
        // in.
        MainApplication.database.getReference("users").child(MainApplication.currentUser.getUid()).setValue(new User());
        ConfirmProfileActivity activity = open(ConfirmProfileActivity.class, null);
        // The name field fills only after the holder data arrives asynchronously, so the test
        // waits for it before touching the form.
        waitFor(() -> !text(activity.getWindow().getDecorView(), R.id.edFio).isEmpty());
        return activity;
    }

    @Test
    public void editedProfileIsSentAndKept() throws Exception {
        ConfirmProfileActivity activity = openLoaded();
        type(activity, R.id.edFio, "Ion Popescu-Lungu");
        click(activity, R.id.btWoman);
        click(activity, R.id.btRegisterOrConfirm);
        // Reaching MainActivity shows that the send succeeded.
        next(activity, MainActivity.class);

        // The server keeps what was posted under "holders". The woman button is stored there as
        // the int 1, and in the user record as the string "1".
        JsonObject holder = server.data.getAsJsonArray("holders").get(0).getAsJsonObject();
        assertEquals("Ion Popescu-Lungu", holder.get("name").getAsString());
        assertEquals(1, holder.get("sex").getAsInt());
        assertEquals("Ion Popescu-Lungu", PreferenceRepository.current().getUserName());
        assertEquals(true, PreferenceRepository.current().getProfileConfirmed());
        User user = read("users/" + MainApplication.currentUser.getUid(), User.class);
        assertEquals("Ion Popescu-Lungu", user.name);
        assertEquals("+37369123456", user.phone);
        assertEquals("1", user.sex);
    }

    @Test
    public void formIsFilledFromUserInfoAndThePickersFillTheirFields() throws Exception {
        ConfirmProfileActivity activity = openLoaded();
        assertEquals("27.03.1985", text(activity.getWindow().getDecorView(), R.id.edBirthday));
        assertEquals("Chișinău", text(activity.getWindow().getDecorView(), R.id.edCity));
        assertEquals("Comerț", text(activity.getWindow().getDecorView(), R.id.edScope));
        assertEquals("+373", text(activity.getWindow().getDecorView(), R.id.edCountryCode));
        assertEquals("69123456", text(activity.getWindow().getDecorView(), R.id.edPhone));
        assertEquals(Color.WHITE, ((Button) activity.findViewById(R.id.btMan)).getCurrentTextColor());

        click(activity, R.id.edBirthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1985, picker.getDatePicker().getYear());
        // DatePicker months are zero-based, so month 2 is March, as in "27.03.1985".
        assertEquals(2, picker.getDatePicker().getMonth());
        // Year 1986, month 4 and day 2 mean 2 May, so the field should then read "02.05.1986".
        picker.getDatePicker().updateDate(1986, 4, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("02.05.1986", text(activity.getWindow().getDecorView(), R.id.edBirthday));

        // choosing the date opens the city picker
        pick(2);
        // List positions follow the order of the city and scope lists loaded before each test:
        // position 2 is the third city, and position 3 is the fourth scope.
        assertEquals("Cahul", text(activity.getWindow().getDecorView(), R.id.edCity));
        click(activity, R.id.edScope);
        pick(3);
        assertEquals("IT", text(activity.getWindow().getDecorView(), R.id.edScope));
    }

    private static void pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view is enough here: the list's item-click listener gets the position, which is
        // also passed as the id.
        dialog.getListView().performItemClick(null, position, position);
    }

    @Test
    public void missingCardGuidGoesBackToStartup() throws Exception {
        // Signs in without storing a card GUID or writing a session, unlike openLoaded.
        signIn("+37369123456");
        ConfirmProfileActivity activity = open(ConfirmProfileActivity.class, null);
        started(activity, StartupActivity.class);
        assertTrue(activity.isFinishing());
        // Going back to startup also signs the user out.
        assertEquals(null, MainApplication.currentUser);
    }
}
