/*
 * Builds the card screen from values read from PreferenceRepository each time the view is created.
 * Nothing is loaded from the network, so the screen shows whatever was stored last.
 */
package ru.weldelia.casacurata.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.repository.PreferenceRepository;

/**
 * The card number and its EAN-13 code, as kept in preferences.
 */
public class MyCardFragment extends Fragment {

    public static MyCardFragment newInstance() {
        return new MyCardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The texts are set only here, so a change in preferences appears only after the view is
        // recreated.
        View v = inflater.inflate(R.layout.fragment_my_card, container, false);
        ((TextView) v.findViewById(R.id.tvCardNumber)).setText(PreferenceRepository.current().getCardNumber());
        ((TextView) v.findViewById(R.id.tvEan13)).setText(PreferenceRepository.current().getCardEAN13());
        return v;
    }
}
