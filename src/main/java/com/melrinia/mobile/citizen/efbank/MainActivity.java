/*
 * Cordova entry activity: onCreate lets CordovaActivity set up the web view, then loads launchUrl
 * into it.
 */
package com.melrinia.mobile.citizen.efbank;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Cordova activity that loads the web side from the launch URL in config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
