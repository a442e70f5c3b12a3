/*
 * Robolectric tests of the DeviceInfo plugin's getInfo action. They run once with default screen
 * qualifiers and once as an xlarge tablet, and check the JSON object it answers with.
 */
package com.melrinia.cordova.plugin.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.melrinia.mobile.citizen.efbank.MainActivity;
import com.melrinia.mobile.citizen.efbank.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private JSONObject getInfo() throws Exception {
        MainActivity activity = TestApp.start();
        // ANDROID_ID is set after start and before the call, so the uuid in the answer can be
        // compared with a known value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        TestApp.Reply reply = TestApp.exec(TestApp.plugin(activity, "DeviceInfo"), "getInfo", "[]");
        assertTrue(reply.ok());
        return new JSONObject(reply.message());
    }

    @Test
    public void getInfoOnAPhone() throws Exception {
        JSONObject info = getInfo();

        assertEquals("a1b2c3d4e5f60718", info.getString("uuid"));
        // Only the presence of mac_wifi and carrier_ip is checked, while wifi_ip and device_type
        // are compared exactly.
        assertTrue(info.has("mac_wifi"));
        assertTrue(info.has("carrier_ip"));
        assertEquals("0.0.0.0", info.getString("wifi_ip"));
        assertEquals(1, info.getInt("device_type"));
    }

    @Test
    @Config(qualifiers = "xlarge-hdpi")
    public void getInfoOnATablet() throws Exception {
        // With the xlarge qualifier the same call reports device_type 0 instead of 1.
        assertEquals(0, getInfo().getInt("device_type"));
    }
}
