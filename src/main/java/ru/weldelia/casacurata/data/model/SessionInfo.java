/*
 * The sign-in record of one card: card, device, phone, token and sign-in time.
 */
package ru.weldelia.casacurata.data.model;

// Запись sessions/<card_guid>
public class SessionInfo {
    public String card_guid;
    public String card_number;
    public String device_id;
    public String phone;
    public String fmc_token;
    public String date_sign_in;
}
