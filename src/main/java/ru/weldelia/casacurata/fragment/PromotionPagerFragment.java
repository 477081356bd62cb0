/*
 * Builds a ViewPager of promotion details from the list and index stored in its arguments.
 * PromoPagerAdapter supplies the pages through the child fragment manager, which ties the page
 * fragments to this fragment's lifetime.
 */
package ru.weldelia.casacurata.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.adapter.PromoPagerAdapter;
import ru.weldelia.casacurata.data.model.Promo;

/**
 * Pages through the promotions' details, opened at the one tapped in the list.
 */
public class PromotionPagerFragment extends Fragment {

    /**
     * The arguments match PollsPagerFragment's: the whole list plus the tapped index.
     */
    public static PromotionPagerFragment newInstance(ArrayList<Promo> promos, int position) {
        PromotionPagerFragment fragment = new PromotionPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("promos", promos);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_pager, container, false);
        pager.setAdapter(new PromoPagerAdapter(getChildFragmentManager(),
                (ArrayList<Promo>) getArguments().getSerializable("promos")));
        // Opens at the tapped promotion, after the adapter has been set.
        pager.setCurrentItem(getArguments().getInt("position"));
        return pager;
    }
}
