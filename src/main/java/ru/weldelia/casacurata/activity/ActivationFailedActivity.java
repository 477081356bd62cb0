/*
 * Shows a message built from the intent's phone and card extras, with a button that closes the
 * screen.
 */
package ru.weldelia.casacurata.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.weldelia.casacurata.CustomActivity;
import ru.weldelia.casacurata.R;

/**
 * Says that no card matches the phone and card number given (extras "phone" and "card").
 */
public class ActivationFailedActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_failed);

        ((TextView) findViewById(R.id.tvMessage)).setText(getString(R.string.activation_failed,
                getIntent().getStringExtra("phone"), getIntent().getStringExtra("card")));
        // Closing only finishes this screen, which returns to whichever screen started it.
        findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
