package ru.weldelia.casacurata.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.data.model.Promo;
import ru.weldelia.casacurata.helper.LocaleHelper;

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
        View v = inflater.inflate(R.layout.list_item_promo, container, false);
        Promo promo = (Promo) getArguments().getSerializable("promo");

        boolean ro = LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase().equals("RO");
        ((TextView) v.findViewById(R.id.promoTitle)).setText(ro ? promo.getNameRo() : promo.getNameRu());
        ((TextView) v.findViewById(R.id.promoPrice)).setText(promo.getPrice());
        ((TextView) v.findViewById(R.id.promoDate)).setText(promo.getDate());
        ImageLoader.getInstance().displayImage(promo.getImage().replace("https", "http"), (ImageView) v.findViewById(R.id.promoTumbnail));
        return v;
    }
}
