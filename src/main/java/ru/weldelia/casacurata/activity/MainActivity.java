/*
 * Hosts the signed-in part of the app: a bottom navigation bar swaps five tab fragments in one
 * container, and the action bar menu switches language, logs out or shows an about box. onCreate
 * selects the starting tab and starts watching this card's node under sessions in the Firebase
 * database. It then refreshes the card's EAN13 and the city and scope repositories, and registers
 * for EventBus events. Each onResume writes timestamps and this device's messaging token to that
 * same session node, and the session listener signs the user out when the stored token no longer
 * matches. EventBus handlers send interview results, show posted errors and queue a callback
 * request.
 */
package ru.weldelia.casacurata.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.UUID;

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
import ru.weldelia.casacurata.data.event.InterviewDialogSendDataEvent;
import ru.weldelia.casacurata.data.event.RequestCallbackEvent;
import ru.weldelia.casacurata.data.model.DescountCard;
import ru.weldelia.casacurata.data.model.EmptyResult;
import ru.weldelia.casacurata.data.model.InterviewData;
import ru.weldelia.casacurata.data.model.InterviewDataDetail;
import ru.weldelia.casacurata.data.model.SessionInfo;
import ru.weldelia.casacurata.data.model.TaskForRecall;
import ru.weldelia.casacurata.fragment.ContactFragment;
import ru.weldelia.casacurata.fragment.MyCardFragment;
import ru.weldelia.casacurata.fragment.MyProfileFragment;
import ru.weldelia.casacurata.fragment.PollsFragment;
import ru.weldelia.casacurata.fragment.PollsPagerFragment;
import ru.weldelia.casacurata.fragment.PromotionsFragment;
import ru.weldelia.casacurata.helper.LocaleHelper;
import ru.weldelia.casacurata.repository.CityRepository;
import ru.weldelia.casacurata.repository.PreferenceRepository;
import ru.weldelia.casacurata.repository.ScopeRepository;
import ru.weldelia.casacurata.utils.AppUtils;

public class MainActivity extends CustomActivity {

    public int OVERLAY_PERMISSION_REQ_CODE = 1234;

    private BottomNavigationView navigation;
    /**
     * Each selection clears the back stack and records the item for later restarts. It then sets
     * the title and Up button (hidden only on promotions) and replaces the container's fragment;
     * true marks the item as selected, false rejects an unknown id.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            FragmentManager manager = getSupportFragmentManager();
            manager.findFragmentById(R.id.fragmentContainer);
            // A tab starts afresh: the polls pager's back-stack entry does not outlive it.
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Read back in onCreate after a state restore, and put into the intent on a language
            // restart, so the same tab reappears.
            MainApplication.navigationCurrentItem = item.getItemId();

            switch (item.getItemId()) {
                case R.id.navigation_promotion:
                    setTitle(getString(R.string.fragment_promotiom_title));
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                    manager.beginTransaction().replace(R.id.fragmentContainer, PromotionsFragment.newInstance()).commit();
                    return true;
                case R.id.navigation_survey:
                    setTitle(getString(R.string.fragment_survey_title));
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                    manager.beginTransaction().replace(R.id.fragmentContainer, PollsFragment.newInstance()).commit();
                    return true;
                case R.id.navigation_my_card:
                    setTitle(getString(R.string.fragment_my_card_title));
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                    manager.beginTransaction().replace(R.id.fragmentContainer, MyCardFragment.newInstance()).commit();
                    return true;
                case R.id.navigation_contacts:
                    setTitle(getString(R.string.fragment_contact_title));
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                    manager.beginTransaction().replace(R.id.fragmentContainer, ContactFragment.newInstance()).commit();
                    return true;
                case R.id.navigation_profile:
                    setTitle(getString(R.string.fragment_my_profile_title));
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                    manager.beginTransaction().replace(R.id.fragmentContainer, MyProfileFragment.newInstance()).commit();
                    return true;
            }
            return false;
        }
    };

    /**
     * Kept so onDestroy can detach mValueEventListener from the same reference.
     */
    private Query querySessions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // BottomNavigationView
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // если был передан текущий пункт меню навигации, то ему надо отдать фокус
        int currentNavigationItemId = getIntent().getIntExtra("navigationCurrentItem", -1);
        // The intent extra wins, then promotions on a fresh start, then the remembered item after
        // a restore; setSelectedItemId fires the listener above, so the tab's fragment is
        // committed here as well.
        if (currentNavigationItemId == -1) {
            if (savedInstanceState == null) {
                navigation.setSelectedItemId(R.id.navigation_promotion);
            } else {
                navigation.setSelectedItemId(MainApplication.navigationCurrentItem);
            }
        } else {
            navigation.setSelectedItemId(currentNavigationItemId);
        }

