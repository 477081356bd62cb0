/*
 * Shows a form where the signed-in user confirms their profile. On creation it loads the stored
 * profile from the REST service using the saved card GUID, writes it into PreferenceRepository and
 * fills the inputs from there. Submitting checks the inputs in a fixed order and sends them with
 * updUser. On success it saves them to preferences, copies them into the Firebase "users" record
 * and opens MainActivity. Validation and request errors travel as ErrorEvent through EventBus to
 * onEvent, which cancels in-flight calls, restores the submit button and shows an alert.
 */
package ru.weldelia.casacurata.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Response;

import ru.weldelia.casacurata.CustomActivity;
import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.api.RestClient;
import ru.weldelia.casacurata.data.event.ErrorEvent;
import ru.weldelia.casacurata.data.model.User;
import ru.weldelia.casacurata.data.result.UpdUserResult;
import ru.weldelia.casacurata.data.result.UserInfoResult;
import ru.weldelia.casacurata.helper.LocaleHelper;
import ru.weldelia.casacurata.repository.CityRepository;
import ru.weldelia.casacurata.repository.PreferenceRepository;
import ru.weldelia.casacurata.repository.ScopeRepository;
import ru.weldelia.casacurata.utils.AppUtils;
import ru.weldelia.casacurata.utils.CallbackErrorHandler;

/**
 * Acts as its own click listener for every button and pick field, and as the date listener for the
 * picker opened by ShowDatePicker.
 */
