/*
 * A Robolectric shadow that replaces the service-worker controller with a stub, so Cordova's web
 * view client can be set up in tests.
 */
package com.qualalio.flightcar;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider; this answers Cordova's SystemWebViewClient in its place. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController
{
    @Implementation
    protected static ServiceWorkerController getInstance()
    {
        // Hands back a fresh stub on each call: settings are null and the client is dropped, so
        // service-worker callbacks never run.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
    }
}
