package com.fentevik.carservice.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Similar to Event, but removes the primitives. All values here must be passed
 * as Strings.
 */
public class Bundle2 implements Payload {

    private String action;
    private Map<String, String> extras;

    /**
     * @param action The name of the bundle.
     */
    public Bundle2(String action) {
        this.action = action;
        // Putting the same key twice keeps only the later value.
        this.extras = new HashMap<>();
    }

    /**
     * Add a new extra to the bundle.
     */
    public void putExtra(String key, String value) {
        this.extras.put(key, value);
    }

    public Map<String, String> getExtras() {
        // Returns the live map, so changes made by callers change this bundle's extras.
        return this.extras;
    }

    /**
     * @return The name of the bundle.
     */
    public String getAction() {
        return this.action;
    }
}
