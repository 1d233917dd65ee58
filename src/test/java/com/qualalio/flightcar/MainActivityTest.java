/*
 * Checks that starting the activity loads the launch page and registers the plugin under its
 * service name.
 */
package com.qualalio.flightcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import com.ixlaria.GetAppPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startLoadsTheLaunchPageAndRegistersThePlugin()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The Cordova web view is looked up by view id 100.
        SystemWebView webView = activity.findViewById(100);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        // The manager must return a GetAppPlugin, which the plugin tests rely on when they cast
        // it.
        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("GetAppPlugin") instanceof GetAppPlugin);
    }
}
