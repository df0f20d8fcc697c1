package com.alvilin.plugincenter.misc.statistic.old.entity;

import android.content.Context;

import com.alvilin.base.util.StringUtil;
import com.alvilin.plugincenter.misc.statistic.old.database.StatisticIO;

import java.util.Map;

/**
 * One statistic event as it is stored: an id, a state and the content to upload.
 */
public abstract class RecordEntity {
    protected String mId;
    protected int mState;
    protected String mContent;

    public abstract void parseEvent(Context context, Map<String, Object> event);

    public abstract boolean isValid();

    public abstract void writeRecord(StatisticIO io);

    public int getState() {
        return mState;
    }

    public static boolean isEmptyString(String str) {
        return StringUtil.isEmptyString(str);
    }
}
