/*
 * Reads the poll list and start index from its arguments and builds a ViewPager that inflates one
 * review form per poll on demand. Each page is titled with the poll name in the current language,
 * and bindForm wires its Send with the poll's key as the tested value. Pages are added to and
 * removed from the pager directly. A page that leaves the pager's range and comes back is inflated
 * afresh and no longer keeps its disabled Send.
 */
package ru.weldelia.casacurata.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.weldelia.casacurata.DialogReview;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.data.model.Poll;
import ru.weldelia.casacurata.helper.LocaleHelper;

/**
 * Pages through the polls; each page is the review form for its poll, sent with the poll's key.
 */
public class PollsPagerFragment extends Fragment {

    /**
     * The list is stored as Serializable, which works because ArrayList and Poll both implement
     * it.
     */
    public static PollsPagerFragment newInstance(ArrayList<Poll> polls, int position) {
        PollsPagerFragment fragment = new PollsPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("polls", polls);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<Poll> polls = (ArrayList<Poll>) getArguments().getSerializable("polls");
        // Worked out once per view, so a language change shows only on a new view.
        final boolean ro = LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase().equals("RO");

        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_pager, container, false);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return polls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is keyed by its own view, which instantiateItem returns as the key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup pagerView, int position) {
                Poll poll = polls.get(position);
                // Inflated unattached because the pager adds it explicitly below.
                final View page = inflater.inflate(R.layout.form_review, pagerView, false);
                ((TextView) page.findViewById(R.id.tvReviewTitle)).setText(ro ? poll.name_ro : poll.name_ru);
                // one answer a poll: the page's Send is spent once it has gone
                DialogReview.bindForm(page, poll.key, new Runnable() {
                    @Override
                    public void run() {
                        page.findViewById(R.id.btSend).setEnabled(false);
                    }
                });
                pagerView.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup pagerView, int position, Object object) {
                pagerView.removeView((View) object);
            }
        });
        // Set after the adapter, since before that there are no pages to select.
        pager.setCurrentItem(getArguments().getInt("position"));
        return pager;
    }
}
