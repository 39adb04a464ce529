/*
 * Launches the shared retro activity in Pro mode.
 */
package com.pellevan.XnRetroPro;

import android.os.Bundle;

import com.pellevan.XnRetroBase.Config;
import com.pellevan.XnRetroBase.XnRetroActivity;

public class MainActivity extends XnRetroActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base activity's setup already sees Pro mode.
        Config.isPro = true;
        super.onCreate(savedInstanceState);
    }
}
