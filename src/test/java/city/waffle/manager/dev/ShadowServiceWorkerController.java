/*
 * Robolectric shadow whose getInstance returns an anonymous controller. That controller returns
 * null for its settings and drops any service worker client passed to it, so bridge setup in tests
 * gets past its service worker calls.
 */
package city.waffle.manager.dev;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the WebView provider's service worker controller, which Robolectric lacks:
 * the client that Capacitor's bridge sets is accepted and not used.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // No settings object exists here, so any code that configures service worker
                // settings must not run against this shadow.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
            }
        };
    }
}
