/*
 * Stores the user's device, locale, card and profile fields in the app's default SharedPreferences
 * and reads them back through one lazily created instance. Device ID and locale code are loaded
 * into fields once, when the instance is built, and are served from memory afterwards. Every other
 * value is read from preferences on each getter call, so it reflects the last update. Each update
 * writes with apply() inside a try block that passes any exception to CrashLogHelper instead of
 * throwing. When MainApplication.context is not set, writes are skipped and getters return "", 0
 * or false.
 */
package ru.weldelia.casacurata.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.helper.CrashLogHelper;

public class PreferenceRepository {

    /**
     * Cached copies filled by loadDataFromPreferences and kept in step by updateDeviceId and
     * updateLocaleCode; they stay null if the instance was created before a context existed,
     * because loading then returns early.
     */
    private String deviceId;
    private String localeCode;

    private static PreferenceRepository instance;
    /**
     * Created on the first call, which also loads the cached fields; later calls return the same
     * object.
     */
    public static PreferenceRepository current() {
        if (instance == null) {
            instance = new PreferenceRepository();
        }
        return instance;
    }

    /**
     * Returns null rather than throwing when the application context is not yet available, and
     * every caller in this class checks for that null before use.
     */
    public static SharedPreferences getPreferences() {
        Context context = MainApplication.context;
        if (context == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    private PreferenceRepository() {
        loadDataFromPreferences();
    }

    /**
     * Key strings under which values are stored; renaming one leaves previously saved values
     * unreadable under the new name.
     */
    private static final String KEY_DEVICE_ID = "DEVICE_ID";
    private static final String KEY_LOCALE_CODE = "LOCALE_CODE";
    private static final String KEY_CARD_GUID = "CARD_GUID";
    private static final String KEY_CARD_NUMBER = "CARD_NUMBER";
    private static final String KEY_CARD_EAN13 = "CARD_EAN13";
    private static final String KEY_PROFILE_CONFIRMED = "PROFILE_CONFIRMED";
    private static final String KEY_USER_NAME = "USER_NAME";
    private static final String KEY_BIRTHDAY = "BIRTHDAY";
    private static final String KEY_PHONE = "PHONE";
    private static final String KEY_PHONE_COUNTRY = "PHONE_COUNTRY";
    private static final String KEY_SFERA = "SFERA";
    private static final String KEY_CITYID = "CITY_ID";
    private static final String KEY_SEX = "SEX";
    private static final String KEY_OVERLAY_COUNT_REQUEST = "OVERLAY_COUNT_REQUEST";

    /**
     * Missing keys load as "", while an unavailable preferences store leaves both fields null.
     */
    private void loadDataFromPreferences() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return;
        }

        deviceId = pref.getString(KEY_DEVICE_ID, "");
        localeCode = pref.getString(KEY_LOCALE_CODE, "");
    }


    public String getLocaleCode() {
        return localeCode;
    }

