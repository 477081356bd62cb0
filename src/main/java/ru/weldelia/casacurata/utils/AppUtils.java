/*
 * Static helpers used across the app: timestamps in the local time zone, lookups in the city list
 * held by CityRepository, picking a phone's country code from a fixed list, setting view margins
 * and converting display dates to API dates. The city lookups scan the repository's current list
 * on each call, so they return their fallback while that list is empty.
 */
package ru.weldelia.casacurata.utils;

import android.view.View;
import android.view.ViewGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.weldelia.casacurata.data.model.City;
import ru.weldelia.casacurata.helper.CrashLogHelper;
import ru.weldelia.casacurata.repository.CityRepository;

public class AppUtils {

    // Коды стран, номера которых знает приложение
    private static final String[] COUNTRY_CODES = {"373"};

    public static String getJsonNowDate() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // result has no zone and no milliseconds, in the shape yyyy-MM-ddTHH:mm:ss.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    // Id города по имени, 0 когда город неизвестен
    public static int getCityId(String name) {
        for (City city : CityRepository.current().getCities()) {
            // The match is exact and case-sensitive. With duplicate names, the first city in list
            // order wins.
            if (city.name.equals(name)) {
                return city.id;
            }
        }
        // Callers must treat 0 as "no such city".
        return 0;
    }

    // Имя города по id, "" когда город неизвестен
    public static String getCityById(int id) {
        for (City city : CityRepository.current().getCities()) {
            if (city.id == id) {
                return city.name;
            }
        }
        return "";
    }

    // "+37369123456" -> "373"; null, когда код страны неизвестен
    public static String getCountryCodeByPhoneNumber(String phone) {
        for (String code : COUNTRY_CODES) {
            // For example, "+37369123456" starts with "+373" and gives "373". The same digits
            // without the plus, or a null phone, give null.
            if (phone != null && phone.startsWith("+" + code)) {
                return code;
            }
        }
        return null;
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // Only layout params that carry margins are changed; any other view is left as it is.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            // Changing the params in place does not relayout the view, so a layout pass is
            // requested here.
            view.requestLayout();
        }
    }

    // "dd.MM.yyyy" -> "yyyy-MM-dd", "" when the text is no such date
    public static String GetApiDate(String date) {
        try {
            // For example, "27.03.1985" gives "1985-03-27". The parser is lenient, so "32.01.2000"
            // rolls over to "2000-02-01" instead of failing. A null argument throws
            // NullPointerException, which is not caught here.
            return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("dd.MM.yyyy").parse(date));
        } catch (ParseException ex) {
            // Only text that cannot be parsed at all reaches this branch; it is logged before ""
            // is returned.
            CrashLogHelper.logException(ex);
            return "";
        }
    }
}
