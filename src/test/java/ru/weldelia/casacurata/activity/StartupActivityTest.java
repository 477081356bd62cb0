/*
 * Checks where the start screen sends the user. Signed out, its two buttons open card sign-in and
 * registration. Signed in, it opens profile confirmation until the profile is confirmed, then the
 * main screen with the push extras passed on.
 */
package ru.weldelia.casacurata.activity;

import android.content.Intent;

import org.junit.Test;

import ru.weldelia.casacurata.AppTestBase;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.repository.PreferenceRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartupActivityTest extends AppTestBase {

    @Test
    public void signedOutOffersCardSignInAndRegistration() throws Exception {
        StartupActivity startup = open(StartupActivity.class, null);
        // On a fresh start the language switch shows "RU".
        assertEquals("RU", text(startup.getWindow().getDecorView(), R.id.tvLang));

        click(startup, R.id.btHaveCard);
        started(startup, HaveCardActivity.class);
        click(startup, R.id.btRegister);
        started(startup, RegisterActivity.class);
    }

    @Test
    public void signedInGoesToConfirmationUntilTheProfileIsConfirmed() throws Exception {
        signIn("+37369123456");
        started(open(StartupActivity.class, null), ConfirmProfileActivity.class);

        PreferenceRepository.current().updateProfileConfirmed(true);
        // These are the extras a push would carry, and both must reach MainActivity unchanged.
        Intent fromPush = new Intent().putExtra("promoId", "p2").putExtra("interview", "1");
        StartupActivity startup = open(StartupActivity.class, fromPush);
        Intent main = started(startup, MainActivity.class);
        assertEquals("p2", main.getStringExtra("promoId"));
        assertEquals("1", main.getStringExtra("interview"));
        // The start screen closes itself once it hands over.
        assertTrue(startup.isFinishing());
    }
}
