package ru.weldelia.casacurata;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RatingBar;

import org.greenrobot.eventbus.EventBus;

import ru.weldelia.casacurata.data.event.InterviewDialogSendDataEvent;
import ru.weldelia.casacurata.repository.PreferenceRepository;

/**
 * The review form in a dialog. Send posts the answer for MainActivity to deliver.
 */
public class DialogReview extends Dialog {

    public DialogReview(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.form_review);
        bindForm(findViewById(android.R.id.content), "", new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    /**
     * Wires the Send button of a form_review view: the rating (as resultText) and the comments go
     * out as an InterviewDialogSendDataEvent for the answer "tested" ("" for the review), then
     * afterSend runs.
     */
    public static void bindForm(final View form, final String tested, final Runnable afterSend) {
        form.findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InterviewDialogSendDataEvent event = new InterviewDialogSendDataEvent();
                event.card_guid = PreferenceRepository.current().getCardGuid();
                event.comments = ((EditText) form.findViewById(R.id.edComments)).getText().toString();
                event.resultText = String.valueOf((int) ((RatingBar) form.findViewById(R.id.ratingBar)).getRating());
                event.tested = tested;
                EventBus.getDefault().post(event);
                afterSend.run();
            }
        });
    }
}
