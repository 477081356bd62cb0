/*
 * A user's profile and device record. Every field is a string here, including cityid and sex.
 */
package ru.weldelia.casacurata.data.model;

// Запись users/<uid>
public class User {
    public String id;
    public String card_guid;
    public String card_number;
    public String device_id;
    public String phone;
    public String fmc_token;
    public String name;
    public String birthday;
    public String cityid;
    public String cityName;
    public String sfera;
    public String sex;
    public String date_sign_in;
}
