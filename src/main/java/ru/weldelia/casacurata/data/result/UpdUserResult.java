/*
 * Reply of updUser, carrying only an error text.
 */
package ru.weldelia.casacurata.data.result;

public class UpdUserResult {
    public String err_text;
}
