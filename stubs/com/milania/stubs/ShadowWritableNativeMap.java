/*
 * Stand-in for the native side of React Native's WritableNativeMap under Robolectric: the values
 * that the modules put are kept in a Java map, in their order, as the JavaScript side gets them.
 * Test sources only.
 */
package com.milania.stubs;

import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    @Implementation
    protected void putString(String key, String value) {
        values.put(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
        values.put(key, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
