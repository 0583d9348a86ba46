/*
 * Runs the base Cordova setup first, because loadUrl needs the web view and launchUrl that
 * onCreate prepares.
 */
package com.vallavio.vega;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's Cordova activity: it loads the launch URL from config.xml.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
