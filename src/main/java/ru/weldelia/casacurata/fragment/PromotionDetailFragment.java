package ru.weldelia.casacurata.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.adapter.PromoAdapter;
import ru.weldelia.casacurata.data.model.Promo;

/**
 * One promotion: image, name in the current language, price and date.
 */
public class PromotionDetailFragment extends Fragment {

    public static PromotionDetailFragment newInstance(Promo promo) {
        PromotionDetailFragment fragment = new PromotionDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("promo", promo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<Promo> promo = new ArrayList<>();
        promo.add((Promo) getArguments().getSerializable("promo"));
        // the list's own row binding, on a row inflated for the pager page
        return new PromoAdapter(getActivity(), promo)
                .getView(0, inflater.inflate(R.layout.list_item_promo, container, false), container);
    }
}
