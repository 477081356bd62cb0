/*
 * A promotion with names in both languages, plus price, date and image. It is Serializable so it
 * can travel in fragment arguments.
 */
package ru.weldelia.casacurata.data.model;

import java.io.Serializable;

// Акция из сервиса акций
public class Promo implements Serializable {
    public String key;
    public String name_ru;
    public String name_ro;
    public String price;
    public String date;
    public String image;

    /**
     * Each getter returns its field as stored, with no conversion and no null check.
     */
    public String getKey() {
        return key;
    }

    public String getNameRu() {
        return name_ru;
    }

    public String getNameRo() {
        return name_ro;
    }

    public String getPrice() {
        return price;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }
}