        // ActionBar
        getSupportActionBar().setElevation(0);

        // листнер на изменения в сессии, для контроля перезаписи сессии
        querySessions = MainApplication.database.getReference("sessions").child(PreferenceRepository.current().getCardGuid().trim());
        // This listener stays attached until onDestroy and fires again on every change to the
        // session node, not just once.
        querySessions.addValueEventListener(mValueEventListener);

        // получу данные карточки и обновлю её EAN13
        MainApplication.database.getReference("discountCards").child(PreferenceRepository.current().getCardNumber())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The saved EAN13 is replaced only when the card node exists and parses; a
                        // missing card or a cancelled read leaves the old value in place.
                        if (dataSnapshot != null) {
                            DescountCard descountCard = dataSnapshot.getValue(DescountCard.class);
                            if (descountCard != null) {
                                PreferenceRepository.current().updateCardEAN13(descountCard.ean13);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // обновлю локальные данные с сервиса
        CityRepository.current().reloadData();
        ScopeRepository.current().reloadData();

        // подписка на события EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only for a signed-in user: stamps the last-activity time on the user, device and session
        // nodes, and stores the full phone, country code first, under the device.
        if (MainApplication.currentUser != null) {
            MainApplication.database.getReference("users")
                    .child(MainApplication.currentUser.getUid()).child("date_last_activing").setValue(AppUtils.getJsonNowDate());

            MainApplication.database.getReference("devices")
                    .child(PreferenceRepository.current().getDeviceId()).child("date_last_activing").setValue(AppUtils.getJsonNowDate());
            MainApplication.database.getReference("devices")
                    .child(PreferenceRepository.current().getDeviceId()).child("phone").setValue(PreferenceRepository.current().getPhoneCountry() + PreferenceRepository.current().getPhone());

            MainApplication.database.getReference("sessions")
                    .child(PreferenceRepository.current().getCardGuid()).child("date_last_activing").setValue(AppUtils.getJsonNowDate());
            // The messaging token goes to both the user node and the session node;
            // mValueEventListener compares against the copy under sessions. Any exception here is
            // only printed, so the resume carries on.
            try {
                MainApplication.database.getReference("users")
                        .child(MainApplication.currentUser.getUid()).child("fmc_token").setValue(FirebaseInstanceId.getInstance().getToken());
                MainApplication.database.getReference("sessions")
                        .child(PreferenceRepository.current().getCardGuid()).child("fmc_token").setValue(FirebaseInstanceId.getInstance().getToken());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both subscriptions taken in onCreate are released, so neither EventBus nor the Firebase
        // listener calls into a destroyed activity.
        EventBus.getDefault().unregister(this);
        querySessions.removeEventListener(mValueEventListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment currentFragment = manager.findFragmentById(R.id.fragmentContainer);

        // On promotions the system back leaves as usual, and on the polls pager it pops the
        // pager's back-stack entry; from any other tab, back returns to promotions instead.
        if (currentFragment.getClass().getName().equals(PromotionsFragment.class.getName())
                || currentFragment.getClass().getName().equals(PollsPagerFragment.class.getName())) {
            super.onBackPressed();
        } else {
            navigation.setSelectedItemId(R.id.navigation_promotion);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mi_lang:
                // The item's title names the language to switch to. After saving it, the activity
                // restarts from its own intent carrying the current tab as navigationCurrentItem,
                // which onCreate checks first.
                switch (item.getTitle().toString().toUpperCase()) {
                    case "RO":
                        LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RO);
                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        Intent ii = getIntent();
                        ii.putExtra("navigationCurrentItem", MainApplication.navigationCurrentItem);
                        startActivity(ii);
                        break;
                    case "RU":
                        LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RU);
                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        Intent i = getIntent();
                        i.putExtra("navigationCurrentItem", MainApplication.navigationCurrentItem);
                        startActivity(i);
                        break;
                }
                break;
            case R.id.mi_logout:
                // Logout clears the Firebase sign-in, the in-memory user and every default shared
                // preference before handing over to StartupActivity.
                FirebaseAuth.getInstance().signOut();
                MainApplication.currentUser = null;
                PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();

                Intent intent = new Intent(MainActivity.this, StartupActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.mi_about:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.info));
                alertDialog.setMessage("CasaCurata version: 2.0.5");
                alertDialog.setPositiveButton("OK", null);
                alertDialog.show();
                break;
            case android.R.id.home:
                FragmentManager manager = getSupportFragmentManager();
                Fragment currentFragment = manager.findFragmentById(R.id.fragmentContainer);

                // Up from the polls pager steps back to the poll list at once; from any other tab
                // it goes to promotions.
                if (currentFragment.getClass().getName().equals(PollsPagerFragment.class.getName())) {
                    manager.popBackStackImmediate();
                } else {
                    navigation.setSelectedItemId(R.id.navigation_promotion);
                }
                break;
            default:
                break;
        }
        // Every item, including ids not matched above, is reported as handled.
        return true;
    }

    /**
     * Fires on each change to this card's session node; a node that does not exist triggers
     * nothing. When the stored token is missing or differs from this device's token, preferences
     * are cleared and the user is signed out. The activity then closes once the notice is
     * dismissed.
     */
    private ValueEventListener mValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                SessionInfo si = dataSnapshot.getValue(SessionInfo.class);
                if (si.fmc_token == null || !si.fmc_token.equals(FirebaseInstanceId.getInstance().getToken())) {
                    try {
                        PreferenceRepository.getPreferences().edit().clear().commit();
                        FirebaseAuth.getInstance().signOut();
                        MainApplication.currentUser = null;

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                        alertDialog.setTitle(getString(R.string.info));
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                        alertDialog.setMessage(getString(R.string.sessions_ended));
                        alertDialog.setPositiveButton("OK", null);
                        alertDialog.show();
                    } catch (Exception e) {
                        // If clearing or showing the dialog throws, the message is logged and the
                        // activity stays open.
                        Log.e("CasaCurata", e.getLocalizedMessage());
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Subscribe
    public void onEvent(InterviewDialogSendDataEvent event) {
        // The event's fields are copied into a single detail entry inside InterviewData before
        // sending.
        InterviewData iData = new InterviewData();
        InterviewDataDetail data = new InterviewDataDetail();
        data.card_guid = event.card_guid;
        data.comments = event.comments;
        data.resultText = event.resultText;
        data.tested = event.tested;
        iData.data.add(data);

        // The outcome is only logged; the user sees no confirmation or error either way.
        RestClient.apiInterface.questionnaireListTested(iData).enqueue(new Callback<EmptyResult>() {
            @Override
            public void onResponse(Call<EmptyResult> call, Response<EmptyResult> response) {
                Log.i("CasaCurata", String.format("%s %s", String.valueOf(response.code()), response.message()));
            }

            @Override
            public void onFailure(Call<EmptyResult> call, Throwable t) {
                Log.e("CasaCurata", t.getLocalizedMessage());
            }
        });
    }

    // Errors posted by the tabs, e.g. a refused login to the promotions service
    @Subscribe
    public void onEvent(ErrorEvent event) {
        if (isActivityForeground) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            alertDialog.setTitle(getString(R.string.error));
            alertDialog.setMessage(event.errorText);
            alertDialog.setPositiveButton("OK", null);
            alertDialog.show();
        }
    }

    @Subscribe
    public void onEvent(RequestCallbackEvent event) {
        // The phone read here is the stored one without the country code, unlike the phone written
        // under devices in onResume.
        String phone = PreferenceRepository.current().getPhone();
        String cardNumber = PreferenceRepository.current().getCardNumber();

        // записываю в очередь на перезвон
        String id = UUID.randomUUID().toString().toLowerCase();
        TaskForRecall task = new TaskForRecall(phone, cardNumber, AppUtils.getJsonNowDate(), false);
        MainApplication.database.getReference("task_recall").child(id).setValue(task);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle(getString(R.string.info));
        alertDialog.setMessage(getString(R.string.order_for_recall_accepted));
        // Confirming the notice closes this activity.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }
}
