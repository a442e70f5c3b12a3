/*
 * Every test goes through start, then plugin to find a plugin by its feature name, then exec to
 * call an action. The returned Reply is read with peek, await, ok or message. Reply overrides
 * sendPluginResult, so results stay with it and never reach a page.
 */
package com.melrinia.mobile.citizen.efbank;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import keystore.AndroidKeyStore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * Starts MainActivity under Robolectric and calls its plugins as the web side does.
 */
public final class TestApp {

    private TestApp() {
    }

    /** Starts the app on a device with an empty AndroidKeyStore. */
    public static MainActivity start() {
        // The key store is emptied before the activity starts, so keys from an earlier test are
        // gone.
        AndroidKeyStore.install();
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String feature) throws Exception {
        // appView is a protected field of CordovaActivity, read by reflection to reach its plugin
        // manager.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin(feature);
    }

    /** Calls an action; args is a JSON array, as the web side passes it. */
    public static Reply exec(CordovaPlugin plugin, String action, String args) throws Exception {
        Reply reply = new Reply();
        plugin.execute(action, new JSONArray(args), reply);
        return reply;
    }

    /** Keeps the first final result, the one the web side sees. */
    public static class Reply extends CallbackContext {
        private volatile PluginResult result;

        Reply() {
            // The callback id is only a label, and the web view is null because results never pass
            // beyond sendPluginResult.
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            // Only the first result is kept and later ones are dropped. Plugins may answer from
            // other threads, hence synchronized and volatile.
            if (result == null) {
                result = pluginResult;
            }
        }

        public PluginResult peek() {
            // Idling the main looper first lets results the plugin posted to the main thread
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            return result;
        }

        /** Waits for the result of work that the plugin runs on Cordova's thread pool. */
        public PluginResult await() throws InterruptedException {
            // Polls every 10 ms, at most 500 times (about five seconds), and returns null if
            // nothing came.
            for (int i = 0; i < 500 && peek() == null; i++) {
                Thread.sleep(10);
            }
            return result;
        }

        public boolean ok() throws InterruptedException {
            return await().getStatus() == PluginResult.Status.OK.ordinal();
        }

        public String message() throws InterruptedException {
            return await().getMessage();
        }
    }
}
