package com.fentevik.carservice.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anything that can serialize itself into JSON
 */
public interface JsonSerializable {

    /**
     * @return a JSON object built from the data of this object
     * @throws JSONException
     *             if JSON error occurs
     */
    public JSONObject toJson() throws JSONException;
}
