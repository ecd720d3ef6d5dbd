// Stand-in for the uni-app runtime's page instance: it holds the host's Context and receives,
// in order, every event that its components fire, as the page would.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UniSDKInstance {
    private final Context context;
    private final List<Map.Entry<String, Map<String, Object>>> firedEvents = new ArrayList<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        firedEvents.add(new AbstractMap.SimpleImmutableEntry<>(type, params));
        Log.i("UniSDKInstance", type + " " + params);
    }

    public List<Map.Entry<String, Map<String, Object>>> getFiredEvents() {
        return firedEvents;
    }
}
