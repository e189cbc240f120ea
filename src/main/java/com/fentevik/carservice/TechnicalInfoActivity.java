/*
 * Shows the adapter's technical details: status, hardware and software version, serial number,
 * sleep state and packet counters. It also builds a navigation drawer with actions on the service
 * and the adapter. On start it reads current values from the shared DeviceState, then keeps
 * status, versions, serial number and sleep state current through MessageEvents from the event
 * bus. It is registered on the bus only between onStart and onStop. Drawer actions open other
 * screens or links, post ButtonEvents for the device side, or stop CANService. A change of the
 * language preference recreates the activity.
 */
package com.fentevik.carservice;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.droidoncar.core.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.event.ButtonEvent;
import com.fentevik.carservice.event.MessageEvent;
import com.fentevik.carservice.util.LanguageManager;
import com.fentevik.carservice.util.logging.LogConfig;
import com.fentevik.carservice.util.logging.Logger;

public class TechnicalInfoActivity extends AppCompatActivity {

    private static final Logger LOG = new Logger(TechnicalInfoActivity.class);

    private RelativeLayout rootLayout;

    private TextView statusLabel;
    private TextView statusValue;
    private TextView hardwareVersionValue;
    private TextView softwareVersionValue;
    private TextView serialNumberValue;
    private TextView stateValue;
    private TextView sentPacketsValue;
    private TextView receivedPacketsValue;
    private TextView usdtResetPacketsValue;

    private Drawer drawer;

    private SharedPreferences preferences;
    // Kept in a field, because SharedPreferences holds its listeners only weakly.
    private final PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener();
    /**
     * Read in onStart. "1" selects the USB fallback status in updateDeviceInfo; any other value
     * selects the Bluetooth one.
     */
    private String adapterType = "";

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.start("onCreate");


        setContentView(R.layout.activity_technical_info);
        rootLayout = findViewById(R.id.rlTechnicalInfo);
        statusLabel = findViewById(R.id.tvStatusLabel);
        statusValue = findViewById(R.id.tvStatusValue);
        hardwareVersionValue = findViewById(R.id.tvHardwareVersionValue);
        softwareVersionValue = findViewById(R.id.tvSoftwareVersionValue);
        serialNumberValue = findViewById(R.id.tvSerialNumberValue);
        stateValue = findViewById(R.id.tvStateValue);
        sentPacketsValue = findViewById(R.id.tvDeviceSentPacketsValue);
        receivedPacketsValue = findViewById(R.id.tvDeviceReceivedPacketsValue);
        usdtResetPacketsValue = findViewById(R.id.tvDeviceUSDTResetPacketsValue);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Registered in onCreate rather than onStart, so a language change is caught even while
        // the screen is stopped.
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // This only turns dump logging on; a false or missing preference leaves LogConfig as it
        // was.
        if (preferences.getBoolean("dump_logs", false)) {
            LogConfig.setEnabled(true);
        }

        analytics = FirebaseAnalytics.getInstance(this);

