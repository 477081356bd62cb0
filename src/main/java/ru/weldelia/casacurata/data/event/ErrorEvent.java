package ru.weldelia.casacurata.data.event;

/**
 * An error to show to the user, posted on the EventBus to the screen that is open.
 */
public class ErrorEvent {
    public String errorText;

    public ErrorEvent(String errorText) {
        this.errorText = errorText;
    }
}
