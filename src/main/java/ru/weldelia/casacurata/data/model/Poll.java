/*
 * A poll named in both languages; it is Serializable so a Bundle can carry a list of them.
 */
package ru.weldelia.casacurata.data.model;

import java.io.Serializable;

// Опрос из questionnaireList
public class Poll implements Serializable {
    public String key;
    public String name_ru;
    public String name_ro;
}
