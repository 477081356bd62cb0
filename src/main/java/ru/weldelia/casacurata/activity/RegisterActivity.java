/*
 * Collects a new user's full name, birthday, city, scope, gender and phone number with country
 * code, checks them in a fixed order, and passes them as Intent extras to ActivationCodeActivity.
 * A failed check is posted as an ErrorEvent on the default EventBus. This activity is subscribed
 * to that bus from onCreate to onDestroy and shows the error in an alert dialog. The birthday
 * comes from a date picker, and picking a date opens the city list next. The city and scope lists
 * come from repositories that are reloaded on create. A language label switches the locale and
 * restarts the screen, and onResume closes the screen once a card GUID is stored.
 */
package ru.weldelia.casacurata.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.weldelia.casacurata.CustomActivity;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.data.event.ErrorEvent;
import ru.weldelia.casacurata.helper.LocaleHelper;
import ru.weldelia.casacurata.repository.CityRepository;
import ru.weldelia.casacurata.repository.PreferenceRepository;
import ru.weldelia.casacurata.repository.ScopeRepository;
import ru.weldelia.casacurata.utils.AppUtils;

public class RegisterActivity extends CustomActivity  implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    private EditText edFio, edBirthday, edPhone, edCountryCode;
    private TextView edScope, edCity;
    private Button btMan, btWoman;
    Button btRegisterOrConfirm;
    /**
     * Gender choice: both are false until a gender button is tapped, and after any tap exactly one
     * of them is true.
     */
    private Boolean isWoman, isMen;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_and_confrm_data);
        // Registering here and unregistering in onDestroy means onEvent receives ErrorEvents only
        // while this activity exists.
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
        btRegisterOrConfirm = findViewById(R.id.btRegisterOrConfirm);
        edCity.setOnClickListener(this);
        edScope.setOnClickListener(this);
        btRegisterOrConfirm.setOnClickListener(this);

        findViewById(R.id.tvLang).setOnClickListener(this);    // смена языка



        edBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDatePicker();
            }
        });
        // The picker also opens when the field gains focus without a click, so the birthday is
        // normally set through the picker.
        edBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    ShowDatePicker();
            }
        });


        // Both start false, so submitting before tapping a gender button fails the gender check.
        isWoman = isMen = false;


        // Setting event listener for keyboard visiblity event.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // While the soft keyboard is open the submit button gets a bottom margin of 550 so
                // it is lifted, and the margin goes back to 0 when the keyboard closes.
                if (isOpen)
                    AppUtils.setMargins(findViewById(R.id.btRegisterOrConfirm), 0, 0, 0, 550);
                else
                    AppUtils.setMargins(findViewById(R.id.btRegisterOrConfirm), 0, 0, 0, 0);
            }
        });

        // Both repositories are reloaded on every create, and the city and scope dialogs in
        // onClick list whatever getAllData returns when they are tapped.
        CityRepository.current().reloadData();

        ScopeRepository.current().reloadData();

    }




    @Override
    protected void onResume() {

        // A non-empty stored card GUID means registration is already done, so the screen closes.
        // finish does not return, so super.onResume and the locale check below still run in this
        // call.
        if (PreferenceRepository.current().getCardGuid() != null && !PreferenceRepository.current().getCardGuid().isEmpty())
        {
                finish();
        }

        super.onResume();

        String lang= LocaleHelper.getCurrentPreferenceLocaleCode();
        String  txt = ((TextView)findViewById(R.id.tvLang)).getText().toString();

        // The current locale code is upper-cased and compared with the label text. When they
        // match, the label's language is applied (RO if the label reads "RO", RU otherwise) and
        // the activity is recreated. For example, code "ro" with label "RO" applies RO and
        // recreates.
        if (lang.toUpperCase().equals(txt))
        {
            LocaleHelper.LocaleCode locale = LocaleHelper.LocaleCode.RU;
            if (txt.equals("RO"))
                locale = LocaleHelper.LocaleCode.RO;
            LocaleHelper.updateCurrentLocale(locale);
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }



    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.btWoman:
                isWoman = true;      isMen = false;
                btWoman.setBackgroundResource(R.drawable.botton_yellow);
                btWoman.setTextColor(Color.WHITE);
                btMan.setBackgroundResource(R.drawable.botton_gray);
                btMan.setTextColor(ContextCompat.getColor(this, R.color.colorFontDefault));
                break;
            case R.id.btMan:
                isWoman = false;    isMen = true;
                btMan.setBackgroundResource(R.drawable.botton_yellow);
                btMan.setTextColor(Color.WHITE);
                btWoman.setBackgroundResource(R.drawable.botton_gray);
                btWoman.setTextColor(ContextCompat.getColor(this, R.color.colorFontDefault));
                break;

            case R.id.edScope:
                AlertDialog.Builder builderScope = new AlertDialog.Builder(this);
                // Tapping an item copies its text into edScope, and that text is sent later as the
                // "sfera" extra.
                final ArrayList<String> scopes = ScopeRepository.current().getAllData();
                final ArrayAdapter<String> arrayAdapterScope = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, scopes);
                builderScope.setAdapter(arrayAdapterScope, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        edScope.setText(arrayAdapterScope.getItem(which));
                    }
                });
                builderScope.show();
                break;


            case R.id.edCity:
                AlertDialog.Builder builderCity = new AlertDialog.Builder(this);
                // Same as the scope dialog, except the chosen city name is later turned into an id
                // by AppUtils.getCityId.
                final ArrayList<String> cities = CityRepository.current().getAllData();
                final ArrayAdapter<String> arrayAdapterCity = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cities);
                builderCity.setAdapter(arrayAdapterCity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        edCity.setText(arrayAdapterCity.getItem(which));
                    }
                });
                builderCity.show();
                break;



            case R.id.btRegisterOrConfirm:          // регистрируем нового пользователя

                // The checks run top to bottom and only the first one that fails posts an
                // ErrorEvent. Nothing is started until every check passes, and the country code
                // must begin with "+".
                if (edFio.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_fio)));
                else if (edBirthday.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_birthday)));
                else if (edCity.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_city)));
                else if (edScope.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_sfera)));
                else if (!isMen & !isWoman)
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_gender)));
                else if (edCountryCode.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_country)));
                else if (!edCountryCode.getText().toString().startsWith("+"))
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_contry_code)));
                else if (edPhone.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_phone)));
                else
                {
                    String phone = edCountryCode.getText().toString() + edPhone.getText().toString();

                    // The length includes the "+" of the country code. For example, "+123" plus
                    // "45678901" gives 12 characters and is accepted, while "+1" plus "2345678"
                    // gives 9 and is rejected.
                    if (phone.length() != 12)
                    {
                        EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_phone_number)));
                    } else {

                        // "sex" is 1 for woman and 0 for man. The birthday text in dd.MM.yyyy form
                        // goes through AppUtils.GetApiDate, and "is_registration" marks this as a
                        // new registration.
                        Intent newActivity = new Intent(this, ActivationCodeActivity.class);
                        newActivity.putExtra("name", edFio.getText().toString().trim());
                        newActivity.putExtra("device_id", PreferenceRepository.current().getDeviceId());
                        newActivity.putExtra("birthday", AppUtils.GetApiDate(edBirthday.getText().toString().trim()));
                        newActivity.putExtra("cityid", AppUtils.getCityId(edCity.getText().toString()));
                        newActivity.putExtra("sfera", edScope.getText().toString());
                        newActivity.putExtra("sex", isWoman ? 1 : 0);
                        newActivity.putExtra("phone", phone);
                        newActivity.putExtra("countryCode", edCountryCode.getText().toString());
                        newActivity.putExtra("is_registration", true);

                        startActivity(newActivity);
                    }


                }
                break;

            case R.id.tvLang :
                // The label text picks the locale. Any text other than RU or RO leaves the locale
                // unchanged, but the screen still restarts below.
                String sLang = ((TextView)findViewById(R.id.tvLang)).getText().toString();
                if (sLang.toUpperCase().equals("RU"))
                    LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RU);
                if (sLang.toUpperCase().equals("RO"))
                    LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RO);

                // Finishing and then starting the same intent rebuilds the screen so the new
                // locale takes effect, with a slide transition.
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                startActivity(getIntent());
                break;

        }

    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The calendar starts from the current date and only year, month and day are overwritten.
        // The picker's month is zero-based just like Calendar.MONTH, so it needs no adjustment.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.MONTH, month);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        // The dd.MM.yyyy pattern matches the one ShowDatePicker parses, so reopening the picker
        // starts at the date already chosen.
        edBirthday.setText( sdf.format(c.getTime() ));


        // Simulating a click on the city field opens the city dialog right after a date is picked,
        // leading the user to the next field.
        findViewById(R.id.edCity).performClick();
    }


    /**
     * An empty field opens the picker at 1 January 1980 (month 0), and otherwise the text is
     * parsed as dd.MM.yyyy. If parsing fails, the initial values stay (year 1980, month 1, day 1),
     * so the picker opens at 1 February 1980.
     */
    private void ShowDatePicker()
    {
        int y = 1980;
        int m = 1;
        int d = 1;

        String txt = edBirthday.getText().toString();
        if (txt.equals(""))
        {
            y = 1980;
            m = 0;
            d = 1;
        } else {
            try {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                c.setTime(sdf.parse(txt)) ;
                y = c.get(Calendar.YEAR);
                m = c.get(Calendar.MONTH);
                d = c.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException ex) {

            }
        }

        DatePickerDialog dialog = new DatePickerDialog(this, this, y, m, d);
        dialog.show();
    }




    @Subscribe
    public void onEvent(ErrorEvent event) {
        // isActivityForeground comes from CustomActivity. An error that arrives while it is false
        // is dropped, not queued.
        if (isActivityForeground) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.error));
            builder.setMessage(event.errorText);
            // A null listener means OK only dismisses the dialog.
            builder.setPositiveButton("OK", null);
            builder.show();
        }
    }

}
