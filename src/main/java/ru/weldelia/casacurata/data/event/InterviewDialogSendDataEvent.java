package ru.weldelia.casacurata.data.event;

/**
 * One answer of the review form, posted by DialogReview and by each poll page.
 */
public class InterviewDialogSendDataEvent {
    public String card_guid;
    public String comments;
    public String resultText;
    public String tested;
}
