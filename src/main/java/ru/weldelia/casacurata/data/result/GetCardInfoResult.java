/*
 * Reply of getCardInfoByPhone: the card number found for that phone.
 */
package ru.weldelia.casacurata.data.result;

public class GetCardInfoResult {
    public String card_number;
}
