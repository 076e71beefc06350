// Stand-in for the SIP/IMS stack library (its services), written from the app's callers.
package org.fenvavia.ngn.services;

public interface INgnConfigurationService {
    boolean putString(String key, String value);

    boolean putInt(String key, int value);

    boolean putFloat(String key, float value);

    boolean putBoolean(String key, boolean value);

    boolean commit();

    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);
}
