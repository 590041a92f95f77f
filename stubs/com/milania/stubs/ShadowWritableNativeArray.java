/*
 * Stand-in for the native side of React Native's WritableNativeArray under Robolectric: the values
 * that the modules push are kept in a Java list, in their order. Test sources only.
 */
package com.milania.stubs;

import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray {

    private final List<Object> values = new ArrayList<Object>();

    @Implementation
    protected void pushDouble(double value) {
        values.add(value);
    }

    public List<Object> getValues() {
        return values;
    }
}
