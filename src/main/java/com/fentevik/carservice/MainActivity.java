/*
 * Starts CANService when it is not running, and reports with guistarted and guistopped whether
 * this screen is in front. It turns the bus events it receives into the popup menu, the screen
 * brightness and the board computer values. Menu events carry a JSON list of items; toText and
 * toBCText render them, filling board computer rows from bcValues, which the CarInfoEvent handler
 * keeps current. Only setPopupMenuShown changes the menu's visibility, and it posts
 * POPUP_MENU_SHOWN or POPUP_MENU_CLOSED on each change.
 */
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
import com.fentevik.carservice.event.CarInfoEvent;
import com.fentevik.carservice.event.LogEvent;
import com.fentevik.carservice.event.NotifyEvent;
import com.fentevik.carservice.event.SendPopupMenuEvent;
import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.event.ShowPopupMenuEvent;
import com.fentevik.carservice.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The main screen: starts CANService, tells it whether the GUI is shown, and draws the car's
 * popup menu from the events the menus post.
 */
public class MainActivity extends AppCompatActivity {

    private static final Logger LOG = new Logger(MainActivity.class);
    /**
     * Common prefix of every popup menu action; the LogEvent handler switches on the rest, e.g.
     * TITLE or RIGHT_CONTENT.
     */
    private static final String MENU = "com.fentevik.intent.canmessage.POPUP_MENU_";

    private View popupMenu;
    private TextView tvPopupMenuTitle, tvPopupMenuIcon, tvPopupMenuLeft, tvPopupMenuRight, tvPopupMenuMain, tvPopupMenuReturn;
    /**
     * Mirrors the visibility of popupMenu; setPopupMenuShown compares against it so the shown and
     * closed notices go out once per change.
     */
    private boolean popupMenuShown;
    // False when the service opened this screen only to show the popup menu
    private boolean guiActive = true;
    /**
     * The last RIGHT_CONTENT event, kept so its list can be redrawn when new board computer values
     * arrive.
     */
    private LogEvent rightContent;
    // The board computer's latest values by the keys its rows name, e.g. BC_RANGE, BC_MILEAGE_0
    private final Map<String, String> bcValues = new HashMap<>();

