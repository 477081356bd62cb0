/*
 * Reply of userInfo for a card; unlike User, sex arrives here as an int.
 */
package ru.weldelia.casacurata.data.result;

public class UserInfoResult {
    public String card_number;
    public String name;
    public String birthday;
    public String cityid;
    public int sex;
    public String sfera;
    public String phone;
}
