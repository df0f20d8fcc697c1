package com.alvilin.plugincenter.misc.statistic.old.entity;

import android.content.Context;

import com.alvilin.plugincenter.misc.statistic.old.database.Record;
import com.alvilin.plugincenter.misc.statistic.old.database.StatisticIO;

import org.json.JSONObject;

import java.util.Map;

/**
 * An event of the app: its "id", its "state" (0 when absent) and the whole event as JSON.
 */
public class CustomRecord extends RecordEntity {
    private static final String KEY_ID = "id";
    private static final String KEY_STATE = "state";
    private static final String TABLE_CUSTOM = "customdata";
    // Kept until the next flush moves it into TABLE_CUSTOM.
    private static final String TABLE_TEMP = "tempdatacustom";

    @Override
    public void parseEvent(Context context, Map<String, Object> event) {
        Object id = event.get(KEY_ID);
        mId = id == null ? null : String.valueOf(id);
        Object state = event.get(KEY_STATE);
        mState = state instanceof Number ? ((Number) state).intValue() : 0;
        mContent = new JSONObject(event).toString();
    }

    @Override
    public boolean isValid() {
        return !isEmptyString(mId);
    }

    @Override
    public void writeRecord(StatisticIO io) {
        // States 0 and 2 are the ones that schedule an upload.
        String table = mState == 0 || mState == 2 ? TABLE_CUSTOM : TABLE_TEMP;
        io.addOrUpdateRecord(table, new Record(mId, mContent));
    }
}
