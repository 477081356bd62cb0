/*
 * Walks the polls tab. The list shows unanswered polls, and a tap opens that poll's pager page,
 * where sending a rating posts an answer. Going back reloads a list without the answered poll.
 * Both back and the toolbar home item return from the pager to the list.
 */
package ru.weldelia.casacurata.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonObject;

import org.junit.Test;

import ru.weldelia.casacurata.AppTestBase;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PollsFragmentTest extends AppTestBase {

    /**
     * Looks up the shown fragment afresh on each call, so after navigation it reads whatever list
     * is current. It waits until that list has an adapter.
     */
    private static ListView pollList(MainActivity activity) throws Exception {
        waitFor(() -> shown(activity) instanceof PollsFragment && ((PollsFragment) shown(activity)).getListAdapter() != null);
        return ((PollsFragment) shown(activity)).getListView();
    }

    @Test
    public void answeredPollLeavesTheList() throws Exception {
        signInConfirmed();
        MainActivity activity = open(MainActivity.class, null);
        tab(activity, R.id.navigation_survey);
        assertEquals(2, pollList(activity).getCount());
        assertEquals("Cum vi se pare magazinul nou?", pollList(activity).getItemAtPosition(0));

        pollList(activity).performItemClick(null, 0, 0);
        View page = ((PollsPagerFragment) shown(activity)).getView();
        assertEquals("Cum vi se pare magazinul nou?", text(page, R.id.tvReviewTitle));
        ((RatingBar) page.findViewById(R.id.ratingBar)).setRating(5);
        page.findViewById(R.id.btSend).performClick();
        // The send button is disabled at once, before the server has the answer.
        assertFalse(page.findViewById(R.id.btSend).isEnabled());
        waitFor(() -> server.data.getAsJsonArray("answers").size() == 1);
        JsonObject answer = server.data.getAsJsonArray("answers").get(0).getAsJsonObject();
        assertEquals("q1", answer.get("tested").getAsString());
        // The 5-star rating is posted as the text "5".
        assertEquals("5", answer.get("resultText").getAsString());

        activity.onBackPressed();
        // The list drops from two polls to one, but only after it has reloaded.
        waitFor(() -> pollList(activity).getCount() == 1);
        assertEquals("Evaluați lucrul casierilor", pollList(activity).getItemAtPosition(0));

        pollList(activity).performItemClick(null, 0, 0);
        assertTrue(shown(activity) instanceof PollsPagerFragment);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(shown(activity) instanceof PollsFragment);
    }
}
