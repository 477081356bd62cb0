/*
 * A batch of answers sent in one request; the list starts empty and is ready to append to.
 */
package ru.weldelia.casacurata.data.model;

import java.util.ArrayList;

// Тело запроса questionnaireListTested
public class InterviewData {
    public ArrayList<InterviewDataDetail> data = new ArrayList<>();
}
