/*
 * Reply of checkClient: whether the client matched, and its card_guid.
 */
package ru.weldelia.casacurata.data.result;

public class CheckResult {
    public boolean result;
    public String card_guid;
}
