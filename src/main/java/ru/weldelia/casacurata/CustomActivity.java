package ru.weldelia.casacurata;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.weldelia.casacurata.helper.LocaleHelper;

/**
 * Base of the app's screens: inflates them in the stored UI language and tells whether the screen
 * is in the foreground (from onResume to onPause).
 */
public class CustomActivity extends AppCompatActivity {

    protected boolean isActivityForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLocale(getResources());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityForeground = true;
    }

    @Override
    protected void onPause() {
        isActivityForeground = false;
        super.onPause();
    }
}
