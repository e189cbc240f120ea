package com.fentevik.carservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.droidoncar.core.R;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.event.LogEvent;
import com.fentevik.carservice.event.NotifyEvent;
import com.fentevik.carservice.event.SendPopupMenuEvent;
import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.event.ShowPopupMenuEvent;
import com.fentevik.carservice.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: starts CANService, tells it whether the GUI is shown, and draws the car's
 * popup menu from the events the menus post.
 */
public class MainActivity extends AppCompatActivity {

    private static final Logger LOG = new Logger(MainActivity.class);
    private static final String MENU = "com.fentevik.intent.canmessage.POPUP_MENU_";

    private View popupMenu;
    private TextView tvPopupMenuTitle, tvPopupMenuIcon, tvPopupMenuLeft, tvPopupMenuRight, tvPopupMenuMain, tvPopupMenuReturn;
    private boolean popupMenuShown;
    // False when the service opened this screen only to show the popup menu
    private boolean guiActive = true;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestPermission(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        popupMenu = findViewById(R.id.llPopupMenu);
        tvPopupMenuTitle = findViewById(R.id.tvPopupMenuTitle);
        tvPopupMenuIcon = findViewById(R.id.tvPopupMenuIcon);
        tvPopupMenuLeft = findViewById(R.id.tvPopupMenuLeft);
        tvPopupMenuRight = findViewById(R.id.tvPopupMenuRight);
        tvPopupMenuMain = findViewById(R.id.tvPopupMenuMain);
        tvPopupMenuReturn = findViewById(R.id.tvPopupMenuReturn);
        findViewById(R.id.bTechnicalInfo).setOnClickListener(view -> startActivity(new Intent(this, TechnicalInfoActivity.class)));
        findViewById(R.id.bSettings).setOnClickListener(view -> startActivity(new Intent(this, SettingsActivity.class)));

        if (!CANService.isRunning()) {
            startService(new Intent(this, CANService.class));
        }
        EventBus.getInstance().register(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver, new IntentFilter("EVENT_REQUEST_PERMISSION"));
        readPopupMenuExtra(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readPopupMenuExtra(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getInstance().post(new NotifyEvent("com.fentevik.intent.system.guistarted"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getInstance().post(new NotifyEvent("com.fentevik.intent.system.guistopped"));
    }

    @Override
    protected void onDestroy() {
        setPopupMenuShown(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    private void readPopupMenuExtra(Intent intent) {
        if (intent.getBooleanExtra("show_popup_menu", false)) {
            guiActive = intent.getBooleanExtra("gui_active", true);
            EventBus.getInstance().post(new SendPopupMenuEvent());
        }
    }

    public void onEventRunningThread(NotifyEvent event) {
        String action = event.getAction();
        if ("com.fentevik.intent.service.SERVICE_STOP_GUI".equals(action)) {
            finish();
        } else if ("com.fentevik.intent.service.START_SETTINGS_ACTIVITY".equals(action)) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    public void onEventRunningThread(SensorEvent event) {
        if ("com.fentevik.intent.system.change_brightness_level".equals(event.getAction())) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.screenBrightness = (float) event.getDoubleValue();
            getWindow().setAttributes(params);
        }
    }

    public void onEventRunningThread(ShowPopupMenuEvent event) {
        EventBus.getInstance().post(new SendPopupMenuEvent());
    }

    /**
     * Draws the popup menu from the menu's events.
     */
    public void onEventRunningThread(LogEvent event) {
        String action = event.getAction();
        if (action == null || !action.startsWith(MENU)) {
            return;
        }
        switch (action.substring(MENU.length())) {
            case "TITLE":
                tvPopupMenuTitle.setText(event.getStringValue());
                setPopupMenuShown(true);
                break;
            case "ICON":
                tvPopupMenuIcon.setText(event.getStringValue());
                break;
            case "LEFT_CONTENT":
                tvPopupMenuLeft.setText(toText(event));
                tvPopupMenuLeft.setVisibility(View.VISIBLE);
                setPopupMenuShown(true);
                break;
            case "RIGHT_CONTENT":
                tvPopupMenuRight.setText(toText(event));
                break;
            case "HIDE_LEFT_MENU":
                tvPopupMenuLeft.setVisibility(event.getBooleanValue() ? View.GONE : View.VISIBLE);
                break;
            case "SELECT_MAIN_BUTTON":
                tvPopupMenuMain.setSelected(event.getBooleanValue());
                break;
            case "SELECT_RETURN":
                tvPopupMenuReturn.setSelected(event.getBooleanValue());
                break;
            case "GO_BACK":
            case "GO_TO_MAIN":
                setPopupMenuShown(false);
                if (!guiActive) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * One line per item of a list event, "> " marking the selected one.
     */
    private static String toText(LogEvent event) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray items = new JSONArray(event.toJson()).getJSONArray(1);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                text.append(item.getBoolean("selected") ? "> " : "  ").append(item.getString("title")).append('\n');
            }
        } catch (JSONException ex) {
            LOG.error("Could not read menu items", ex);
        }
        return text.length() == 0 ? "" : text.substring(0, text.length() - 1);
    }

    private void setPopupMenuShown(boolean shown) {
        if (popupMenuShown != shown) {
            popupMenuShown = shown;
            popupMenu.setVisibility(shown ? View.VISIBLE : View.GONE);
            EventBus.getInstance().post(new NotifyEvent(shown
                    ? "com.fentevik.intent.service.POPUP_MENU_SHOWN" : "com.fentevik.intent.service.POPUP_MENU_CLOSED"));
        }
    }

    private void requestPermission(Intent intent) {
        String prefKey = intent.getStringExtra("PREF_KEY");
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(prefKey, true)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("TITLE"))
                .setMessage(intent.getStringExtra("MESSAGE"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> startActivity(
                        new Intent(intent.getStringExtra("PERMISSION"), Uri.parse("package:" + getPackageName()))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        LOG.info("Permission requested: ", intent.getStringExtra("PERMISSION"));
    }
}
