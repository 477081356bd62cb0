/*
 * Tests the main screen after a confirmed sign-in. It covers the bottom tabs, the options menu
 * (logout, about and language), back and home navigation, and the session watch that signs the
 * user out when another device token appears in the session. It also checks that selected tab
 * labels fit on one line in both languages. openMain uses signInConfirmed, so the preferences hold
 * a full profile before the activity starts.
 */
package ru.weldelia.casacurata.activity;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.weldelia.casacurata.AppTestBase;
import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.fragment.ContactFragment;
import ru.weldelia.casacurata.fragment.MyCardFragment;
import ru.weldelia.casacurata.fragment.PollsFragment;
import ru.weldelia.casacurata.fragment.PromotionsFragment;
import ru.weldelia.casacurata.repository.PreferenceRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private MainActivity openMain() throws Exception {
        signInConfirmed();
        return open(MainActivity.class, null);
    }

    @Test
    public void myCardShowsTheNumberAndTheEan13FromTheDatabase() throws Exception {
        MainActivity activity = openMain();
        // The EAN-13 reaches the preferences asynchronously, so the test waits for it before
        // opening the card tab.
        waitFor(() -> PreferenceRepository.current().getCardEAN13().equals("2000002000129"));
        MyCardFragment card = (MyCardFragment) tab(activity, R.id.navigation_my_card);
        assertEquals("2000123", text(card.getView(), R.id.tvCardNumber));
        assertEquals("2000002000129", text(card.getView(), R.id.tvEan13));
    }

    @Test
    public void callMeBackWritesARecallTaskAndOkClosesTheScreen() throws Exception {
        MainActivity activity = openMain();
        ContactFragment contacts = (ContactFragment) tab(activity, R.id.navigation_contacts);
        contacts.getView().findViewById(R.id.btCallMe).performClick();
        assertEquals(activity.getString(R.string.order_for_recall_accepted), dialogMessage());

        // task_recall is a map keyed by generated child keys. The test takes its first entry,
        // which assumes only one task was written.
        JsonObject tasks = read("task_recall", JsonObject.class);
        JsonObject task = tasks.entrySet().iterator().next().getValue().getAsJsonObject();
        // The phone is stored without its country code, and the card number comes from the
        // preferences.
        assertEquals("69123456", task.get("phone").getAsString());
        assertEquals("2000123", task.get("card_number").getAsString());
        assertFalse(task.get("done").getAsBoolean());
        // The date must have the shape that AppUtils.getJsonNowDate produces.
        assertTrue(task.get("date").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        clickDialogOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileTabShowsTheStoredProfile() throws Exception {
        String profile = text(tab(openMain(), R.id.navigation_profile).getView(), R.id.tvProfile);
        assertTrue(profile, profile.contains("Ion Popescu") && profile.contains("27.03.1985")
                && profile.contains("Chișinău") && profile.contains("+37369123456") && profile.contains("Bărbat"));
    }

    @Test
    public void anotherTokenInTheSessionSignsOut() throws Exception {
        MainActivity activity = openMain();
        String uid = MainApplication.currentUser.getUid();
        // Opening MainActivity stamps date_last_activing under the user, the device and the
        // session.
        assertTrue(read("users/" + uid + "/date_last_activing", String.class).startsWith("20"));
        assertTrue(read("devices/" + PreferenceRepository.current().getDeviceId() + "/date_last_activing", String.class).startsWith("20"));
        assertTrue(read("sessions/" + GUID + "/date_last_activing", String.class).startsWith("20"));

        // Overwriting the session's token with another value acts as a sign-in from elsewhere. The
        // screen then signs out, clears the card GUID and shows the sessions-ended dialog.
        MainApplication.database.getReference("sessions").child(GUID).child("fmc_token").setValue("another device");
        waitFor(() -> MainApplication.currentUser == null);
        assertEquals("", PreferenceRepository.current().getCardGuid());
        assertEquals(activity.getString(R.string.sessions_ended), dialogMessage());
        // Dismissing the dialog is enough to finish the activity.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutClearsTheProfileAndOpensStartup() throws Exception {
        MainActivity activity = openMain();
        shadowOf(activity).clickMenuItem(R.id.mi_logout);
        started(activity, StartupActivity.class);
        assertNull(MainApplication.currentUser);
        // Logout also clears the stored card GUID.
        assertEquals("", PreferenceRepository.current().getCardGuid());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainActivity activity = openMain();
        shadowOf(activity).clickMenuItem(R.id.mi_about);
        // The about dialog shows the app name and its version string.
        assertEquals("CasaCurata version: 2.0.5", dialogMessage());
    }

    @Test
    public void backAndHomeGoToPromotionsAndBackOnPromotionsLeaves() throws Exception {
        MainActivity activity = openMain();
        tab(activity, R.id.navigation_survey);
        // Back from a tab other than promotions returns to promotions and leaves the activity
        // open.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof PromotionsFragment);
        assertFalse(activity.isFinishing());

        tab(activity, R.id.navigation_contacts);
        // The home button behaves like back here.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(shown(activity) instanceof PromotionsFragment);

        tab(activity, R.id.navigation_survey);
        // The polls list loads asynchronously, so the test waits for its adapter before opening
        // the first poll. Even with a poll opened, back on the promotions tab still finishes the
        // activity.
        waitFor(() -> ((PollsFragment) shown(activity)).getListAdapter() != null);
        ((PollsFragment) shown(activity)).getListView().performItemClick(null, 0, 0);
        tab(activity, R.id.navigation_promotion);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void selectedTabLabelsShowWholeInBothLanguages() throws Exception {
        signInConfirmed();
        for (String language : new String[]{"ro", "ru"}) {
            // The locale is set before each open, so each language gets a freshly created
            // activity.
            PreferenceRepository.current().updateLocaleCode(language);
            MainActivity activity = open(MainActivity.class, null);
            Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
            for (int i = 0; i < tabs.size(); i++) {
                View item = activity.findViewById(R.id.navigation).findViewById(tabs.getItem(i).getItemId());
                tab(activity, tabs.getItem(i).getItemId());
                // largeLabel is the design library's label for the selected item, and only
                // selected items show it.
                TextView label = (TextView) item.findViewById(android.support.design.R.id.largeLabel);
                assertEquals(label.getText().toString(), 1, label.getLineCount());
            }
        }
    }

    @Test
    public void languageMenuReopensInRussianOnTheSameTab() throws Exception {
        MainActivity activity = openMain();
        tab(activity, R.id.navigation_survey);
        // A PopupMenu supplies an empty Menu, so onCreateOptionsMenu can be called directly and
        // its items read.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        // The language item shows the code of the other language.
        assertEquals("RU", menu.findItem(R.id.mi_lang).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(R.id.mi_lang));
        assertTrue(activity.isFinishing());

        MainActivity ru = next(activity, MainActivity.class);
        // The restarted activity keeps the polls tab and shows its title in Russian.
        assertTrue(shown(ru) instanceof PollsFragment);
        assertEquals("Опрос", ru.getTitle().toString());
        menu = new PopupMenu(ru, null).getMenu();
        ru.onCreateOptionsMenu(menu);
        assertEquals("RO", menu.findItem(R.id.mi_lang).getTitle().toString());
    }
}
