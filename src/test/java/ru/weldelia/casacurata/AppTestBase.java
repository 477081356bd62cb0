package ru.weldelia.casacurata;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.weldelia.casacurata.activity.MainActivity;
import ru.weldelia.casacurata.data.model.SessionInfo;
import ru.weldelia.casacurata.repository.CityRepository;
import ru.weldelia.casacurata.repository.PreferenceRepository;
import ru.weldelia.casacurata.repository.ScopeRepository;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the local stand-in server, signed out, in Romanian, with the city and
 * scope lists loaded; closes every screen a test opened, and the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        server = StubServer.start(URI.create(MainApplication.context.getString(R.string.api_url)).getPort());
        FirebaseAuth.getInstance().signOut();
        MainApplication.currentUser = null;
        PreferenceRepository.current().updateLocaleCode("ro");
        CityRepository.current().reloadData();
        ScopeRepository.current().reloadData();
        waitFor(() -> !CityRepository.current().getAllData().isEmpty() && !ScopeRepository.current().getAllData().isEmpty());
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the test itself
            }
        }
        // frees the port for a test that runs in another sandbox, such as one with native graphics
        StubServer.stop();
    }

    /** Runs the main looper until the condition holds: the server answers on its own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /** The intent of the next screen the given one started, which must be of that type. */
    protected static Intent started(Activity from, Class<? extends Activity> type) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen that the given one started, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        return open(type, started(from, type));
    }

    /** Signs the phone in through the SMS stand-in, as ActivationCodeActivity does. */
    protected static void signIn(String phone) throws Exception {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, smsCode()));
                    }
                }, null);
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        MainApplication.currentUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    protected static final String GUID = "8c7d2a3e-5b41-4f0e-9a6c-1d2e3f405162";

    /** Signs the server's card holder in and writes the session record, as the SMS code screen does. */
    protected static void signInWithSession() throws Exception {
        signIn("+37369123456");
        PreferenceRepository.current().updateCardGuid(GUID);
        SessionInfo session = new SessionInfo();
        session.fmc_token = FirebaseInstanceId.getInstance().getToken();
        MainApplication.database.getReference("sessions").child(GUID).setValue(session);
    }

    /** Signed in with the profile confirmed, as the entry screens leave it. */
    protected static void signInConfirmed() throws Exception {
        signInWithSession();
        PreferenceRepository pref = PreferenceRepository.current();
        pref.updateCardNumber("2000123");
        pref.updatePhoneCountry("+373");
        pref.updatePhone("69123456");
        pref.updateUserName("Ion Popescu");
        pref.updateBirthday("27.03.1985");
        pref.updateCity("Chișinău");
        pref.updateSfera("Comerț");
        pref.updateProfileConfirmed(true);
    }

    /** The fragment that MainActivity shows. */
    protected static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Taps a tab of MainActivity's bottom navigation. */
    protected static Fragment tab(MainActivity activity, int id) {
        activity.findViewById(R.id.navigation).findViewById(id).performClick();
        return shown(activity);
    }

    /** Presses OK on the dialog shown last. */
    protected static void clickDialogOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the 20 s countdown of ActivationCodeActivity run out, then types the SMS code and sends it. */
    protected static void enterSmsCode(Activity activity, String code) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        type(activity, R.id.edActivationCode, code);
        click(activity, R.id.btActivation);
    }

    /** The last code the SMS stand-in logged. */
    protected static String smsCode() {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthProvider")) {
            Matcher m = Pattern.compile(": (\\d{6}) ").matcher(item.msg);
            if (m.find()) {
                code = m.group(1);
            }
        }
        assertNotNull(code);
        return code;
    }

    /** The value at a path of the stand-in database. */
    protected static <T> T read(String path, Class<T> type) throws Exception {
        final List<T> value = new ArrayList<>();
        MainApplication.database.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value.add(dataSnapshot.getValue(type));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        waitFor(() -> !value.isEmpty());
        return value.get(0);
    }
}
