/*
 * Loads the card's polls from questionnaireList each time the activity-created step runs and lists
 * their names in the current language. The pending call is kept in a field: it is cleared when a
 * reply arrives and cancelled if the view goes away first. Errors are posted as ErrorEvent on the
 * EventBus rather than shown here. The last loaded list goes to the pager when a row is tapped.
 */
package ru.weldelia.casacurata.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.api.RestClient;
import ru.weldelia.casacurata.data.event.ErrorEvent;
import ru.weldelia.casacurata.data.model.Poll;
import ru.weldelia.casacurata.data.result.GetPollsResult;
import ru.weldelia.casacurata.helper.LocaleHelper;
import ru.weldelia.casacurata.repository.PreferenceRepository;
import ru.weldelia.casacurata.utils.CallbackErrorHandler;

/**
 * The polls the card has not answered yet. A tap opens them in PollsPagerFragment, on the back
 * stack, so Back returns here and the list loads anew.
 */
public class PollsFragment extends ListFragment {

    /**
     * Replaced by the loaded list; adapter rows keep the same order, which the pager's start index
     * relies on.
     */
    private ArrayList<Poll> polls = new ArrayList<>();

    private Call<GetPollsResult> callPolls;

    public static PollsFragment newInstance() {
        return new PollsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HashMap<String, Object> body = new HashMap<>();
        body.put("card_guid", PreferenceRepository.current().getCardGuid());
        callPolls = RestClient.apiInterface.questionnaireList(body);
        callPolls.enqueue(new Callback<GetPollsResult>() {
            @Override
            public void onResponse(Call<GetPollsResult> call, Response<GetPollsResult> response) {
                // Cleared first, so onDestroyView does not cancel a call that has already
                // finished.
                callPolls = null;
                // Any status other than 200, including any other 2xx, is treated as a service
                // error.
                if (response.code() != 200) {
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
                } else if (response.body().error) {
                    EventBus.getDefault().post(new ErrorEvent(response.body().message));
                } else {
                    polls = response.body().polls;
                    // Only a stored code equal to "ro" in any case picks name_ro; "ro" or "RO"
                    // give Romanian names, and anything else gives Russian.
                    boolean ro = LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase().equals("RO");
                    ArrayList<String> names = new ArrayList<>();
                    for (Poll poll : polls) {
                        names.add(ro ? poll.name_ro : poll.name_ru);
                    }
                    setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
                }
            }

            @Override
            public void onFailure(Call<GetPollsResult> call, Throwable t) {
                // Network and conversion failures go to the shared handler instead of the checks
                // above.
                CallbackErrorHandler.ErrorHandler(call, t);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancels a load still in flight when the view is torn down, for example on leaving for
        // the pager.
        if (callPolls != null) {
            callPolls.cancel();
            callPolls = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Passes the whole list and the tapped index, so the third row opens the pager at index 2.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, PollsPagerFragment.newInstance(polls, position))
                .addToBackStack(null)
                .commit();
    }
}
