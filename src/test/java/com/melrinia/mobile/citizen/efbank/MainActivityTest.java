/*
 * Checks that after MainActivity starts, Cordova's plugin manager answers each of the four feature
 * names with the expected plugin class. These are the names the other tests pass to
 * TestApp.plugin.
 */
package com.melrinia.mobile.citizen.efbank;

import static org.junit.Assert.assertTrue;

import com.melrinia.cordova.plugin.deviceinfo.DeviceInfo;
import com.melrinia.cordova.plugin.ebs.EbsPlugin;
import com.melrinia.cordova.plugin.fingerprint.FingerprintCrypto;
import com.melrinia.cordova.plugin.openApp.OpenAppPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersTheFourPlugins() throws Exception {
        // start resets the key store provider first, as it does for every test.
        MainActivity activity = TestApp.start();

        assertTrue(TestApp.plugin(activity, "DeviceInfo") instanceof DeviceInfo);
        assertTrue(TestApp.plugin(activity, "EbsPlugin") instanceof EbsPlugin);
        assertTrue(TestApp.plugin(activity, "FingerprintCrypto") instanceof FingerprintCrypto);
        assertTrue(TestApp.plugin(activity, "OpenApp") instanceof OpenAppPlugin);
    }
}
