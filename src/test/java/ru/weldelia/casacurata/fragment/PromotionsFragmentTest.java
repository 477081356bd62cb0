/*
 * Tests the promotions tab against the stub server. It covers listing, row formatting, image
 * loading, pull-to-refresh and its failure, and opening the pager by a tap or by a promoId extra.
 * It also covers a login the service refuses, and an interview extra that opens a review dialog
 * whose answer is posted. openMain signs in with a confirmed profile before opening the main
 * screen.
 */
package ru.weldelia.casacurata.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import ru.weldelia.casacurata.AppTestBase;
import ru.weldelia.casacurata.DialogReview;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.activity.MainActivity;
import ru.weldelia.casacurata.adapter.PromoPagerAdapter;
import ru.weldelia.casacurata.data.model.Promo;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class PromotionsFragmentTest extends AppTestBase {

    private MainActivity openMain(Intent intent) throws Exception {
        signInConfirmed();
        return open(MainActivity.class, intent);
    }

    private static ListView list(MainActivity activity) {
        return (ListView) shown(activity).getView().findViewById(R.id.listPromo);
    }

    @Test
    public void promotionsAreListedRefreshedAndATapOpensThePager() throws Exception {
        MainActivity activity = openMain(null);
        // The promotions load after the screen opens, so the list is read only once it has an
        // adapter.
        waitFor(() -> list(activity).getAdapter() != null);
        assertEquals(3, list(activity).getCount());
        // The row is built straight from the adapter so its text views can be read. The price gets
        // " lei", and the dates form a "start - end" range in dd.MM.yyyy.
        View row = list(activity).getAdapter().getView(0, null, list(activity));
        assertEquals("Reducere la detergenți", text(row, R.id.promoTitle));
        assertEquals("49.90 lei", text(row, R.id.promoPrice));
        assertEquals("01.12.2026 - 31.12.2026", text(row, R.id.promoDate));
        // The first promotion's picture is fetched from the server.
        waitFor(() -> server.requests.contains("/images/p1.png"));

        ((PromotionsFragment) shown(activity)).onRefresh();
        // Two requests means the first load plus this refresh.
        waitFor(() -> Collections.frequency(server.requests, "/ilab/getPromotions") == 2);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) shown(activity).getView();
        // With the server stopped and the spinner on, a refresh must show error_connection and
        // turn the spinner off.
        StubServer.stop();
        swipe.setRefreshing(true);
        ((PromotionsFragment) shown(activity)).onRefresh();
        waitFor(() -> dialogMessage().equals(activity.getString(R.string.error_connection)));
        assertFalse(swipe.isRefreshing());

        // The list still holds the earlier data, so position 1 opens the pager on page 1, and the
        // title follows that page.
        list(activity).performItemClick(null, 1, 0);
        ViewPager pager = (ViewPager) ((PromotionPagerFragment) shown(activity)).getView();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Prosoape de hârtie 2+1", activity.getTitle().toString());
    }

    @Test
    public void promoIdExtraOpensThatPromotion() throws Exception {
        MainActivity activity = openMain(new Intent().putExtra("promoId", "p3"));
        waitFor(() -> shown(activity) instanceof PromotionPagerFragment);
        ViewPager pager = (ViewPager) shown(activity).getView();
        // p3 is the third promotion, so the pager starts on index 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Bureți de vase", activity.getTitle().toString());

        // new data replaces the pages already made
        ArrayList<Promo> reversed = (ArrayList<Promo>) shown(activity).getArguments().getSerializable("promos");
        Collections.reverse(reversed);
        ((PromoPagerAdapter) pager.getAdapter()).setData(reversed);
        shadowOf(Looper.getMainLooper()).idle();
        // After the main looper runs, page 2 shows the first promotion of the reversed list.
        View page = ((PromotionDetailFragment) ((PromoPagerAdapter) pager.getAdapter()).instantiateItem(pager, 2)).getView();
        assertEquals("Reducere la detergenți", text(page, R.id.promoTitle));
    }

    @Test
    public void refusedLoginShowsTheServicesMessage() throws Exception {
        // Changing the stub's password makes the login fail, and the dialog shows the service's
        // own text unchanged.
        server.data.getAsJsonObject("login").addProperty("pass", "changed");
        openMain(null);
        waitFor(() -> dialogMessage().equals("Login sau parolă greșită."));
    }

    @Test
    public void interviewExtraOpensTheReviewAndSendsTheAnswer() throws Exception {
        MainActivity activity = openMain(new Intent().putExtra("interview", "1"));
        // The interview extra opens the review dialog as soon as the screen opens.
        DialogReview review = (DialogReview) ShadowDialog.getLatestDialog();
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) review.findViewById(R.id.edComments)).setText("Curat și rapid");
        review.findViewById(R.id.btSend).performClick();
        assertFalse(review.isShowing());

        waitFor(() -> server.data.getAsJsonArray("answers").size() == 1);
        JsonObject answer = server.data.getAsJsonArray("answers").get(0).getAsJsonObject();
        assertEquals(GUID, answer.get("card_guid").getAsString());
        assertEquals("4", answer.get("resultText").getAsString());
        assertEquals("Curat și rapid", answer.get("comments").getAsString());
        // Unlike a poll answer, this one has an empty tested value.
        assertEquals("", answer.get("tested").getAsString());

        // Leaving the tab and coming back shows no new dialog.
        tab(activity, R.id.navigation_survey);
        tab(activity, R.id.navigation_promotion);
        assertSame(review, ShadowDialog.getLatestDialog());
    }
}