    /**
     * Like the other update methods, the write is skipped when preferences are unavailable and any
     * exception is only logged, so callers get no signal that nothing was saved.
     */
    public void updateCardGuid(String cardGuid) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putString(KEY_CARD_GUID, cardGuid)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }
    public void updateCardNumber(String cardNumber) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putString(KEY_CARD_NUMBER, cardNumber)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }
    public void updateCardEAN13(String card_ean13) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putString(KEY_CARD_EAN13, card_ean13)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }

    public void updateUserName(String userName) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putString(KEY_USER_NAME, userName)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }
    /**
     * Stored under KEY_SFERA and read back by getScope.
     */
    public void updateSfera(String sfera) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putString(KEY_SFERA, sfera)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }
    public void updateSex(int sex) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putInt(KEY_SEX, sex)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }

    public void updateOverlayCountRequest(int count) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putInt(KEY_OVERLAY_COUNT_REQUEST, count)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }


    /**
     * Stored under the CITY_ID key and returned by getCity.
     */
    public void updateCity(String city) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putString(KEY_CITYID, city)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }

    public void updatePhone(String phone) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit().putString(KEY_PHONE, phone).apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }
    public void updatePhoneCountry(String phone_country) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit().putString(KEY_PHONE_COUNTRY, phone_country).apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }

    public void updateBirthday(String birthday) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit().putString(KEY_BIRTHDAY, birthday).apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }

    /**
     * The field is set before the write, so getLocaleCode returns the new value for the rest of
     * the session even when preferences are unavailable and nothing is persisted.
     */
    public void updateLocaleCode(String localeCode) {
        this.localeCode = localeCode;
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putString(KEY_LOCALE_CODE, localeCode)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }
    /**
     * TextUtils.isEmpty treats both null and "" as unset, which covers the never-loaded case and
     * the missing-key case alike.
     */
    public boolean isLocaleCodeSet() {
        return !TextUtils.isEmpty(localeCode);
    }

    public boolean isDeviceIdSet() {
        return !TextUtils.isEmpty(deviceId);
    }

    /**
     * Read straight from preferences on each call, so a value saved by updateCardGuid is seen at
     * once; "" means no card is stored or preferences are unavailable.
     */
    public String getCardGuid() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return "";
        }

        return pref.getString(KEY_CARD_GUID, "");
    }
    public String getCardNumber() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return "";
        }

        return pref.getString(KEY_CARD_NUMBER, "");
    }
    public String getCardEAN13() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return "";
        }

        return pref.getString(KEY_CARD_EAN13, "");
    }
    public String getUserName() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return "";
        }

        return pref.getString(KEY_USER_NAME, "");
    }

    public String getBirthday() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return "";
        }

        return pref.getString(KEY_BIRTHDAY, "");
    }
    public String getCity() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return "";
        }

        return pref.getString(KEY_CITYID, "");
    }
    public String getScope() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return "";
        }

        return pref.getString(KEY_SFERA, "");
    }

    public String getPhone() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return "";
        }

        return pref.getString(KEY_PHONE, "");
    }
    public String getPhoneCountry() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return "";
        }

        return pref.getString(KEY_PHONE_COUNTRY, "");
    }

    /**
     * 0 is returned both when no value was saved and when preferences are unavailable, so callers
     * cannot tell those cases apart from a stored 0.
     */
    public int getSex() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return 0;
        }

        return pref.getInt(KEY_SEX, 0);
    }
    /**
     * A count that was never stored reads as 0, the same as when preferences are unavailable.
     */
    public int getOverlayCountRequest() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return 0;
        }

        return pref.getInt(KEY_OVERLAY_COUNT_REQUEST, 0);
    }

    public String getDeviceId() {
        return deviceId;
    }


    /**
     * An empty ID is reported to CrashLogHelper as an exception but is still cached and saved,
     * overwriting any earlier ID.
     */
    public void updateDeviceId(String deviceId) {
        this.deviceId = deviceId;
        try {
            if (TextUtils.isEmpty(deviceId)) {
                CrashLogHelper.logException(new Exception("Empty Device ID"));
            }
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putString(KEY_DEVICE_ID, deviceId)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }
    /**
     * putBoolean takes a primitive, so a null argument fails on unboxing inside the try; the
     * exception is logged and the stored flag is left unchanged.
     */
    public void updateProfileConfirmed(Boolean confirmed) {
        try {
            if (getPreferences() != null) {
                getPreferences()
                        .edit()
                        .putBoolean(KEY_PROFILE_CONFIRMED, confirmed)
                        .apply();
            }
        } catch (Exception ex) {
            CrashLogHelper.logException(ex);
        }
    }
    /**
     * Returns false when nothing has been stored or preferences are unavailable.
     */
    public Boolean getProfileConfirmed() {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return false;
        }

        return pref.getBoolean(KEY_PROFILE_CONFIRMED, false);
    }
}
