/*
 * Reply of getPromotions: an error flag, its message and the promotions.
 */
package ru.weldelia.casacurata.data.result;

import java.util.ArrayList;

import ru.weldelia.casacurata.data.model.Promo;

public class GetPromoResult {
    public boolean error;
    public String message;
    public ArrayList<Promo> promo;
}
