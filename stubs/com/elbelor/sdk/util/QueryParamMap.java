// Stand-in for the ElbeLor SDK (no registry serves it): a JSON object's keys and their values as
// strings.
package com.elbelor.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class QueryParamMap extends HashMap<String, String> {
    public QueryParamMap(String json) {
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(key, object.getString(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