        LOG.end();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        // Inflated against the root so its layout params suit a RelativeLayout, but left
        // unattached so it can be inserted as the first child.
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this)
                .inflate(R.layout.technical_info_toolbar, rootLayout, false);
        rootLayout.addView(toolbar, 0);

        // Place the status label below the inserted toolbar
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusLabel.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.toolbar);

        // Must run after the toolbar has been added, because it finds the toolbar by id and makes
        // it the support action bar.
        setupToolbarAndDrawer();

        super.onPostCreate(savedInstanceState);
    }

    private void setupToolbarAndDrawer() {

        LOG.start("setupToolbarAndDrawer");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The identifiers given here are the values DrawerItemClickListener compares against. Item
        // 1 stands for this screen, so it starts selected and has no branch of its own.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .withOnDrawerItemClickListener(new DrawerItemClickListener(this))
                .withSelectedItem(1)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.action_main_screen).withIcon(R.drawable.ic_fullscreen_black_24dp).withIdentifier(0),
                        new PrimaryDrawerItem().withName(R.string.action_technical_info_screen).withIcon(R.drawable.ic_info_black_24dp).withIdentifier(1),
                        new PrimaryDrawerItem().withName(R.string.action_settings).withIcon(R.drawable.ic_settings_black_24dp).withIdentifier(2),
                        new SectionDrawerItem().withName(R.string.action_actions),
                        new PrimaryDrawerItem().withName(R.string.action_reconnect_adapter).withIcon(R.drawable.ic_refresh_black_24dp).withIdentifier(3),
                        new PrimaryDrawerItem().withName(R.string.action_shutdown_service).withIcon(R.drawable.ic_close_black_24dp).withIdentifier(4),
                        new PrimaryDrawerItem().withName(R.string.action_restart_adapter).withIcon(R.drawable.ic_memory_black_24dp).withIdentifier(6)
                )
                .build();


        drawer.addStickyFooterItem(new PrimaryDrawerItem().withName(R.string.footer_go_to_website).withIcon(R.drawable.ic_link_black_24dp).withIdentifier(10));
        drawer.addStickyFooterItem(new PrimaryDrawerItem().withName(R.string.footer_translate).withIcon(R.drawable.ic_translate_black_24dp).withIdentifier(11));
        drawer.addStickyFooterItem(new PrimaryDrawerItem().withName(R.string.footer_privacy_policy).withIcon(R.drawable.ic_lock_black_24dp).withIdentifier(12));

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // The up arrow is turned off so that the toolbar shows the drawer indicator enabled
            // next instead.
            supportActionBar.setDisplayHomeAsUpEnabled(false);
        }

        drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);

        LOG.end();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Rereads the DeviceState snapshot. Apart from onStart, this is the only way the
            // packet counters get refreshed, since no event updates them.
            updateDeviceInfo();
            Toast.makeText(getApplicationContext(), R.string.data_refreshed, Toast.LENGTH_SHORT).show();
        }

        // Every item, whether handled or not, still goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open drawer; only when the drawer is closed does it leave
        // the screen.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        LOG.start("onStart");

        // Read before updateDeviceInfo, which uses it to pick the fallback status. It is reread on
        // each start, so a change made in settings shows on return.
        adapterType = preferences.getString("adapter_type", "1");
        LOG.debug("adapterType: ", adapterType);

        // The check keeps an already registered activity from being registered a second time.
        if (!EventBus.getInstance().isRegistered(this)) {
            EventBus.getInstance().register(this);
        }

        updateDeviceInfo();

        LOG.end();
        super.onStart();
    }

    @Override
    protected void onStop() {
        LOG.start("onStop");

        // Events that arrive while the screen is hidden are not shown; onStart rereads DeviceState
        // to catch up.
        EventBus.getInstance().unregister(this);

        LOG.end();
        super.onStop();
    }

    private void setDeviceStatus(int deviceStatus) {

        LOG.start("setDeviceStatus", "deviceStatus: ", deviceStatus);

        // 1-3: USB adapter states, 11-14: Bluetooth adapter states
        switch (deviceStatus) {
            // Codes without a case, such as 0 or 15, leave the label's text unchanged.
            case 1:
                statusValue.setText(getString(R.string.status_usbdevice_disconnected));
                break;
            case 2:
                statusValue.setText(getString(R.string.status_usbdevice_connected));
                break;
            case 3:
                statusValue.setText(getString(R.string.status_usbdevice_error));
                break;
            case 11:
                statusValue.setText(getString(R.string.status_btdevice_not_selected));
                break;
            case 14:
                statusValue.setText(getString(R.string.status_btdevice_disconnected));
                break;
            case 12:
                statusValue.setText(getString(R.string.status_btdevice_connected));
                break;
            case 13:
                statusValue.setText(getString(R.string.status_btdevice_error));
                break;
        }

        LOG.end();
    }

    private void setHardwareVersion(int hardwareVersion) {
        LOG.start("setHardwareVersion", "hardwareVersion: ", hardwareVersion);
        // Shown as eight uppercase hex digits; for example, 258 becomes 0x00000102.
        hardwareVersionValue.setText(String.format("0x%08X", hardwareVersion));
        LOG.end();
    }

    @SuppressLint("DefaultLocale")
    private void setSoftwareVersion(int softwareVersion) {
        LOG.start("setSoftwareVersion", "softwareVersion: ", softwareVersion);
        softwareVersionValue.setText(String.format("%d", softwareVersion));
        LOG.end();
    }

    private void setSerialNumber(String serialNumber) {
        LOG.start("setSerialNumber", "serialNumber: ", serialNumber);
        serialNumberValue.setText(serialNumber);
        LOG.end();
    }

    private void setSleepingState(boolean isSleeping) {
        LOG.start("setSleepingState", "isSleeping: ", isSleeping);
        if (isSleeping) {
            stateValue.setText(getString(R.string.device_state_sleeping));
        } else {
            stateValue.setText(getString(R.string.device_state_working));
        }
        LOG.end();
    }

    private void setDeviceSentPacketsCount(long deviceSentPacketsCount) {
        LOG.start("setDeviceSentPacketsCount", "deviceSentPacketsCount: ", deviceSentPacketsCount);
        sentPacketsValue.setText(String.valueOf(deviceSentPacketsCount));
        LOG.end();
    }

    private void setDeviceReceivedPacketsCount(long deviceReceivedPacketsCount) {
        LOG.start("setDeviceReceivedPacketsCount", "deviceReceivedPacketsCount: ", deviceReceivedPacketsCount);
        receivedPacketsValue.setText(String.valueOf(deviceReceivedPacketsCount));
        LOG.end();
    }

    private void setDeviceUSDTResetPacketsCount(long deviceUSDTResetPacketsCount) {
        LOG.start("setDeviceUSDTResetPacketsCount", "deviceUSDTResetPacketsCount: ", deviceUSDTResetPacketsCount);
        usdtResetPacketsValue.setText(String.valueOf(deviceUSDTResetPacketsCount));
        LOG.end();
    }

    /**
     * Dispatches MessageEvents from the bus by action string to the matching setter. Actions not
     * listed are ignored, and none of them touches the packet counters. The status and version
     * actions carry ints, the serial number a string and the sleeping state a boolean.
     */
    public void onEventRunningThread(MessageEvent event) {

        LOG.start("onEventRunningThread", "event: ", event);

        String action = event.getAction();
        if ("com.fentevik.intent.system.DEVICE_STATUS".equals(action)) {
            int deviceStatus = event.getIntValue();
            LOG.verbose("Device status event received, value: ", deviceStatus);
            setDeviceStatus(deviceStatus);
        } else if ("com.fentevik.intent.system.DEVICE_HW_VERSION".equals(action)) {
            LOG.verbose("Device hardware version event received");
            setHardwareVersion(event.getIntValue());
        } else if ("com.fentevik.intent.system.DEVICE_SW_VERSION".equals(action)) {
            LOG.verbose("Device software version event received");
            setSoftwareVersion(event.getIntValue());
        } else if ("com.fentevik.intent.system.SERIAL_NUMBER".equals(action)) {
            LOG.verbose("Device serial number event received");
            setSerialNumber(event.getStringValue());
        } else if ("com.fentevik.intent.system.SLEEPING_STATE".equals(action)) {
            LOG.verbose("Device sleeping state event received");
            setSleepingState(event.getBooleanValue());
        }

        LOG.end();
    }

    private void updateDeviceInfo() {

        LOG.start("updateDeviceInfo");

        // Each value that DeviceState does not know yet is skipped, so the view keeps whatever it
        // showed before.
        DeviceState deviceState = DeviceState.getInstance();

        int currentStatus = deviceState.getStatus();
        // A status of zero or below counts as unknown. Example: with status 0 and adapterType "2",
        // the label shows status 11.
        if (currentStatus > 0) {
            setDeviceStatus(currentStatus);
        } else {
            // No status yet: USB adapter disconnected or Bluetooth device not selected
            setDeviceStatus("1".equals(adapterType) ? 1 : 11);
        }
        int currentHardwareVersion = deviceState.getHardwareVersion();
        // Versions must be above zero to be shown, while the counters below accept zero, so a
        // fresh count of 0 is displayed.
        if (currentHardwareVersion > 0) {
            setHardwareVersion(currentHardwareVersion);
        }
        int currentSoftwareVersion = deviceState.getSoftwareVersion();
        if (currentSoftwareVersion > 0) {
            setSoftwareVersion(currentSoftwareVersion);
        }
        String currentSerialNumber = deviceState.getSerialNumber();
        // A null serial number and an empty one both count as unknown.
        if (currentSerialNumber != null && !"".equals(currentSerialNumber)) {
            setSerialNumber(currentSerialNumber);
        }
        // Boxed so that null can mean the state is not known; it is unboxed only after the null
        // check.
        Boolean sleepingState = deviceState.getSleeping();
        if (sleepingState != null) {
            setSleepingState(sleepingState);
        }
        long sentPackets = deviceState.getRxCount();
        if (sentPackets >= 0) {
            setDeviceSentPacketsCount(sentPackets);
        }
        long receivedPackets = deviceState.getTxCount();
        if (receivedPackets >= 0) {
            setDeviceReceivedPacketsCount(receivedPackets);
        }
        long usdtResetPackets = deviceState.getUsdtResetPacketsCount();
        if (usdtResetPackets >= 0) {
            setDeviceUSDTResetPacketsCount(usdtResetPackets);
        }

        LOG.end();
    }

    private void logAnalyticsEvent(String eventName) {
        Bundle bundle = new Bundle();
        // Attaches the stored license user name to every analytics event, or an empty string when
        // none is set.
        bundle.putString("cs_param_username", preferences.getString("license_username", ""));
        analytics.logEvent(eventName, bundle);
    }

    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Recreating builds the activity again, so its texts and drawer are loaded anew after
            // a language change.
            if ("app_language".equals(key)) {
                TechnicalInfoActivity.this.recreate();
            }
        }
    }

    private void stopCANService() {
        LOG.start("stopCANService");

        // Explicit intent naming CANService. stopService simply returns false if the service is
        // not running.
        Intent intent = new Intent(TechnicalInfoActivity.this, CANService.class);
        TechnicalInfoActivity.this.stopService(intent);

        LOG.end();
    }

    /**
     * Acts on a drawer click by the item's identifier. Whatever was tapped, the selection then
     * moves back to item 1 and the drawer is closed here. Returning true marks the click as
     * handled.
     */
    private class DrawerItemClickListener implements Drawer.OnDrawerItemClickListener {

        private TechnicalInfoActivity activity;

        DrawerItemClickListener(TechnicalInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

            long id = drawerItem.getIdentifier();

            if (id == 0) {
                // The main-screen item only finishes this activity; it starts no new one.
                finish();
            } else if (id == 2) {
                Intent intent = new Intent(activity, SettingsActivity.class);
                startActivity(intent);
            } else if (id == 3) {
                logAnalyticsEvent("cs_reconnect_adapter");
                // The reconnect is not done here. A ButtonEvent is posted on the bus for whichever
                // registered handler reacts to this action.
                EventBus.getInstance().post(new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_RECONNECT"));
            } else if (id == 4) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(R.drawable.ic_warning_black_24dp);
                builder.setTitle(R.string.dialog_stop_service_title);
                builder.setMessage(R.string.dialog_stop_service_text);

                // Only the confirmation runs the shutdown. The event is logged first, then the
                // service is stopped, and finishAffinity closes this activity together with those
                // below it in the task that share its affinity.
                builder.setPositiveButton(R.string.dialog_yes_text, (dialog, which) -> {
                    logAnalyticsEvent("cs_shutdown_service");
                    stopCANService();
                    finishAffinity();
                });
                // A null listener means No just dismisses the dialog.
                builder.setNegativeButton(R.string.dialog_no_text, null);

                builder.show();

            } else if (id == 6) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(R.drawable.ic_warning_black_24dp);
                builder.setTitle(R.string.dialog_reboot_adapter_title);
                builder.setMessage(R.string.dialog_reboot_adapter_text);

                // As with the shutdown, only confirming posts the reboot request.
                builder.setPositiveButton(R.string.dialog_yes_text, (dialog, which) -> {
                    logAnalyticsEvent("cs_restart_adapter");
                    EventBus.getInstance().post(new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_REBOOT_ADAPTER"));
                });
                builder.setNegativeButton(R.string.dialog_no_text, null);

                builder.show();

            } else if (id == 10) {
                String url;
                // The site link depends on the app language: "ru" picks the ru host, and every
                // other language the default one.
                if ("ru".equals(LanguageManager.getLanguage())) {
                    url = "https://ru.vehicle-portal.example";
                } else {
                    url = "https://vehicle-portal.example";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // With no app to handle ACTION_VIEW for the link, startActivity throws
                // ActivityNotFoundException. That is turned into a toast instead of a crash.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_browser_found, Toast.LENGTH_LONG).show();
                }
            } else if (id == 11) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://translate.vehicle-portal.example"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_browser_found, Toast.LENGTH_LONG).show();
                }
            } else if (id == 12) {
                String url;
                if ("ru".equals(LanguageManager.getLanguage())) {
                    url = "https://ru.vehicle-portal.example/main/privacy-policy";
                } else {
                    url = "https://vehicle-portal.example/main/privacy-policy";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_browser_found, Toast.LENGTH_LONG).show();
                }
            }

            // Runs for every identifier, unknown ones included, so item 1 stays highlighted. The
            // false argument keeps this reselection from firing the click listener again.
            drawer.setSelection(1, false);
            drawer.closeDrawer();
            return true;
        }
    }
}
