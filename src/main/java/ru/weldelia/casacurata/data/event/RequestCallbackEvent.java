package ru.weldelia.casacurata.data.event;

/**
 * Posted by the contacts tab when the user asks to be called back.
 */
public class RequestCallbackEvent {
}
