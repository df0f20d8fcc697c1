package com.alvilin.plugincenter.misc.statistic;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * What the plug-in center calls to record and upload statistics.
 */
public abstract class AbsStatisticAgent {
    public AbsStatisticAgent(Context context) {
    }

    public abstract void flush();

    public abstract void onSessionEvent(Map<String, Object> event);

    public abstract List<String> getPathNames();

    public abstract Map<String, List<String>> getPathEvents();
}
