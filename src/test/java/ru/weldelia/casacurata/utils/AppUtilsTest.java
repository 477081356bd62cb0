/*
 * Checks the phone, date and city conversions in AppUtils. It also checks how CallbackErrorHandler
 * turns failed calls into ErrorEvent texts on the EventBus.
 */
package ru.weldelia.casacurata.utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

import ru.weldelia.casacurata.AppTestBase;
import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.api.RestClient;
import ru.weldelia.casacurata.data.event.ErrorEvent;
import ru.weldelia.casacurata.data.result.GetPollsResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AppUtilsTest extends AppTestBase {

    @Test
    public void phonesDatesAndCitiesConvert() {
        // Only a "+373" prefix gives a code; another country, or a number without "+", gives null.
        assertEquals("373", AppUtils.getCountryCodeByPhoneNumber("+37369123456"));
        assertNull(AppUtils.getCountryCodeByPhoneNumber("+40712345678"));
        assertNull(AppUtils.getCountryCodeByPhoneNumber("37369123456"));

        // Only dd.MM.yyyy converts; any other form gives an empty string.
        assertEquals("1985-03-27", AppUtils.GetApiDate("27.03.1985"));
        assertEquals("", AppUtils.GetApiDate("1985-03-27"));

        // Unknown cities map to 0, and unknown ids map to an empty string.
        assertEquals(2, AppUtils.getCityId("Bălți"));
        assertEquals(0, AppUtils.getCityId("Paris"));
        assertEquals("Cahul", AppUtils.getCityById(3));
        assertEquals("", AppUtils.getCityById(99));
    }

    /**
     * Holds the texts of ErrorEvents received while registered, in order.
     */
    private final List<String> errors = new ArrayList<>();

    @Subscribe
    public void onEvent(ErrorEvent event) {
        errors.add(event.errorText);
    }

    @Test
    public void failedCallsBecomeReadableErrorsButCancelledOnesDoNot() {
        // The call is never executed, and its cancelled clone gives the handler a call whose
        // isCanceled is true.
        Call<GetPollsResult> call = RestClient.apiInterface.questionnaireList(new HashMap<String, Object>());
        Call<GetPollsResult> cancelled = call.clone();
        cancelled.cancel();
        // EventBus delivers on the posting thread by default, so the texts are listed when each
        // handler call returns. Unregistering in finally keeps this object off the bus if a call
        // throws.
        EventBus.getDefault().register(this);
        try {
            CallbackErrorHandler.ErrorHandler(call, new IOException("Failed to connect to localhost/127.0.0.1:18089"));
            CallbackErrorHandler.ErrorHandler(cancelled, new SocketException("Socket closed"));
            CallbackErrorHandler.ErrorHandler(call, new IllegalStateException("Expected BEGIN_OBJECT"));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Three failures give two texts. The connection failure becomes error_connection, the
        // cancelled call gives none, and the other exception passes its message through.
        assertEquals(2, errors.size());
        assertEquals(MainApplication.context.getString(R.string.error_connection), errors.get(0));
        assertEquals("Expected BEGIN_OBJECT", errors.get(1));
    }
}
