/*
 * Shows the promotions list for the stored loyalty card, reloads it on pull-to-refresh and opens a
 * pager over all promotions when a row is tapped. onCreateView wires the list and refresh layout
 * and starts the first request, and the shared callback fills the adapter, posts errors to
 * EventBus and stops the spinner. Intent extras read in onCreate steer the first load: a "promoId"
 * extra makes the loaded list jump straight to that promotion, and an "interview" extra of "1"
 * opens the review dialog. callGetPromo holds the request in flight so onDestroyView can cancel
 * it.
 */
package ru.weldelia.casacurata.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.weldelia.casacurata.DialogReview;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.activity.MainActivity;
import ru.weldelia.casacurata.adapter.PromoAdapter;
import ru.weldelia.casacurata.api.RestClient_iLab;
import ru.weldelia.casacurata.data.event.ErrorEvent;
import ru.weldelia.casacurata.data.model.Promo;
import ru.weldelia.casacurata.data.model.Statistics;
import ru.weldelia.casacurata.data.result.GetPromoResult;
import ru.weldelia.casacurata.helper.LocaleHelper;
import ru.weldelia.casacurata.repository.PreferenceRepository;
import ru.weldelia.casacurata.utils.AppUtils;
import ru.weldelia.casacurata.utils.CallbackErrorHandler;

public class PromotionsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Key of the promotion to open once data arrives; it stays "" when the activity has no intent,
     * and becomes null when the intent lacks the "promoId" extra, which turns off the automatic
     * open in the response callback.
     */
    private String showPromoId = "";

    /**
     * Replaced by a new adapter on each successful response; onItemClick reads its data list, so
     * it is null until the first load succeeds.
     */
    private PromoAdapter adapter;

    private ListView list;

    private SwipeRefreshLayout swipeRefreshLayout;

    public static PromotionsFragment newInstance() {
        return new PromotionsFragment();
    }

    public int OVERLAY_PERMISSION_REQ_CODE = 1234;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity().getIntent() != null) {
            showPromoId = getActivity().getIntent().getStringExtra("promoId");

            if (showPromoId != null) {
                Statistics statistics = new Statistics();
                statistics.is_clicked = true;
                statistics.date = AppUtils.getJsonNowDate();
                getActivity().getIntent().removeExtra("promoId");
            }

            if (getActivity().getIntent().getExtras() != null) {
                // getString with a default of "" keeps a missing extra from failing on equals, and
                // only the exact value "1" shows the dialog.
                if (getActivity().getIntent().getExtras().getString("interview", "").equals("1")) {
                    DialogReview dlg = new DialogReview(getActivity());
                    dlg.show();
                    // removed like promoId, so that selecting this tab again does not reopen it
                    getActivity().getIntent().removeExtra("interview");
                    Window window = dlg.getWindow();
                    // The dialog gets 66.5% of the display height, truncated to an int: a 1920 px
                    // tall screen gives 1920 * 0.665 = 1276.8, stored as 1276.
                    int screenHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.665);

                    // Configure dialog

                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight);

                    window.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_dialog));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_promotions_list, container, false);

        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        list = v.findViewById(R.id.listPromo);
        list.setOnItemClickListener(this);
        list.setDivider(getResources().getDrawable(R.drawable.list_divider));

        // Called from onCreateView, so every recreation of the view issues a fresh request.
        LoadPromotionData();

        return v;
    }

    /**
     * Request currently in flight; set by LoadPromotionData and cleared by the callback or by
     * onDestroyView.
     */
    Call<GetPromoResult> callGetPromo;

    @Override
    public void onDestroyView() {

        // Cancels a request still pending when the view goes away; a null or already cancelled
        // call is left alone.
        if (callGetPromo != null && !callGetPromo.isCanceled()) {
            callGetPromo.cancel();
            callGetPromo = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        LoadPromotionData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // getActivity() returns null once the fragment is detached, and in that case the tap is
        // ignored.
        if (getActivity() != null) {

            FragmentManager fragmentManager = getActivity()
                    .getSupportFragmentManager();

            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);


            // The title uses the Romanian name when the saved locale code is "RO" in any letter
            // case, otherwise the Russian name.
            String promoName = LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase().equals("RO") ?
                    adapter.data.get(position).getNameRo() :
                    adapter.data.get(position).getNameRu();

            getActivity().setTitle(promoName);

            // The pager receives the whole adapter list and the tapped index so it opens on that
            // promotion; replace takes this list fragment out of the container.
            fragmentManager.beginTransaction()
                    .replace(
                            R.id.fragmentContainer,
                            PromotionPagerFragment.newInstance(
                                    adapter.data,
                                    position))
                    .commit();
        }
    }

    /**
     * Sends a request map that includes the card GUID from PreferenceRepository, which is "" when
     * no card is stored or preferences are unavailable; a refresh started while a request is
     * pending overwrites callGetPromo with the new call.
     */
    private void LoadPromotionData() {

        HashMap<String, Object> data = new HashMap<>();
        data.put("login", "demo");
        data.put("pass", "demo");
        data.put("card_guid", PreferenceRepository.current().getCardGuid());

        callGetPromo = RestClient_iLab.apiInterface.getPromotions(data);
        callGetPromo.enqueue(mGetPromoResult);
    }

    private Callback<GetPromoResult> mGetPromoResult = new Callback<GetPromoResult>() {
        @Override
        public void onResponse(Call<GetPromoResult> call, Response<GetPromoResult> response) {
            // Only HTTP 200 reads the body, and there the body's error flag decides between
            // showing promotions and posting the server's message as an ErrorEvent; any other
            // status posts a generic service error string.
            if (response.code() == 200) {
                if (!response.body().error) {

                    adapter = new PromoAdapter(getActivity(), response.body().promo);
                    list.setAdapter(adapter);

                    // Linear search for the promotion whose key equals showPromoId: a match at the
                    // third item gives promoIndex 2, and onItemClick then opens position 2. parent
                    // and view are passed as null because onItemClick uses only position.
                    int promoIndex = -1;
                    int index = 0;
                    for (Promo promo : response.body().promo) {
                        if (promo.getKey().equals(showPromoId)) {
                            promoIndex = index;
                            break;
                        }
                        index++;
                    }
                    if (showPromoId != null && promoIndex != -1) {
                        onItemClick(null, null, promoIndex, 0);
                    }
                } else {
                    EventBus.getDefault().post(new ErrorEvent(response.body().message));
                }
            } else {
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            }
            // Both the 200 and non-200 paths reach this point.
            callGetPromo = null;
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onFailure(Call<GetPromoResult> call, Throwable t) {
            // Network failures also clear the pending call and stop the spinner before
            // CallbackErrorHandler deals with the throwable.
            callGetPromo = null;
            swipeRefreshLayout.setRefreshing(false);
            CallbackErrorHandler.ErrorHandler(call, t);
        }
    };

}
