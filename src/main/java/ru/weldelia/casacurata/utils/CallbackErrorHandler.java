package ru.weldelia.casacurata.utils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import retrofit2.Call;

import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.data.event.ErrorEvent;

public class CallbackErrorHandler {

    /**
     * Turns a failed REST call into an ErrorEvent: a network failure gets the app's own text,
     * anything else its message. A call cancelled by its screen is no error, whatever it failed with.
     */
    public static void ErrorHandler(Call<?> call, Throwable t) {
        if (call.isCanceled()) {
            return;
        }
        String text = t instanceof IOException
                ? MainApplication.context.getString(R.string.error_connection)
                : String.valueOf(t.getLocalizedMessage());
        EventBus.getDefault().post(new ErrorEvent(text));
    }
}