public class ConfirmProfileActivity extends CustomActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * progressBar and btRegisterOrConfirm swap visibility: the bar shows and the button hides
     * while an update request runs.
     */
    ProgressBar progressBar;
    Button btRegisterOrConfirm;

    private Button btMan, btWoman;
    private EditText edFio, edBirthday, edCountryCode, edPhone;
    private TextView edCity, edScope;
    /**
     * Shown from onCreate until the user info request ends; set to null in onDestroy, which is why
     * the callbacks check it before dismissing.
     */
    private ProgressDialog pd;

    /**
     * Holds the in-flight update request so onDestroy and onEvent can cancel it; onResponse resets
     * it to null.
     */
    Call<UpdUserResult> callUpdUser;

    /**
     * Starts as true in onCreate and is flipped only by the two gender buttons; it is sent and
     * stored as sex 1 when true and 0 when false.
     */
    private Boolean isWoman;

    private retrofit2.Callback<UpdUserResult> mUpdUserResult = new retrofit2.Callback<UpdUserResult>() {
        @Override
        public void onResponse(Call<UpdUserResult> call, Response<UpdUserResult> response) {
            progressBar.setVisibility(View.INVISIBLE);
            btRegisterOrConfirm.setVisibility(View.VISIBLE);
            // Success needs both HTTP 200 and an empty err_text; a 200 with a non-empty err_text
            // counts as a service-side refusal.
            if (response.code() == 200) {
                if (response.body().err_text.isEmpty()) {
                    // Stores the trimmed field text, while the request map was built from the
                    // untrimmed text.
                    PreferenceRepository.current().updatePhoneCountry(edCountryCode.getText().toString().trim());
                    PreferenceRepository.current().updatePhone(edPhone.getText().toString().trim());
                    PreferenceRepository.current().updateUserName(edFio.getText().toString().trim());
                    PreferenceRepository.current().updateBirthday(edBirthday.getText().toString().trim());
                    PreferenceRepository.current().updateCity(edCity.getText().toString().trim());
                    PreferenceRepository.current().updateSfera(edScope.getText().toString().trim());
                    if (isWoman == true)
                        PreferenceRepository.current().updateSex(1);
                    else
                        PreferenceRepository.current().updateSex(0);
                    // onResume reads this flag and finishes the activity once it is true and a
                    // user is signed in.
                    PreferenceRepository.current().updateProfileConfirmed(true);

                    // Read-modify-write of users/<uid>: read the record once, overwrite the
                    // profile fields from preferences, then write the whole object back with
                    // setValue. Nothing is written when no record exists.
                    Query query = MainApplication.database.getReference("users").child(MainApplication.currentUser.getUid());
                    query.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                User user = dataSnapshot.getValue(User.class);
                                query.removeEventListener(this);
                                // Joins the stored parts, so "+373" and "69123456" become
                                // "+37369123456".
                                user.phone = PreferenceRepository.current().getPhoneCountry() + PreferenceRepository.current().getPhone();
                                user.cityName = PreferenceRepository.current().getCity();
                                // The city id is looked up from the stored city name and saved as
                                // its string form.
                                user.cityid = String.valueOf(AppUtils.getCityId(PreferenceRepository.current().getCity()));
                                user.name = PreferenceRepository.current().getUserName();
                                user.birthday = PreferenceRepository.current().getBirthday();
                                user.sfera = PreferenceRepository.current().getScope();
                                user.sex = String.valueOf(PreferenceRepository.current().getSex());
                                MainApplication.database.getReference("users")
                                        .child(MainApplication.currentUser.getUid())
                                        .setValue(user);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Runs right after the Firebase read is started, without waiting for it, so
                    // the read and write finish in the background.
                    startActivity(new Intent(ConfirmProfileActivity.this, MainActivity.class));
                } else {
                    // The service's own message goes to onEvent, which shows it in an alert.
                    EventBus.getDefault().post(new ErrorEvent(response.body().err_text));
                }
            } else {
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            }
            callUpdUser = null;
        }

        @Override
        public void onFailure(Call<UpdUserResult> call, Throwable t) {
            // A transport failure restores the submit button here, then the shared handler deals
            // with the error.
            progressBar.setVisibility(View.INVISIBLE);
            btRegisterOrConfirm.setVisibility(View.VISIBLE);
            CallbackErrorHandler.ErrorHandler(call, t);
        }
    };

    Call<UserInfoResult> callUserInfo;

    private retrofit2.Callback<UserInfoResult> mUserInfoResult = new retrofit2.Callback<UserInfoResult>() {
        @Override
        public void onResponse(Call<UserInfoResult> call, Response<UserInfoResult> response) {
            // HTTP 200 is the only success check here; unlike the update call, no err_text is
            // examined.
            if (pd != null)
                pd.dismiss();
            if (response.code() == 200) {

                // API date yyyy-MM-dd -> dd.MM.yyyy
                // Worked example: "1985-03-27" becomes "27.03.1985". This needs at least 10
                // characters in birthday.
                String d = response.body().birthday.substring(8, 10) + "." + response.body().birthday.substring(5, 7) + "." + response.body().birthday.substring(0, 4);
                PreferenceRepository.current().updateBirthday(d);

                PreferenceRepository.current().updateCardNumber(response.body().card_number);
                // cityid arrives as a string and is parsed with Integer.valueOf, so a non-numeric
                // value throws NumberFormatException.
                PreferenceRepository.current().updateCity(AppUtils.getCityById(Integer.valueOf(response.body().cityid)));
                PreferenceRepository.current().updateSex(response.body().sex);
                PreferenceRepository.current().updateSfera(response.body().sfera);
                // The returned code carries no "+", which is why the phone substring skips one
                // extra character and the stored country code gets a "+" prefix.
                String s = AppUtils.getCountryCodeByPhoneNumber(response.body().phone);
                if (s != null) {
                    // Worked example: with s = "373" and phone "+37369123456", this takes
                    // everything after "+373", giving "69123456". When no country code is found,
                    // both phone fields keep their previous text.
                    PreferenceRepository.current().updatePhone(response.body().phone.substring(s.length() + 1));
                    PreferenceRepository.current().updatePhoneCountry("+" + s);
                }
                PreferenceRepository.current().updateUserName(response.body().name);

                // The inputs are filled from preferences rather than straight from the response,
                // so a phone without a recognised country code shows the previously stored phone
                // values.
                edFio.setText(PreferenceRepository.current().getUserName());
                edBirthday.setText(PreferenceRepository.current().getBirthday());
                edCity.setText(PreferenceRepository.current().getCity());
                edScope.setText(PreferenceRepository.current().getScope());
                edCountryCode.setText(PreferenceRepository.current().getPhoneCountry());
                edPhone.setText(PreferenceRepository.current().getPhone());
                // callOnClick runs onClick, so isWoman and the button styling follow the stored
                // sex; any value other than 1 selects the man button.
                if (PreferenceRepository.current().getSex() == 1)
                    btWoman.callOnClick();
                else
                    btMan.callOnClick();
            } else {
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            }
            callUserInfo = null;
        }

        @Override
        public void onFailure(Call<UserInfoResult> call, Throwable t) {
            if (pd != null)
                pd.dismiss();
            CallbackErrorHandler.ErrorHandler(call, t);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_and_confrm_data);
        // Registration lets onEvent receive ErrorEvent posts; it is undone in onDestroy.
        EventBus.getDefault().register(this);

        btWoman = findViewById(R.id.btWoman);
        btWoman.setOnClickListener(this);
        btMan = findViewById(R.id.btMan);
        btMan.setOnClickListener(this);
        edBirthday = findViewById(R.id.edBirthday);
        edFio = findViewById(R.id.edFio);
        edCity = findViewById(R.id.edCity);
        edScope = findViewById(R.id.edScope);
        edCountryCode = findViewById(R.id.edCountryCode);
        edPhone = findViewById(R.id.edPhone);
        progressBar = findViewById(R.id.progressBar);
        btRegisterOrConfirm = findViewById(R.id.btRegisterOrConfirm);

        // Country code and phone cannot be edited here; they come only from the user info
        // response.
        edCountryCode.setEnabled(false);
        edPhone.setEnabled(false);
        // City and scope are plain TextViews whose clicks open pick lists in onClick.
        edCity.setOnClickListener(this);
        edScope.setOnClickListener(this);

        findViewById(R.id.btRegisterOrConfirm).setOnClickListener(this);
        findViewById(R.id.tvLang).setOnClickListener(this);

        // The picker opens on both click and focus gain, so reaching the field by focus also shows
        // it.
        edBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDatePicker();
            }
        });
        edBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == true) {
                    ShowDatePicker();
                }
            }
        });
        // Only the flag is set here; neither gender button is styled until one is clicked or the
        // user info response selects one.
        isWoman = true;

        btRegisterOrConfirm.setText(getString(R.string.continue_next));
        TextView tv = findViewById(R.id.tvHeaderText);
        tv.setText(getString(R.string.confirm_user_data));

        // The spinner dialog cannot be dismissed by touching outside it and stays up until either
        // user info callback dismisses it.
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(getString(R.string.get_user_data));
        pd.setIndeterminate(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        // With no card GUID the profile cannot be loaded: preferences are cleared, Firebase is
        // signed out and StartupActivity starts. The rest of onCreate still runs after this
        // branch.
        if (PreferenceRepository.current().getCardGuid() == null || PreferenceRepository.current().getCardGuid().isEmpty()) {
            finish();
            PreferenceRepository.getPreferences().edit().clear().commit();
            FirebaseAuth.getInstance().signOut();
            MainApplication.currentUser = null;
            startActivity(new Intent(this, StartupActivity.class));
        } else {
            callUserInfo = RestClient.apiInterface.userInfo(PreferenceRepository.current().getCardGuid());
            callUserInfo.enqueue(mUserInfoResult);
        }

        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (isOpen) {
                            AppUtils.setMargins(findViewById(R.id.copyright), 0, 300, 0, 200);
                        } else {
                            AppUtils.setMargins(findViewById(R.id.copyright), 0, 24, 0, 0);
                        }
                    }
                });

        // Refreshes the lists that the city and scope pickers in onClick read from.
        CityRepository.current().reloadData();
        ScopeRepository.current().reloadData();
    }

    @Override
    protected void onResume() {
        // A signed-in user whose profile is already confirmed leaves this screen at once; finish
        // is called before super.onResume.
        if (MainApplication.currentUser != null && PreferenceRepository.current().getProfileConfirmed())
            finish();
        super.onResume();

        // Compares the upper-cased current locale code with the tvLang text. When they match, it
        // switches to RO if the text is "RO", otherwise to RU, and recreates the activity.
        String currLang = LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase();
        String textLang = ((TextView)findViewById(R.id.tvLang)).getText().toString();
        if (currLang.equals(textLang)) {
            LocaleHelper.LocaleCode localeCode;
            if (textLang.equals("RO"))
                localeCode = LocaleHelper.LocaleCode.RO;
            else
                localeCode = LocaleHelper.LocaleCode.RU;
            LocaleHelper.updateCurrentLocale(localeCode);
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing and nulling pd lets a late user info callback skip the dialog.
        pd.dismiss();
        pd = null;
        // Cancelling in-flight calls keeps their callbacks from touching this destroyed activity's
        // views.
        if (callUpdUser != null && callUpdUser.isCanceled() == false) {
            callUpdUser.cancel();
            callUpdUser = null;
        }
        if (callUserInfo != null && callUserInfo.isCanceled() == false) {
            callUserInfo.cancel();
            callUserInfo = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The two gender cases mirror each other: the chosen button gets the yellow background
            // and white text, the other the gray background and default font color.
            case R.id.btMan: {
                isWoman = false;
                btMan.setBackgroundResource(R.drawable.botton_yellow);
                btMan.setTextColor(Color.WHITE);
                btWoman.setBackgroundResource(R.drawable.botton_gray);
                btWoman.setTextColor(ContextCompat.getColor(this, R.color.colorFontDefault));
                break;
            }
            case R.id.btWoman: {
                isWoman = true;
                btMan.setBackgroundResource(R.drawable.botton_gray);
                btMan.setTextColor(ContextCompat.getColor(this, R.color.colorFontDefault));
                btWoman.setBackgroundResource(R.drawable.botton_yellow);
                btWoman.setTextColor(Color.WHITE);
                break;
            }
            // The chosen list item's text is written into edCity; the city id is looked up from
            // that text later, on submit.
            case R.id.edCity: {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmProfileActivity.this);
                final ArrayList<String> cities = CityRepository.current().getAllData();
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cities);
                builder.setAdapter(arrayAdapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int n) {
                                ((TextView) findViewById(R.id.edCity)).setText(arrayAdapter.getItem(n));
                            }
                        }
                );
                builder.show();
                break;
            }
            case R.id.edScope: {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmProfileActivity.this);
                final ArrayList<String> scopes = ScopeRepository.current().getAllData();
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, scopes);
                builder.setAdapter(arrayAdapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int n) {
                                ((TextView) findViewById(R.id.edScope)).setText(arrayAdapter.getItem(n));
                            }
                        }
                );
                builder.show();
                break;
            }
            case R.id.btRegisterOrConfirm: {

                // Checks run in order and stop at the first failure, so each tap posts at most one
                // error message.
                if (edFio.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_fio)));
                else
                if (edBirthday.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_birthday)));
                else if (edCity.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_city)));
                else if (edScope.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_sfera)));
                else if (edCountryCode.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_country)));
                else if (!edCountryCode.getText().toString().startsWith("+"))
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_contry_code)));
                else if (edPhone.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_phone)));
                else {
                    String phone = edCountryCode.getText().toString() + edPhone.getText().toString();
                    // The joined number must be exactly 12 characters: "+373" and "69123456" give
                    // 12 and pass, while "+373" and "6912345" give 11 and fail.
                    if (phone.length() != 12) {
                        EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_phone_number)));
                    } else {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("name", edFio.getText().toString());
                        map.put("device_id", PreferenceRepository.current().getDeviceId());
                        // The birthday field holds dd.MM.yyyy text, which GetApiDate converts for
                        // the request; sex is 1 for woman and 0 for man.
                        map.put("birthday", AppUtils.GetApiDate(edBirthday.getText().toString()));
                        map.put("cityid", AppUtils.getCityId(edCity.getText().toString()));
                        map.put("sfera", edScope.getText().toString());
                        map.put("sex", isWoman == true ? 1 : 0);
                        map.put("phone", phone);
                        map.put("card_guid", PreferenceRepository.current().getCardGuid());

                        // Hiding the button while the request runs keeps a second tap from sending
                        // it again; the callbacks and onEvent show it again.
                        progressBar.setVisibility(View.VISIBLE);
                        btRegisterOrConfirm.setVisibility(View.INVISIBLE);
                        callUpdUser = RestClient.apiInterface.updUser(map);
                        callUpdUser.enqueue(mUpdUserResult);
                    }
                }
                break;
            }
            // The tvLang text picks the locale; any text other than RU or RO leaves the locale
            // unchanged. The activity then restarts with the same intent and a slide animation.
            case R.id.tvLang: {
                String lang = ((TextView) findViewById(R.id.tvLang)).getText().toString();
                if (lang.toUpperCase().equals("RU"))
                    LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RU);
                if (lang.toUpperCase().equals("RO"))
                    LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RO);

                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                startActivity(getIntent());

            }
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
        // Starts from the current time and replaces only year, day and month; the picker's month
        // is zero-based, so m = 2 formats as March, e.g. "27.03.1985".
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, y);
        c.set(Calendar.DAY_OF_MONTH, d);
        c.set(Calendar.MONTH, m);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        edBirthday.setText(sdf.format(c.getTime()));

        // Choosing a date opens the city picker straight away, leading the user on to the next
        // input.
        findViewById(R.id.edCity).performClick();
    }

    /**
     * Opens the picker at the date already in the field, or at year 1980, month index 0, day 1
     * when it is empty. If the text does not parse as dd.MM.yyyy, it uses year 1980, month index
     * 1, day 1.
     */
    private void ShowDatePicker() {
        int y, m, d;
        String s = edBirthday.getText().toString();
        if (s.equals("")) {
            y = 1980;
            m = 0;
            d = 1;

        } else {
            Calendar c = Calendar.getInstance();
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                c.setTime(sdf.parse(s));
                y = c.get(Calendar.YEAR);
                m = c.get(Calendar.MONTH);
                d = c.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                y = 1980;
                m = 1;
                d = 1;
            }
        }
        // Passing this as the listener sends the chosen date to onDateSet.
        DatePickerDialog dpd = new DatePickerDialog(this, this, y, m, d);
        dpd.show();
    }

    /**
     * Handles every error from validation, from both responses and from the error handler: it
     * cancels any in-flight call and restores the submit button before showing the message.
     */
    @Subscribe
    public void onEvent(ErrorEvent errorEvent) {
        if (callUpdUser != null && callUpdUser.isCanceled() == false) {
            callUpdUser.cancel();
            callUpdUser = null;
        }
        if (callUserInfo != null && callUserInfo.isCanceled() == false) {
            callUserInfo.cancel();
            callUserInfo = null;
        }

        progressBar.setVisibility(View.INVISIBLE);
        btRegisterOrConfirm.setVisibility(View.VISIBLE);
        // The alert is shown only while isActivityForeground is set; otherwise the message is
        // dropped, though the calls are still cancelled and the button restored.
        if (isActivityForeground) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(getString(R.string.error));
            b.setMessage(errorEvent.errorText);
            b.setPositiveButton("OK", null);
            b.show();
        }
    }
}
