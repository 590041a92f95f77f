/*
 * Stand-in for React Native's JNI library under Robolectric: libreactnativejni cannot load on a
 * JVM, so loading it is skipped. Test sources only.
 */
package com.milania.stubs;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {

    @Implementation
    protected static void staticInit() {
    }
}
