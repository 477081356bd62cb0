/*
 * One sent answer, with the same four fields as InterviewDialogSendDataEvent.
 */
package ru.weldelia.casacurata.data.model;

public class InterviewDataDetail {
    public String card_guid;
    public String comments;
    public String resultText;
    public String tested;
}
