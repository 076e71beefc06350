// Stand-in for the SIP/IMS stack library (its services), written from the app's callers.
package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;

public class NgnConfigurationService implements INgnConfigurationService {
    private final SharedPreferences mPreferences;
    private final SharedPreferences.Editor mEditor;

    public NgnConfigurationService() {
        this("ngn_configuration");
    }

    protected NgnConfigurationService(String name) {
        mPreferences = NgnApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    @Override
    public boolean putString(String key, String value) {
        mEditor.putString(key, value);
        return true;
    }

    @Override
    public boolean putInt(String key, int value) {
        mEditor.putInt(key, value);
        return true;
    }

    @Override
    public boolean putFloat(String key, float value) {
        mEditor.putFloat(key, value);
        return true;
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value);
        return true;
    }

    @Override
    public boolean commit() {
        return mEditor.commit();
    }

    @Override
    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }
}
