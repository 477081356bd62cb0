package ru.weldelia.casacurata.utils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.data.event.ErrorEvent;

public class CallbackErrorHandler {

    /**
     * Turns a failed REST call into an ErrorEvent: a network failure gets the app's own text,
     * anything else its message. A call cancelled by its screen is no error.
     */
    public static void ErrorHandler(Throwable t) {
        if ("Canceled".equals(t.getMessage())) {
            return;
        }
        String text = t instanceof IOException
                ? MainApplication.context.getString(R.string.error_connection)
                : String.valueOf(t.getLocalizedMessage());
        EventBus.getDefault().post(new ErrorEvent(text));
    }
}
