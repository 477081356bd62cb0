/*
 * A click flag together with its date.
 */
package ru.weldelia.casacurata.data.model;

public class Statistics {
    public boolean is_clicked;
    public String date;
}
