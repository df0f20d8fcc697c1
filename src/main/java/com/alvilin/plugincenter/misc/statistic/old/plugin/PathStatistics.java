/*
 * Singleton whose constructor parses the "path_statistics" online param at once and subscribes to
 * its changes. It turns the JSON object into an ordered list of path names and a map from each
 * name to its event ids. Each parse builds new collections and then replaces both fields, and the
 * getters return those live collections.
 */
package com.alvilin.plugincenter.misc.statistic.old.plugin;

import com.alvilin.base.setting.OnlineParamsLoader;
import com.alvilin.base.setting.ParamParser;
import com.alvilin.plugincenter.misc.statistic.old.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The paths to count, from online param "path_statistics":
 * {"path name": ["event id", ...], ...}.
 */
public class PathStatistics {
    private static final String TAG = "PathStatistics";
    private static final String KEY_ONLINE_PARAMS = "path_statistics";

    private static PathStatistics sInstance;

    /**
     * Volatile, so readers on other threads see a parse done on the listener's thread.
     */
    private volatile List<String> mPathNames = new ArrayList<String>();
    private volatile Map<String, List<String>> mPathEvents = new HashMap<String, List<String>>();

    private PathStatistics() {
        OnlineParamsLoader.readParamConfig(new ParamParser(KEY_ONLINE_PARAMS, true) {
            @Override
            public void parse(String onlineParams) {
                try {
                    LogUtil.i(TAG, "__ online params = " + onlineParams);
                    // Invalid JSON or a value that is not an array throws before the fields are
                    // replaced, so the last good paths stay. For example, {"a":["x"],"b":5} keeps
                    // the earlier result.
                    parsePaths(new JSONObject(onlineParams));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static synchronized PathStatistics getInstance() {
        if (sInstance == null) {
            sInstance = new PathStatistics();
        }
        return sInstance;
    }

    private void parsePaths(JSONObject obj) throws Exception {
        List<String> names = new ArrayList<String>();
        Map<String, List<String>> events = new HashMap<String, List<String>>();
        // The names keep the order of the params text.
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            JSONArray ids = obj.getJSONArray(name);
            List<String> eventIds = new ArrayList<String>();
            for (int i = 0; i < ids.length(); i++) {
                eventIds.add(ids.getString(i));
            }
            names.add(name);
            events.put(name, eventIds);
        }
        // Until a first successful parse, both getters return empty collections.
        mPathNames = names;
        mPathEvents = events;
    }

    public List<String> getPathNames() {
        return mPathNames;
    }

    public Map<String, List<String>> getPathEvents() {
        return mPathEvents;
    }
}
