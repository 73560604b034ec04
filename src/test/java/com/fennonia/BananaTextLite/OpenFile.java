/*
 * Drives MainActivity under Robolectric as Android would open it, then asks the plugin for
 * getFilePath and turns each answer into text. start builds and runs the activity, plugin takes
 * the plugin from the activity's web view, and getFilePath runs execute with a callback that
 * writes each result still reaching the page into a one-slot array. Later results overwrite that
 * slot, so a caller holding the array sees the newest answer. Other tests reuse these helpers
 * through static imports.
 */
package com.fennonia.BananaTextLite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on a file under Robolectric and prints what getFilePath sends the page:
 * mvn -q test -Dtest=OpenFile -Dfile=/path/to/notes.md (no -Dfile: a plain launcher start).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFile {

    @Test
    public void open() throws JSONException {
        // Without -Dfile the property is null, so start sends a launcher intent.
        System.out.println(getFilePath(start(System.getProperty("file")).get()));
    }

    /** Starts MainActivity as Android does: from the launcher, or to view the given path or URI. */
    public static ActivityController<MainActivity> start(String file) {
        Intent intent = (file == null) ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(file));
        // setup drives the activity through create and resume, so the web view and its plugins
        // exist before start returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The plugin that Cordova created from config.xml. */
    public static CordovaPlugin plugin(Activity activity) {
        // The found view is cast to SystemWebView, so any other view type fails here with a
        // ClassCastException.
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView()
                .getPluginManager().getPlugin("BananaTextPlugin");
    }

    /** Calls getFilePath and answers what the page would be sent, e.g. success: "file:///notes.md". */
    public static String getFilePath(Activity activity) throws JSONException {
        // If the plugin sends no result before execute returns, the fresh slot stays null and null
        // is returned.
        return getFilePath(activity, new String[1])[0];
    }

    /** Calls getFilePath; sent[0] then holds what last reached the page, also when a later file is opened. */
    public static String[] getFilePath(Activity activity, final String[] sent) throws JSONException {
        CordovaPlugin plugin = plugin(activity);
        // "[]" is an empty JSON argument list, and passing plugin.webView lets results take
        // Cordova's normal path to the page.
        plugin.execute("getFilePath", "[]", new CallbackContext("OpenFile", plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                boolean reaches = !isFinished(); // Cordova sends a finished call nothing more
                // The finished state must be read before this call, because sending a result
                // without keepCallback can mark the context finished and would then hide the first
                // result.
                super.sendPluginResult(result);
                // getStatus returns an int, so it is compared with the ordinal; every status other
                // than OK is reported as an error.
                boolean ok = result.getStatus() == PluginResult.Status.OK.ordinal();
                if (reaches) {
                    sent[0] = (ok ? "success: \"" : "error: \"") + result.getStrMessage() + "\"";
                }
            }
        });
        // The caller's own array comes back, so it keeps receiving answers from later intents.
        return sent;
    }

}
