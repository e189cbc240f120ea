/*
 * Applies brightness_level (default 10) to its own window's screenBrightness, the path
 * setSystemBrightness takes when the GUI is not active, then posts message 1 to its handler after
 * 250 ms.
 */
package com.fentevik.carservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

public class DummyBrightnessActivity extends Activity {
    private Handler handler;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new DummyBrightnessHandler(this);
        float brightnessLevel = getIntent().getFloatExtra("brightness_level", 10);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightnessLevel;
        getWindow().setAttributes(params);

        Message message = handler.obtainMessage(1);
        handler.sendMessageDelayed(message, 250);

    }
}
