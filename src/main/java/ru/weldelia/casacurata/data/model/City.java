/*
 * A city as the cities endpoint returns it: an id and a display name.
 */
package ru.weldelia.casacurata.data.model;

public class City {
    public int id;
    public String name;
}
