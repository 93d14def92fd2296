/*
 * Keeps five app settings in memory as strings and stores them in the private SharedPreferences
 * file "Savings". getInstance creates one shared instance and fills it from storage the first time
 * it is called. Setters change only the in-memory copy and return the instance so calls can be
 * chained; nothing reaches storage until savePreferences is called. Flags are stored as the text
 * "true" or "false" and parsed back by the is... getters.
 */
package ru.melritra.pandect;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences
{
    private static AppPreferences instance = null;
    /**
     * These initial values act as defaults in loadPreferences whenever a key is missing from
     * storage.
     */
    private String pinFlag = "false";
    private String pinCode = "";
    private String autoFlag = "false";
    private String screenFlag = "false";
    private String authToken = "";
    private SharedPreferences prefs;

    private AppPreferences()
    {
        this.prefs = WholeApp.getInstance().getSharedPreferences("Savings", Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance()
    {
        if (instance == null)
        {
            instance = new AppPreferences();
            instance.loadPreferences();
        }
        return instance;
    }

    public AppPreferences setPinCode(String pinCode)
    {
        this.pinCode = pinCode;

        return this;
    }

    public AppPreferences setPinFlag(boolean pinFlag)
    {
        this.pinFlag = String.valueOf(pinFlag);

        return this;
    }

    public AppPreferences setAuthToken(String authToken)
    {
        this.authToken = authToken;

        return this;
    }

    public AppPreferences setAutoFlag(boolean autoFlag)
    {
        this.autoFlag = String.valueOf(autoFlag);

        return this;
    }

    public boolean isPinFlag()
    {
        // parseBoolean is true only for "true", ignoring case, so any other stored text, such as
        // "yes", reads as false.
        return Boolean.parseBoolean(this.pinFlag);
    }

    public String getPinCode()
    {
        return this.pinCode;
    }

    public AppPreferences setScreenFlag(boolean screenFlag)
    {
        this.screenFlag = String.valueOf(screenFlag);

        return this;
    }

    public boolean isAutoFlag()
    {
        return Boolean.parseBoolean(this.autoFlag);
    }

    public boolean isScreenFlag()
    {
        return Boolean.parseBoolean(this.screenFlag);
    }

    public String getAuthToken()
    {
        return this.authToken;
    }

    public boolean hasPinCode()
    {
        // Both conditions are required: with the flag true but an empty code, this returns false.
        return this.isPinFlag() && !this.getPinCode().isEmpty();
    }

    public AppPreferences loadPreferences()
    {
        // Each current field value is passed as the fallback, so a missing key leaves that field
        // unchanged.
        this.pinFlag = this.prefs.getString("appPreferencesPinFlag", this.pinFlag);
        this.pinCode = this.prefs.getString("appPreferencesPinCode", this.pinCode);
        this.autoFlag = this.prefs.getString("appPreferencesAuto", this.autoFlag);
        this.screenFlag = this.prefs.getString("appPreferencesScreen", this.screenFlag);
        this.authToken = this.prefs.getString("appPreferencesAuthToken", this.authToken);

        return this;
    }

    public AppPreferences savePreferences()
    {
        // clear() removes every key in "Savings" before the five are written back, so any other
        // keys kept in this file are lost; apply() writes asynchronously.
        this.prefs.edit()
                .clear()
                .putString("appPreferencesPinFlag", this.pinFlag)
                .putString("appPreferencesPinCode", this.pinCode)
                .putString("appPreferencesAuto", this.autoFlag)
                .putString("appPreferencesScreen", this.screenFlag)
                .putString("appPreferencesAuthToken", this.authToken)
                .apply();

        return this;
    }
}
