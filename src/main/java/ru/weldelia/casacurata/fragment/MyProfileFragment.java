/*
 * Fills one text view from a single formatted string resource. Its arguments are the profile
 * values read from preferences when the view is created.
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
 * The profile kept in preferences.
 */
public class MyProfileFragment extends Fragment {

    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_profile, container, false);
        // The phone is shown as the country prefix joined straight to the number, with no
        // separator. Any sex value other than 1, not only 0, shows as man.
        PreferenceRepository pref = PreferenceRepository.current();
        // sex: 1 woman, 0 man
        ((TextView) v.findViewById(R.id.tvProfile)).setText(getString(R.string.profile,
                pref.getUserName(), pref.getBirthday(), pref.getCity(), pref.getScope(),
                pref.getPhoneCountry() + pref.getPhone(),
                getString(pref.getSex() == 1 ? R.string.woman : R.string.man)));
        return v;
    }
}
