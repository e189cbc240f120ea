/*
 * Shows the adapter's serial number with the last saved user name and key filled in, and saves
 * what the user enters. On a valid licence it posts the device manager start on the event bus and
 * closes; otherwise it stays open and shows an error line.
 */
package com.fentevik.carservice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.droidoncar.core.R;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.event.ButtonEvent;
import com.fentevik.carservice.util.LicenseManager;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Licence activation screen: the user enters the user name and key for the adapter's serial
 * number. Only a key that LicenseManager accepts starts the device manager.
 */
public class ActivateActivity extends AppCompatActivity {

    private static final Logger LOG = new Logger(ActivateActivity.class);

    private EditText etUsername;
    private EditText etLicenseKey;
    private TextView tvActivateError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) findViewById(R.id.tvActivateSerialValue)).setText(DeviceState.getInstance().getSerialNumber());
        etUsername = findViewById(R.id.etUsername);
        etLicenseKey = findViewById(R.id.etLicenseKey);
        tvActivateError = findViewById(R.id.tvActivateError);
        // Filled from the same two preference keys that activate() writes, so an earlier entry is
        // back when this screen opens again.
        etUsername.setText(preferences.getString("license_username", ""));
        etLicenseKey.setText(preferences.getString("license_key", ""));
        findViewById(R.id.bActivate).setOnClickListener(view -> activate());
    }

    private void activate() {
        LOG.start("activate");
        // The trimmed values are saved before the check because LicenseManager.isLicenseValid gets
        // only this Context, not the entered text; apply() updates the in-memory preferences at
        // once and writes them to disk later.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("license_username", etUsername.getText().toString().trim())
                .putString("license_key", etLicenseKey.getText().toString().trim())
                .apply();

        if (LicenseManager.isLicenseValid(this)) {
            EventBus.getInstance().post(new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_START"));
            LOG.end("Licence key is valid - starting device manager");
            // The screen closes only on success, so a rejected key stays in the fields for
            // editing.
            finish();
        } else {
            tvActivateError.setText(R.string.activate_invalid_key);
            tvActivateError.setVisibility(View.VISIBLE);
            LOG.end("Licence key is not valid");
        }
    }
}
