/*
 * Capacitor host activity; the plugin is registered before super.onCreate so the bridge includes
 * it.
 */
package com.dalrevo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(DalreVoWeChatPayPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
