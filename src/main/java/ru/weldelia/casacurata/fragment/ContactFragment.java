/*
 * Shows the contact layout and turns each tap on its call button into a RequestCallbackEvent on
 * the default EventBus. The fragment sends nothing to the server itself.
 */
package ru.weldelia.casacurata.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;

import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.data.event.RequestCallbackEvent;

/**
 * The store's contacts and a "call me back" button, handled by MainActivity.
 */
public class ContactFragment extends Fragment {

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        // The event carries no data, and every tap posts a new one, so repeated taps post repeated
        // requests.
        v.findViewById(R.id.btCallMe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new RequestCallbackEvent());
            }
        });
        return v;
    }
}
