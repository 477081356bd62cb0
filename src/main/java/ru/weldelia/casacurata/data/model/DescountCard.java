package ru.weldelia.casacurata.data.model;

// Карточка в узле discountCards базы
public class DescountCard {
    public String ean13;
}
