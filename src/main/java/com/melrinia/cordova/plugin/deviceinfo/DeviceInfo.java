/*
 * A Cordova plugin that answers the "getInfo" action with a JSON object describing the device: its
 * secure-settings ID, Wi-Fi and Bluetooth hardware addresses, a large-screen flag and two IPv4
 * addresses. execute creates a MobileDeviceInfo, and fillDeviceInfo fills it from the application
 * context. execute then copies its fields into JSON and adds the two addresses, which are looked
 * up at that moment. Lookups that fail give null or an empty string rather than an error to the
 * caller.
 */
package com.melrinia.cordova.plugin.deviceinfo;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends CordovaPlugin {

    /**
     * Plain holder passed from execute to fillDeviceInfo. It is an inner class, so it can only be
     * created through a DeviceInfo instance.
     */
    public class MobileDeviceInfo {
        public String uuid;
        public String imei;
        public String imsi;
        public String iccid;
        public String macWifi;
        public String macBluetooth;
        /**
         * 0 for a large screen at one of the listed densities, 1 for everything else; see
         * getDeviceType.
         */
        public int deviceType;

        public String getUuid() {
            return uuid;
        }

        public String getImei() {
            return imei;
        }

        public String getImsi() {
            return imsi;
        }

        public String getIccid() {
            return iccid;
        }

        public String getMacWifi() {
            return macWifi;
        }

        public String getMacBluetooth() {
            return macBluetooth;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(int deviceType) {
            this.deviceType = deviceType;
        }

        public void setIccid(String iccid) {
            this.iccid = iccid;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setImsi(String imsi) {
            this.imsi = imsi;
        }

        public void setMacBluetooth(String macBluetooth) {
            this.macBluetooth = macBluetooth;
        }

        public void setMacWifi(String macWifi) {
            this.macWifi = macWifi;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Only "getInfo" is handled; returning false tells Cordova the action is not supported by
        // this plugin.
        if ("getInfo".equals(action)) {
            MobileDeviceInfo obj = new MobileDeviceInfo();
            fillDeviceInfo(obj);

            // JSONObject.put with a null value removes the key, so any field still null after
            // fillDeviceInfo is absent from the result rather than sent as null.
            JSONObject out = new JSONObject();
            out.put("uuid", obj.getUuid());
            out.put("imei", obj.getImei());
            out.put("imsi", obj.getImsi());
            out.put("iccid", obj.getIccid());
            out.put("mac_wifi", obj.getMacWifi());
            out.put("mac_bluetooth", obj.getMacBluetooth());
            out.put("device_type", obj.getDeviceType());
            // The IP addresses are not stored in obj; they are read fresh on each call.
            out.put("carrier_ip", this.getCarrierIp());
            out.put("wifi_ip", this.getWiFiIp());
            callbackContext.success(out);

            return true;
        } else  {
            return false;
        }

    }

    public void fillDeviceInfo(MobileDeviceInfo obj) {
        // System services are taken from the application context, while getDeviceType separately
        // reads display metrics through the activity's window.
        Context context = cordova.getActivity().getApplicationContext();
        obj.setUuid(getUuid(context));
        obj.setMacWifi(getMacWifi(context));
        obj.setMacBluetooth(getMacBluetooth(context));
        obj.setDeviceType(getDeviceType(context));
    }

    public String getUuid(Context context) {
        // Returns Settings.Secure.ANDROID_ID as stored in secure settings; no formatting is
        // applied.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getImei(Context context) {
        TelephonyManager mTelephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephony.getDeviceId();
    }

    public String getImsi(Context context) {
        TelephonyManager mTelephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephony.getSubscriberId();
    }

    public String getIccid(Context context) {
        TelephonyManager mTelephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephony.getSimSerialNumber();
    }

    public String getMacWifi(Context context) {
        try {
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            // Any exception, such as a missing service or no connection info, turns into null for
            // the caller.
            return wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public String getMacBluetooth(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(),
                    "bluetooth_address");
        } catch (Exception e) {
            return null;
        }
    }

    public int getDeviceType(Context context) {
        // Starts as 1 and becomes 0 only when both the size test and the density test pass.
        int deviceType = 1;

        @SuppressWarnings("deprecation")
        final boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        if (isTablet) {
            // 0 - большой экран со стандартной плотностью (планшет), 1 - остальные устройства

            DisplayMetrics dm = new DisplayMetrics();
            cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Only exact bucket values match. A large screen reporting a density between buckets,
            // for example 420, keeps type 1.
            if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || dm.densityDpi == DisplayMetrics.DENSITY_TV
                    || dm.densityDpi == DisplayMetrics.DENSITY_XHIGH
                    || dm.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
                deviceType = 0;
            }
        }

        return deviceType;
    }


    private String getWiFiIp() {
        WifiManager wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        try {
            // A dotted-decimal literal is parsed without a DNS lookup. The result is discarded;
            // the call only decides between returning ip and returning "".
            InetAddress.getByName(ip);
            return ip;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the first non-loopback IPv4 address on any interface not named "wlan0", in the order
     * the system enumerates interfaces. Returns "" when nothing matches or enumeration throws
     * SocketException.
     */
    private String getCarrierIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Skipping "wlan0" keeps the Wi-Fi address, which getWiFiIp reports, out of
                    // this result. IPv6 addresses on other interfaces are passed over by the check
                    // below.
                    if (!inetAddress.isLoopbackAddress() && !intf.getName().equals("wlan0")) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return "";
    }
}
