/*
 * Signs in an existing card holder by phone, with or without a card number, and then opens either
 * code entry or a failure screen. A button press checks the joined country code and phone. With no
 * card typed, it looks up the card by phone and then runs a client check; with a card typed, it
 * runs the check directly. Both Retrofit calls run asynchronously: while one is in flight the
 * progress bar replaces the button, and each callback puts the button back. Service errors are
 * posted as ErrorEvent on the default EventBus and reach onEvent here, which shows them in a
 * dialog.
 */
package ru.weldelia.casacurata.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.weldelia.casacurata.CustomActivity;
import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.api.RestClient;
import ru.weldelia.casacurata.data.event.ErrorEvent;
import ru.weldelia.casacurata.data.result.CheckResult;
import ru.weldelia.casacurata.data.result.GetCardInfoResult;
import ru.weldelia.casacurata.helper.LocaleHelper;
import ru.weldelia.casacurata.repository.PreferenceRepository;
import ru.weldelia.casacurata.utils.CallbackErrorHandler;

public class HaveCardActivity extends CustomActivity implements View.OnClickListener {

    EditText edCardNumber, edPhone, edCountryCode;
    ProgressBar progressBar;
    Button btGetActivationCode;

    /**
     * Held so onDestroy and onEvent can cancel a request still in flight; each onResponse clears
     * its own reference when it runs.
     */
    Call<GetCardInfoResult> callGetCardInfo;
    Call<CheckResult> callCheck;
    // the card number that getCardInfoByPhone returned for a sign-in by phone alone
    String foundCardNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_have_card);
        // Registered here and unregistered in onDestroy, so ErrorEvents reach onEvent for the
        // whole life of the activity.
        EventBus.getDefault().register(this);

        edCountryCode = findViewById(R.id.edCountryCode);
        edPhone = findViewById(R.id.edPhone);
        edCardNumber = findViewById(R.id.edActivationCode);

        progressBar = findViewById(R.id.progressBar);
        btGetActivationCode = findViewById(R.id.btActivation);

        findViewById(R.id.tvLang).setOnClickListener(this);
        btGetActivationCode.setOnClickListener(this);

        edPhone.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // A pending lookup or check is cancelled and dropped before this instance is unregistered
        // and destroyed.
        if (callGetCardInfo != null && !callGetCardInfo.isCanceled()) {
            callGetCardInfo.cancel();
            callGetCardInfo = null;
        }
        if (callCheck != null && !callCheck.isCanceled()) {
            callCheck.cancel();
            callCheck = null;
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // With a user already signed in the screen closes; finish() does not return early, so the
        // locale check below still runs.
        if (MainApplication.currentUser != null) {
            finish();
        }
        super.onResume();

        String currLang = LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase();
        TextView tvLang = findViewById(R.id.tvLang);
        String textLang = tvLang.getText().toString();
        // When the label text equals the saved locale code, the locale is set to the label's
        // language (anything but RO counts as RU) and the activity is recreated so its strings
        // reload; e.g. saved code ro and label RO give RO and a recreate.
        if (currLang.equals(textLang)) {
            LocaleHelper.updateCurrentLocale(textLang.equals("RO") ? LocaleHelper.LocaleCode.RO : LocaleHelper.LocaleCode.RU);
            recreate();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btActivation:
                String cardNumber = edCardNumber.getText().toString();
                String phone = edCountryCode.getText().toString() + edPhone.getText().toString();

                // The joined phone must start with + and be exactly 12 characters, e.g. +373 and
                // 12345678 make 12; any other length is refused with a toast and no request is
                // sent.
                if (!phone.isEmpty() && phone.startsWith("+") && phone.length() == 12) {
                    // An empty card field means sign-in by phone alone: the card is found first,
                    // and mGetCardInfoResult then starts the check.
                    if (cardNumber.isEmpty()) {
                        // карточка не введена
                        progressBar.setVisibility(View.VISIBLE);
                        btGetActivationCode.setVisibility(View.INVISIBLE);

                        callGetCardInfo = RestClient.apiInterface.getCardInfoByPhone(phone);
                        callGetCardInfo.enqueue(mGetCardInfoResult);
                    } else {
                        // карточка введена
                        HashMap<String, Object> body = new HashMap<>();
                        body.put("card_number", cardNumber);
                        body.put("phone", phone);

                        progressBar.setVisibility(View.VISIBLE);
                        btGetActivationCode.setVisibility(View.INVISIBLE);
                        callCheck = RestClient.apiInterface.checkClient(body);
                        callCheck.enqueue(mCheckResult);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.bad_phone_number), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tvLang:
                // The label's own text picks the locale, and the activity restarts from the same
                // intent so the layout is inflated in that language.
                String lang = ((TextView)findViewById(R.id.tvLang)).getText().toString();
                if (lang.toUpperCase().equals("RU")) {
                    LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RU);
                }

                if (lang.toUpperCase().equals("RO")) {
                    LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RO);
                }
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                startActivity(getIntent());
                break;
        }
    }

    /**
     * Callback for the phone lookup. On 200 the returned card number is kept in foundCardNumber
     * and passed straight to checkClient, together with the phone as the fields hold it at that
     * moment; any other code restores the button and posts a service error.
     */
    private Callback<GetCardInfoResult> mGetCardInfoResult = new Callback<GetCardInfoResult>() {
        @Override
        public void onResponse(Call<GetCardInfoResult> call, Response<GetCardInfoResult> response) {
            if (response.code() == 200) {

                String phone = edCountryCode.getText().toString() + edPhone.getText().toString();
                foundCardNumber = response.body().card_number;
                HashMap<String, Object> body = new HashMap<>();
                body.put("card_number", response.body().card_number);
                body.put("phone", phone);

                progressBar.setVisibility(View.VISIBLE);
                btGetActivationCode.setVisibility(View.INVISIBLE);
                callCheck = RestClient.apiInterface.checkClient(body);
                callCheck.enqueue(mCheckResult);

            } else {
                progressBar.setVisibility(View.INVISIBLE);
                btGetActivationCode.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            }
            callGetCardInfo = null;
        }

        @Override
        public void onFailure(Call<GetCardInfoResult> call, Throwable t) {
            progressBar.setVisibility(View.INVISIBLE);
            btGetActivationCode.setVisibility(View.VISIBLE);
            // Reporting the failure is left to CallbackErrorHandler; only the button state is
            // restored here.
            CallbackErrorHandler.ErrorHandler(call, t);
        }
    };

    /**
     * Callback for the client check. A 200 with result true saves the card guid and opens code
     * entry. A 200 with result false opens the failure screen with the typed card, which is empty
     * on the phone-only path. Any other code posts a service error, and every response ends with
     * the button restored and callCheck cleared.
     */
    private Callback<CheckResult> mCheckResult = new Callback<CheckResult>() {
        @Override
        public void onResponse(Call<CheckResult> call, Response<CheckResult> response) {
            if (response.code() == 200) {
                if (response.body().result == true) {
                    // The guid is stored in preferences as well as passed in the intent.
                    PreferenceRepository.current().updateCardGuid(response.body().card_guid);

                    String cardNumber = edCardNumber.getText().toString();
                    String phone = edCountryCode.getText().toString() + edPhone.getText().toString();

                    Intent intent = new Intent(HaveCardActivity.this, ActivationCodeActivity.class);
                    intent.putExtra("card_guid", response.body().card_guid);
                    // The typed card, or on the lookup-by-phone path the one the server found.
                    intent.putExtra("card_number", cardNumber.isEmpty() ? foundCardNumber : cardNumber);
                    intent.putExtra("phone", phone);
                    // false marks this as sign-in with an existing card, not a registration.
                    intent.putExtra("is_registration", false);
                    startActivity(intent);
                } else {
                    String phone = edCountryCode.getText().toString() + edPhone.getText().toString();
                    String card = edCardNumber.getText().toString();

                    Intent intent = new Intent(HaveCardActivity.this, ActivationFailedActivity.class);
                    intent.putExtra("phone", phone);
                    intent.putExtra("card", card);
                    startActivity(intent);

                    progressBar.setVisibility(View.INVISIBLE);
                    btGetActivationCode.setVisibility(View.VISIBLE);
                }
            } else {
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            }
            progressBar.setVisibility(View.INVISIBLE);
            btGetActivationCode.setVisibility(View.VISIBLE);
            callCheck = null;
        }

        @Override
        public void onFailure(Call<CheckResult> call, Throwable t) {
            progressBar.setVisibility(View.INVISIBLE);
            btGetActivationCode.setVisibility(View.VISIBLE);
            CallbackErrorHandler.ErrorHandler(call, t);
        }
    };

    @Subscribe
    public void onEvent(ErrorEvent event) {
        // Only the check call is cancelled here; a lookup still pending is left to complete.
        if (callCheck != null && !callCheck.isCanceled()) {
            callCheck.cancel();
            callCheck = null;
        }

        progressBar.setVisibility(View.INVISIBLE);
        btGetActivationCode.setVisibility(View.VISIBLE);

        // isActivityForeground comes from CustomActivity; while the screen is not in front, the
        // error is dropped and only the button is restored.
        if (isActivityForeground) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(HaveCardActivity.this);
            alertDialog.setTitle(getString(R.string.error));
            alertDialog.setMessage(event.errorText);
            alertDialog.setPositiveButton("OK", null);
            alertDialog.show();
        }
    }
}
