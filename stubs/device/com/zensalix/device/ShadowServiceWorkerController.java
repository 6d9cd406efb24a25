/*
 * Stand-in for the device's WebView provider behind ServiceWorkerController, which the Robolectric
 * host lacks (getInstance throws there). The controller keeps the client that Capacitor's Bridge
 * sets; this host's WebView runs no service workers, so nothing asks it.
 */
package com.zensalix.device;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller CONTROLLER = new Controller();

    static class Controller extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Gives null here; Android's controller gives a settings object.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
