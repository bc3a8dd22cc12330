/*
 * Hosts the Capacitor web app through BridgeActivity and, once the bridge is created, lets the
 * window draw edge to edge.
 */
package city.waffle.manager.dev;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
    }
}
