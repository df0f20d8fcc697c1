/*
 * Reads online params from the private "online_params" preferences and passes the text stored
 * under a parser's key to that parser. It does so at once and, when the parser asks for it, again
 * on each later change of that key. Listeners stay in sListeners until unregisterUpdateNotify.
 * ApplicationInfo.sContext must be set before any call.
 */
package com.alvilin.base.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.alvilin.base.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The online params are kept in the settings "online_params", one JSON text per key.
 */
public class OnlineParamsLoader {
    private static final String PREFS_NAME = "online_params";

    // SharedPreferences holds its listeners weakly, so they are kept here.
    private static final Map<ParamParser, OnSharedPreferenceChangeListener> sListeners = new HashMap<ParamParser, OnSharedPreferenceChangeListener>();

    private static SharedPreferences getPreferences() {
        return ApplicationInfo.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An absent key or an empty value skips parse, so removing the key leaves whatever the parser
     * built earlier.
     */
    private static void parseValue(ParamParser parser, SharedPreferences prefs) {
        String value = prefs.getString(parser.mKey, null);
        if (!StringUtil.isEmptyString(value)) {
            parser.parse(value);
        }
    }

    public static synchronized void readParamConfig(final ParamParser parser) {
        SharedPreferences prefs = getPreferences();
        parseValue(parser, prefs);
        if (parser.mNotifyUpdate) {
            OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // The listener fires for every key of this preferences file, and only the
                    // parser's own key is passed on.
                    if (parser.mKey.equals(key)) {
                        parseValue(parser, prefs);
                    }
                }
            };
            sListeners.put(parser, listener);
            prefs.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public static synchronized void unregisterUpdateNotify(ParamParser parser) {
        // The map is keyed by the parser object itself, so an unknown or already removed parser
        // finds nothing and nothing is unregistered.
        OnSharedPreferenceChangeListener listener = sListeners.remove(parser);
        if (listener != null) {
            getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
        }
    }
}
