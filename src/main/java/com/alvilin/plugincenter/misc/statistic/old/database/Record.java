/*
 * One stored row: mId is the table key and mContent the JSON text, with toString used for logging.
 */
package com.alvilin.plugincenter.misc.statistic.old.database;

public class Record {
    public String mId;
    public String mContent;

    public Record(String id, String content) {
        mId = id;
        mContent = content;
    }

    @Override
    public String toString() {
        return "Record{id=" + mId + ", content=" + mContent + "}";
    }
}
