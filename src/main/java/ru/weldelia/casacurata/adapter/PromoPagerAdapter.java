package ru.weldelia.casacurata.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.weldelia.casacurata.data.model.Promo;
import ru.weldelia.casacurata.fragment.PromotionDetailFragment;

/**
 * Serves one PromotionDetailFragment per promo, in list order.
 */
public class PromoPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Promo> promos;

    public PromoPagerAdapter(FragmentManager fragmentManager, ArrayList<Promo> promos) {
        super(fragmentManager);
        this.promos = promos;
    }

    @Override
    public Fragment getItem(int position) {
        return PromotionDetailFragment.newInstance(promos.get(position));
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem is called only for positions below this count.
        return promos == null? 0 : promos.size();
    }

    public void setData(List<Promo> data) {
        // The list is copied, so later changes to the caller's list do not reach the pager. A null
        // argument throws.
        promos = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // setData replaces the fragments already shown.
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        // The pager finds a page's fragment again by this id, so it follows the promo, not the
        // position: a page rebuilt after setData shows the promo now at that position.
        return promos.get(position).key.hashCode();
    }
}
