/*
 * Stand-in for React Native's JavaScript side: the host context that the modules are created
 * with, whose device event emitter records each event's name and params as a JS listener gets
 * them, instead of handing them to a JavaScript engine. Test sources only.
 */
package com.milania.stubs;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.shadow.api.Shadow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsHostContext extends ReactApplicationContext {

    /** One event as the JavaScript listener gets it. */
    public static class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    /** Events in the order they were sent; the modules send from several threads. */
    public final List<Event> events = new CopyOnWriteArrayList<Event>();

    // Named through its module: ReactContext has an interface of the same simple name.
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                @Override
                public void emit(String eventName, Object data) {
                    ShadowWritableNativeMap map = Shadow.extract(data);
                    events.add(new Event(eventName, new LinkedHashMap<String, Object>(map.getValues())));
                }
            };

    public JsHostContext(Context base) {
        super(base);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(emitter);
        }
        return super.getJSModule(jsInterface);
    }
}
