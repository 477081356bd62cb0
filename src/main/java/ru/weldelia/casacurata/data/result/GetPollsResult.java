/*
 * Reply of questionnaireList; when error is true, PollsFragment shows message as the error text.
 */
package ru.weldelia.casacurata.data.result;

import java.util.ArrayList;

import ru.weldelia.casacurata.data.model.Poll;

public class GetPollsResult {
    public boolean error;
    public String message;
    public ArrayList<Poll> polls;
}
