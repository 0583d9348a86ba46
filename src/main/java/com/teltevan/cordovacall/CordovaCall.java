/*
 * Keeps, in a static field, the CordovaInterface that Cordova passes to initialize, so code
 * outside the plug-in can reach the host activity through getCordova; the field is null until
 * initialize has run.
 */
package com.teltevan.cordovacall;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * The call plug-in. Cordova creates it when the activity starts (onload in config.xml); it keeps
 * the CordovaInterface it is handed, whose activity MyConnectionService uses when no call is up.
 */
public class CordovaCall extends CordovaPlugin {
    private static CordovaInterface cordovaInterface;

    public static CordovaInterface getCordova() { return cordovaInterface; }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaInterface = cordova;
    }
}
