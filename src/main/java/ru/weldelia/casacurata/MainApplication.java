/*
 * Sets up process-wide state when the app starts. It stores the application context, gives the
 * device a random id and a default language on first run, and keeps the database and the signed-in
 * user in static fields for screens to read. The context is set before any PreferenceRepository
 * call, because those calls depend on it.
 */
package ru.weldelia.casacurata;

import android.app.Application;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.UUID;

import ru.weldelia.casacurata.repository.PreferenceRepository;

public class MainApplication extends Application {

    public static Context context;
    public static FirebaseDatabase database;
    /**
     * Read once in onCreate and null when nobody is signed in; StartupActivity checks it to choose
     * the first screen.
     */
    public static FirebaseUser currentUser;
    public static int navigationCurrentItem;

    @Override
    public void onCreate() {
        super.onCreate();
        // PreferenceRepository reads this once, when it is first used
        context = getApplicationContext();

        // The UUID is stored only when none exists, so later starts keep the same id.
        if (!PreferenceRepository.current().isDeviceIdSet()) {
            PreferenceRepository.current().updateDeviceId(UUID.randomUUID().toString());
        }
        // Romanian until the user picks another language
        if (!PreferenceRepository.current().isLocaleCodeSet()) {
            PreferenceRepository.current().updateLocaleCode("ro");
        }

        database = FirebaseDatabase.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
