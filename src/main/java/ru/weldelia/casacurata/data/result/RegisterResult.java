/*
 * Reply of registerClient: an error text and the card_guid it issued.
 */
package ru.weldelia.casacurata.data.result;

public class RegisterResult {
    public String err_text;
    public String card_guid;
}
