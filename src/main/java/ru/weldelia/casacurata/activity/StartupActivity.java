/*
 * Chooses the first screen on each launch. A user who is not signed in gets the sign-in choices
 * and a language switch. City and scope lists start loading before any branch, so later screens
 * can find them filled. Switching language stores the choice, then finishes and restarts this same
 * screen so it inflates in the new language.
 */
package ru.weldelia.casacurata.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.weldelia.casacurata.CustomActivity;
import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.helper.LocaleHelper;
import ru.weldelia.casacurata.repository.CityRepository;
import ru.weldelia.casacurata.repository.PreferenceRepository;
import ru.weldelia.casacurata.repository.ScopeRepository;

/**
 * Launcher. A signed-in user with a confirmed profile goes on to MainActivity with this intent's
 * extras (promoId, interview), one not yet confirmed to ConfirmProfileActivity; anyone else
 * chooses between signing in with a card and registering.
 */
public class StartupActivity extends CustomActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both loads are asynchronous and run even when this screen forwards at once; their
        // results reach the repositories later.
        CityRepository.current().reloadData();
        ScopeRepository.current().reloadData();

        if (MainApplication.currentUser != null) {
            Intent intent;
            if (PreferenceRepository.current().getProfileConfirmed()) {
                intent = new Intent(this, MainActivity.class);
                // The extras are copied only when the launching intent carried some.
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
            } else {
                intent = new Intent(this, ConfirmProfileActivity.class);
            }
            startActivity(intent);
            // finish keeps this screen off the back stack, so Back from the next screen does not
            // come here; return skips building the choice layout.
            finish();
            return;
        }

        setContentView(R.layout.activity_startup);
        findViewById(R.id.tvLang).setOnClickListener(this);
        findViewById(R.id.btHaveCard).setOnClickListener(this);
        findViewById(R.id.btRegister).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btHaveCard:
                startActivity(new Intent(this, HaveCardActivity.class));
                break;
            case R.id.btRegister:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tvLang:
                // The label names the language to switch to
                String lang = ((TextView) v).getText().toString().toUpperCase();
                // Any label other than RU, in any case, selects RO: "ru" gives RU, while "Ro" or
                // any other text gives RO.
                LocaleHelper.updateCurrentLocale(lang.equals("RU") ? LocaleHelper.LocaleCode.RU : LocaleHelper.LocaleCode.RO);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                // Relaunching with the same intent runs onCreate again, and CustomActivity then
                // applies the newly stored language.
                startActivity(getIntent());
                break;
        }
    }
}