    /**
     * Local EVENT_REQUEST_PERMISSION broadcasts ask for a permission dialog; the receiver is
     * registered in onCreate and unregistered in onDestroy.
     */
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
            // The service registers on the bus only after this screen has resumed, so the
            // guistarted posted then would reach nobody: the start tells it instead.
            startService(new Intent(this, CANService.class).putExtra("gui_active", true));
        }
        // Registered here on the main thread, so the bus delivers posted events on the main Looper
        // and the handlers below may touch views.
        EventBus.getInstance().register(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver, new IntentFilter("EVENT_REQUEST_PERMISSION"));
        // A screen created to show the popup menu carries that request in its starting Intent.
        readPopupMenuExtra(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the newest Intent when this screen is reopened for
        // the menu.
        setIntent(intent);
        readPopupMenuExtra(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on each resume, so the service learns again that the GUI is in front after the
        // settings or technical info screen closes.
        EventBus.getInstance().post(new NotifyEvent("com.fentevik.intent.system.guistarted"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getInstance().post(new NotifyEvent("com.fentevik.intent.system.guistopped"));
    }

    @Override
    protected void onDestroy() {
        // Hides the menu before leaving the bus, so POPUP_MENU_CLOSED is still posted if the menu
        // was open.
        setPopupMenuShown(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    private void readPopupMenuExtra(Intent intent) {
        // guiActive changes only when the Intent asks for the menu; an Intent without gui_active
        // counts as an active GUI.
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
            // The event's double goes straight into this window's brightness, which Android reads
            // as 0 to 1, or as the system default when negative.
            params.screenBrightness = (float) event.getDoubleValue();
            getWindow().setAttributes(params);
        }
    }

    public void onEventRunningThread(ShowPopupMenuEvent event) {
        EventBus.getInstance().post(new SendPopupMenuEvent());
    }

    /**
     * Keeps the board computer's values: a four-slot list gives a key per slot (KEY_0..KEY_3),
     * trip time (hours, minutes) and instant consumption (value, unit) one value each.
     */
    public void onEventRunningThread(CarInfoEvent event) {
        // The key is the action's last dot-separated part, e.g. an action ending in .BC_RANGE
        // gives BC_RANGE.
        String key = event.getAction().substring(event.getAction().lastIndexOf('.') + 1);
        try {
            // Element 1 of the event's JSON array is the value; opt returns null when it is
            // missing, which leaves bcValues unchanged.
            Object value = new JSONArray(event.toJson()).opt(1);
            if (value instanceof JSONArray) {
                JSONArray values = (JSONArray) value;
                for (int i = 0; i < values.length(); i++) {
                    bcValues.put(key + "_" + i, toBCValue(values.get(i)));
                }
                // Example: BC_TRIP_TIME [1, 5] stores BC_TRIP_TIME_0 = 1, BC_TRIP_TIME_1 = 5 and
                // BC_TRIP_TIME = 1:05; any other list stores its first value under the bare key.
                bcValues.put(key, "BC_TRIP_TIME".equals(key) && values.length() > 1
                        ? String.format(Locale.ROOT, "%d:%02d", values.getInt(0), values.getInt(1)) : toBCValue(values.get(0)));
            } else if (value != null) {
                bcValues.put(key, toBCValue(value));
            }
        } catch (JSONException ex) {
            LOG.error("Could not read board computer value", ex);
        }
        // Values come many times a second; the right list is redrawn only while the menu shows it
        if (popupMenuShown && rightContent != null) {
            tvPopupMenuRight.setText(toText(rightContent));
        }
    }

    /**
     * A double rounded to at most two decimals without trailing zeros; other values as they are.
     */
    private static String toBCValue(Object value) {
        // BigDecimal.valueOf works from the double's shortest decimal string, so 12.345 rounds to
        // 12.35, 3.10 gives 3.1, and 100.0 gives 100 rather than 1E+2 because of toPlainString.
        return value instanceof Double ? BigDecimal.valueOf((Double) value).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    /**
     * Draws the popup menu from the menu's events.
     */
    public void onEventRunningThread(LogEvent event) {
        String action = event.getAction();
        // Only popup menu actions are drawn; every other LogEvent is ignored.
        if (action == null || !action.startsWith(MENU)) {
            return;
        }
        switch (action.substring(MENU.length())) {
            case "TITLE":
                tvPopupMenuTitle.setText(event.getStringValue());
                // The title and the left list open the menu; the other cases only update parts of
                // it.
                setPopupMenuShown(true);
                break;
            case "ICON":
                tvPopupMenuIcon.setText(event.getStringValue());
                break;
            case "LEFT_CONTENT":
                tvPopupMenuLeft.setText(toText(event));
                setPopupMenuShown(true);
                break;
            case "RIGHT_CONTENT":
                rightContent = event;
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
                // A screen opened only for the menu closes with it, while the normal screen stays.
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
    private String toText(LogEvent event) {
        StringBuilder text = new StringBuilder();
        try {
            // Each item is an object with title and selected, and optionally isBCItem; a missing
            // required field ends the text at the items read so far.
            JSONArray items = new JSONArray(event.toJson()).getJSONArray(1);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String title = item.getString("title");
                text.append(item.getBoolean("selected") ? "> " : "  ")
                        .append(item.optBoolean("isBCItem") ? toBCText(title) : title).append('\n');
            }
        } catch (JSONException ex) {
            LOG.error("Could not read menu items", ex);
        }
        // Drops the final newline; a list that yields no lines gives an empty string.
        return text.length() == 0 ? "" : text.substring(0, text.length() - 1);
    }

    /**
     * A board computer row "LABEL|VALUE_KEY": its label and the latest value for the key; the
     * EMPTY_ROW and RESET_BUTTON rows have no value.
     */
    private String toBCText(String row) {
        if ("EMPTY_ROW".equals(row)) {
            return "";
        }
        String[] parts = row.split("\\|");
        // The label's lower-case form names a string resource, e.g. BC_RANGE looks up
        // R.string.bc_range; with no such resource the raw label is shown.
        int label = getResources().getIdentifier(parts[0].toLowerCase(Locale.ROOT), "string", getPackageName());
        String text = label == 0 ? parts[0] : getString(label);
        // A row without a value key, or whose value has not arrived yet, shows the label alone;
        // e.g. BC_RANGE|BC_RANGE with 350 stored gives the label, a space and 350.
        String value = parts.length > 1 ? bcValues.get(parts[1]) : null;
        return value == null ? text : text + " " + value;
    }

    private void setPopupMenuShown(boolean shown) {
        // A call with the current state does nothing, so TITLE and LEFT_CONTENT arriving together
        // post POPUP_MENU_SHOWN once.
        if (popupMenuShown != shown) {
            popupMenuShown = shown;
            popupMenu.setVisibility(shown ? View.VISIBLE : View.GONE);
            EventBus.getInstance().post(new NotifyEvent(shown
                    ? "com.fentevik.intent.service.POPUP_MENU_SHOWN" : "com.fentevik.intent.service.POPUP_MENU_CLOSED"));
        }
    }

    private void requestPermission(Intent intent) {
        String prefKey = intent.getStringExtra("PREF_KEY");
        // A preference set to false turns the dialog off for that request; an unset one defaults
        // to showing it.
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
