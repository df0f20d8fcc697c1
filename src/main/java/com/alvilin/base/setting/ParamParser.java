package com.alvilin.base.setting;

/**
 * Parses the online params stored under one key; see {@link OnlineParamsLoader}.
 */
public abstract class ParamParser {
    final String mKey;
    final boolean mNotifyUpdate;

    /**
     * @param notifyUpdate parse again each time the stored value of the key changes
     */
    public ParamParser(String key, boolean notifyUpdate) {
        mKey = key;
        mNotifyUpdate = notifyUpdate;
    }

    public abstract void parse(String onlineParams);
}
