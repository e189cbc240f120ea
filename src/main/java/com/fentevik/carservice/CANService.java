/*
 * Keeps the adapter connection alive in a long-running service, shows a status notification with
 * reconnect and shutdown actions, and reacts to events posted on the shared EventBus. onCreate
 * reads preferences, may start logcat dumps, builds DeviceManagerThread and registers receivers.
 * onStartCommand either handles a notification command or, on the first start, goes foreground,
 * registers with the bus and starts the thread, whose looper hands a Handler to AdapterController.
 * The onEventRunningThread overloads change GUI flags, notification text, toasts, analytics, log
 * dumping and screen brightness. onDestroy posts a shutdown event, waits, quits the thread's
 * looper and undoes the registrations.
 */
package com.fentevik.carservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.droidoncar.core.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.device.AdapterController;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.event.Bundle2;
import com.fentevik.carservice.event.ButtonEvent;
import com.fentevik.carservice.event.Event;
import com.fentevik.carservice.event.NotifyEvent;
import com.fentevik.carservice.event.PreferenceEvent;
import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.event.ShowPopupMenuEvent;
import com.fentevik.carservice.util.ScreenStateReceiver;
import com.fentevik.carservice.util.logging.LogConfig;
import com.fentevik.carservice.util.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CANService extends Service {
    /**
     * Set true by every onStartCommand and false at the end of onDestroy; being static, isRunning
     * can read it without an instance.
     */
    private static boolean running = false;

    private NotificationManager notificationManager;
    /**
     * One id is shared by startForeground, notify in updateStatusNotification and cancel in
     * onDestroy, so all of them act on the same notification.
     */
    private final int notificationId = 1;
    private ContentResolver contentResolver;
    private SharedPreferences preferences;
    /**
     * Last text posted to the notification; updateStatusNotification compares against it to skip
     * rebuilding when the text has not changed, and onDestroy resets it to empty.
     */
    private String statusText = "";
    /**
     * Read in onCreate, where "2" is rewritten to "1"; onDestroy unregisters usbReceiver only for
     * "1", which is exactly when onCreate registered it.
     */
    private String adapterType;
    /**
     * Gates closeLogWriterProcesses in onDestroy and picks the branch taken by the dump_logs
     * preference handler.
     */
    private boolean dumpLogs;
    /**
     * Together with guiActive decides isGuiInteractive; set and cleared by the popup menu shown
     * and closed events.
     */
    private boolean popupMenuShown;
    /**
     * Updated by the guistarted and guistopped events and seeded from the gui_active extra in
     * onStartCommand; it decides how setSystemBrightness delivers a level and whether a popup
     * request starts the GUI.
     */
    private boolean guiActive;
    private DeviceManagerThread deviceManagerThread;
    /**
     * startLogDump treats null as not started yet, which is why the dump_logs handler sets these
     * fields back to null after destroying the processes.
     */
    private Process logWriterProcess;
    private Process chromiumLogWriterProcess;
    private Process fuelLogWriterProcess;
    private FirebaseAnalytics analytics;
    private ScreenStateReceiver screenStateReceiver;

    static final Logger log = new Logger(CANService.class);

    private final BroadcastReceiver mediaMountedReceiver = new MediaMountedReceiver(this);

    /**
     * Registered in onCreate for USB detach broadcasts only when the adapter type resolves to "1".
     */
    private final BroadcastReceiver usbReceiver = new UsbBroadcastReceiver(this);

    /**
     * Returns whether the car service is running or not.
     * @return true - service is running, false - service is not running
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Closes all log writer processes
     */
    private void closeLogWriterProcesses() {
        // Each process is destroyed in its own try, so a failure on one still lets the next be
        // destroyed. The fields stay set, so callers that want a later restart must clear them.
        log.start("closeLogWriterProcess");

        if (logWriterProcess != null) {
            log.info("Destroying logWriterProcess...");
            try {
                logWriterProcess.destroy();
            } catch (Exception ex) {
                log.error("Could not destroy logWriterProcess: ", ex);
            }
        }
        if (chromiumLogWriterProcess != null) {
            log.info("Destroying chromiumLogWriterProcess...");
            try {
                chromiumLogWriterProcess.destroy();
            } catch (Exception ex) {
                log.error("Could not destroy chromiumLogWriterProcess: ", ex);
            }
        }
        if (fuelLogWriterProcess != null) {
            log.info("Destroying fuelLogWriterProcess...");
            try {
                fuelLogWriterProcess.destroy();
            } catch (Exception ex) {
                log.error("Could not destroy fuelLogWriterProcess: ", ex);
            }
        }

        log.end();
    }

    /**
     * Builds a notification to be displayed while service is running.
     *
     * @return builder object containing the notification
     */
    private NotificationCompat.Builder buildNotification() {
        // Tapping the notification body opens the main activity through its implicit action
        // string.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0,
                new Intent("com.fentevik.carservice.mainactivity"),
                0);


        // Channels exist only from API 26; creating a channel whose id already exists does not add
        // a second one, so rebuilding the notification on every status change does not pile up
        // channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "service_status",
                    this.getString(R.string.service_status),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The same channel id is passed on all versions; NotificationCompat ignores it below API
        // 26.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "service_status");
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setTicker(getString(R.string.app_name));
        // Ongoing and not auto-cancelled, so the user cannot swipe it away; it goes with cancel in
        // onDestroy or stopForeground.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // Both actions start this service again with a SERVICE_INTENT_COMMAND extra, handled at
        // the top of onStartCommand.
        notificationBuilder.addAction(buildReconnectAction());
        notificationBuilder.addAction(buildShutdownAction());

        return notificationBuilder;
    }

    /**
     * Builds reconnect action for notification
     * @return action object
     */
    private NotificationCompat.Action buildReconnectAction() {
        Intent reconnectIntent = new Intent (this, CANService.class);
        // Command 1 is reconnect. Request code 1 differs from the shutdown action's 0: intents
        // that differ only in extras would otherwise map to one PendingIntent and both buttons
        // would send the same command.
        reconnectIntent.putExtra("SERVICE_INTENT_COMMAND", 1);
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, reconnectIntent, 0 );

        return new NotificationCompat.Action.Builder(R.drawable.ic_refresh_black_24dp, getString(R.string.action_reconnect_adapter), pendingIntent).build();
    }

    /**
     * Builds shutdown action for notification
     * @return action object
     */
    private NotificationCompat.Action buildShutdownAction() {
        Intent shutdownIntent = new Intent (this, CANService.class);
        // Command 0 is shutdown in onStartCommand.
        shutdownIntent.putExtra("SERVICE_INTENT_COMMAND", 0);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, shutdownIntent, 0 );

        return new NotificationCompat.Action.Builder(R.drawable.ic_close_black_24dp, getString(R.string.action_shutdown), pendingIntent).build();
    }

    /**
     * Stops the service
     */
    private void shutdownService() {
        // Below API 26 onStartCommand never made the service foreground, so only stopSelf is
        // needed; onDestroy then cancels the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Initializes log writer processes
     *
     * The following logs are being written to separate files:
     *  - service log (dump_*.log)
     *  - chromium log
     *
     * If external storage is not mounted yet, waits for it with a receiver.
     */
    final void startLogDump() {
        // Either starts the dumps now or, if external storage is not mounted, registers
        // mediaMountedReceiver and returns without writing anything.
        String dumpState = Environment.getExternalStorageState();
        if (dumpState.equals(Environment.MEDIA_MOUNTED)) {
            // The null check makes repeated calls start the logcat processes at most once until
            // the fields are cleared.
            if (logWriterProcess == null) {
                try {
                    File extStorageDirectory = Environment.getExternalStorageDirectory();
                    File dumpDirectory = new File(extStorageDirectory.getAbsolutePath() + "/DroidOnCar");
                    dumpDirectory.mkdirs();
                    File fuelDumpDirectory = new File(extStorageDirectory.getAbsolutePath() + "/DroidOnCarFuelDumps");
                    fuelDumpDirectory.mkdirs();

                    // The pattern gives names of year, month, day, hour, minute, second and
                    // milliseconds joined by underscores, in a fixed zone rather than the
                    // device's, so each start gets its own file.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", new Locale("ru"));
                    formatter.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
                    String nowDateDisplay = formatter.format(new Date());

                    final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String deviceAndroidRelease = Build.VERSION.RELEASE;
                    String deviceBrand = Build.BRAND;
                    String deviceModel = Build.MODEL;
                    String appVersionName = pInfo.versionName;
                    int appVersionCode = pInfo.versionCode;

                    String logFileName = "dump_" + nowDateDisplay;

                    logFileName += ".log";
                    File dumpFile = new File(dumpDirectory, logFileName);

                    // The header is written and the stream closed before logcat is pointed at the
                    // same path.
                    OutputStreamWriter sw = new OutputStreamWriter(new FileOutputStream(dumpFile), "UTF-8");
                    try {
                        sw.write("====================================================== HEADER ======================================================" +
                                "\nDump log file creation time: " + nowDateDisplay +
                                "\nAndroid release version: " + deviceAndroidRelease +
                                "\nDevice: " + deviceBrand + " " + deviceModel +
                                "\nProgram version: " + appVersionName + " (" + appVersionCode + ")" +
                                "\n===================================================== CONTENTS =====================================================\n");
                    } finally {
                        sw.close();
                    }

                    // "-v time" prefixes each line with a timestamp and "-f" writes to the file;
                    // "CARSRV:V *:S" keeps every level of the CARSRV tag and silences all other
                    // tags. The second process keeps info and above of the chromium tag in its own
                    // file with the same timestamp.
                    logWriterProcess = Runtime.getRuntime().exec(String.format("logcat -v time -f %s CARSRV:V *:S", dumpDirectory + "/" + logFileName));
                    chromiumLogWriterProcess = Runtime.getRuntime().exec(String.format("logcat -v time -f %s chromium:I *:S", dumpDirectory + "/chromium_" + nowDateDisplay + ".log"));
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    // log dumping is silently skipped if the files cannot be created
                }
            }

            try {
                // Runs on every mounted call, even when the receiver was never registered;
                // unregisterReceiver then throws IllegalArgumentException, which is caught and
                // logged here.
                unregisterReceiver(mediaMountedReceiver);
            } catch (Exception ex) {
                log.error("writeLogs::Could not unregister mediaMountedReceiver: ", ex);
            }
        } else {
            // Storage is not mounted yet, so the receiver waits for it. It is unregistered from
            // the mounted branch above, or in onDestroy.
            IntentFilter mediaMountedFilter = new IntentFilter();
            mediaMountedFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Android sends it with the mount point as a file: URI
            mediaMountedFilter.addDataScheme("file");
            registerReceiver(mediaMountedReceiver, mediaMountedFilter);
        }
    }

    /**
     * Used to determine if GUI is interactive.
     * @return true - GUI is interactive, false - GUI is non-interactive
     */
    public boolean isGuiInteractive() {
        // Both flags are driven by NotifyEvents: the GUI counts as interactive only while it is up
        // and no popup menu is over it.
        return guiActive && !popupMenuShown;
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.start("onBind");

        // Returning null gives binders no interface; the service is driven only through start
        // commands and the EventBus.
        log.warn("Somebody has bound to the Car Service - nothing to be done here.");

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log.start("onCreate");

        contentResolver = this.getContentResolver();
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Loaded first because the dump_logs and adapter_type reads below, and later brightness,
        // username and level reads, all use it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Resumes dumping at creation if the preference was left on; later toggles go through the
        // PreferenceEvent handler and the permission-granted event.
        if (preferences.getBoolean("dump_logs", false)) {
            dumpLogs = true;
            LogConfig.setEnabled(true);
            startLogDump();
        }

        log.debug("Creating DeviceManagerThread");
        // Only constructed here; it is started in onStartCommand, so no adapter communication
        // happens before the first start command.
        deviceManagerThread = new DeviceManagerThread(this);

        // Defaults to "1" (USB) when the preference is unset.
        adapterType = preferences.getString("adapter_type", "1");
        log.debug("Got adapterType: ", adapterType);

        log.debug("Registering receivers");
        // A value other than "1" or "2" registers no USB receiver, and onDestroy then skips
        // unregistering it.
        if ("1".equals(adapterType)) {
            log.info("Adapter type is USB - creating USB Device receiver");
            IntentFilter detachedFilter = new IntentFilter();
            detachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            detachedFilter.setPriority(500);
            registerReceiver(usbReceiver, detachedFilter);
        } else  if("2".equals(adapterType)){

            // UART adapter type is switched to USB (1)
            log.info("Adapter type is UART - setting it to USB");

            // The UART value is rewritten to "1" in preferences and in the field, so later
            // creations and onDestroy both take the USB path.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("adapter_type", "1");
            editor.apply();
            adapterType = "1";

            log.info("Creating USB Device receiver");
            IntentFilter detachedFilter = new IntentFilter();
            detachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            detachedFilter.setPriority(500);
            registerReceiver(usbReceiver, detachedFilter);
        }

        // Screen on and off broadcasts reach only receivers registered in code, not ones declared
        // in the manifest, so this one is registered here.
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateReceiver = new ScreenStateReceiver();
        registerReceiver(screenStateReceiver, screenStateFilter);

        // A service cannot show the overlay settings prompt itself, so it sends a local
        // EVENT_REQUEST_PERMISSION broadcast carrying the settings action to open, the dialog
        // title and message, and a preference key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent("EVENT_REQUEST_PERMISSION");
                intent.putExtra("PERMISSION", Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.putExtra("TITLE", getString(R.string.overlay_permission_req_title));
                intent.putExtra("MESSAGE", getString(R.string.overlay_permission_req_message));
                intent.putExtra("PREF_KEY", "should_show_overlay_permission_req");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        log.end();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.start("onDestroy");

        ButtonEvent msg = new ButtonEvent ("com.fentevik.intent.devmanager.DEVMANAGER_SHUTDOWN");
        EventBus.getInstance().post(msg);

        // wait 500 milliseconds for the above message to reach DeviceManager and then stop the latter's looper
        try {
            Thread.sleep(500);
            // If the sleep is interrupted, stopLooper is skipped and the thread keeps its looper.
            deviceManagerThread.stopLooper();
        } catch (InterruptedException ex) {
            log.error("InterruptedException while trying to stop dmThread looper");
        }

        // After this, events posted on the bus no longer reach this instance's handlers.
        EventBus.getInstance().unregister(this);

        // setSystemBrightness may itself turn auto_brightness off and broadcast a permission
        // request when WRITE_SETTINGS is missing.
        if (preferences.getBoolean("auto_brightness", true)) {
            log.info("Setting screen brightness to auto");
            setSystemBrightness(0, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }

        if (dumpLogs) {
            closeLogWriterProcesses();
        }

        log.info("Unregistering receivers...");
        if ("1".equals(adapterType)) {
            try {
                unregisterReceiver(usbReceiver);
            } catch (Exception ex) {
                log.error("Could not unregister usbReceiver: ", ex);
            }
        }

        // Registered while log dumping waits for storage to mount; unregistering one that is not
        // registered throws, as in startLogDump.
        try {
            unregisterReceiver(mediaMountedReceiver);
        } catch (Exception ex) {
            log.debug("mediaMountedReceiver was not registered: ", ex);
        }

        // Null only if onCreate did not get as far as creating it.
        if (screenStateReceiver != null) {
            try {
                unregisterReceiver(screenStateReceiver);
            } catch (Exception ex) {
                log.debug("Could not unregister screenStateReceiver: ", ex);
            }
        }

        log.info("Cancelling notification");
        // Removes the status notification posted by notify or startForeground under the shared id.
        notificationManager.cancel(notificationId);

        statusText = "";

        running = false;

        log.end();
    }

    @SuppressWarnings("unused")
    public void onEventRunningThread(NotifyEvent event) {
        log.start("onEventRunningThread", "event: ", event);

        // Dispatches on the action string; actions not listed here are ignored.
        String action = event.getAction();
        if ("com.fentevik.intent.service.SERVICE_START_GUI".equals(action)) {
            log.info("Start GUI event received");
            // Opens the main screen without the popup menu and without a gui_active extra.
            startGui(false);
        } else if ("com.fentevik.intent.system.guistarted".equals(action)) {
            log.info("GUI start event received");
            guiActive = true;
        } else if ("com.fentevik.intent.system.guistopped".equals(action)) {
            log.info("GUI stop event received");
            guiActive = false;
        } else if ("com.fentevik.intent.service.POPUP_MENU_SHOWN".equals(action)) {
            log.info("Popup menu shown event received");
            popupMenuShown = true;
        } else if ("com.fentevik.intent.service.POPUP_MENU_CLOSED".equals(action)) {
            log.info("Popup menu closed event received");
            popupMenuShown = false;
        } else if ("com.fentevik.intent.service.NOTIFY_USER".equals(action)) {
            log.info("Notify user event received");
            // The int value is a device status code; updateStatusNotification also stores it in
            // DeviceState.
            updateStatusNotification(event.getIntValue());
        } else if ("com.fentevik.intent.service.SHOW_TOAST".equals(action)) {
            log.info("Show toast event received");
            // Here the int value is a string resource id.
            showToastResource(event.getIntValue());
        } else if ("com.fentevik.intent.service.SHOW_TOAST_STRING".equals(action)) {
            log.info("Show string toast event received");
            showToastText(event.getStringValue());
        } else if ("com.fentevik.intent.service.SERVICE_STOP".equals(action)) {
            log.error("Service stop on error event received");

            Bundle2 bundle = new Bundle2("cs_service_stop_on_error");
            sendAnalyticsEvent(bundle);

            // shutdownService leaves the foreground state and calls stopSelf, after which the
            // system calls onDestroy.
            shutdownService();
        } else if ("com.fentevik.intent.service.WRITE_LOGS_PERMISSION_GRANTED".equals(action)) {
            log.info("dumpLogs should be changed from false to true");
            // Unlike the dump_logs preference handler, this branch does not check the storage
            // permission itself.
            dumpLogs = true;
            LogConfig.setEnabled(true);
            startLogDump();
        }

        log.end();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.start("onStartCommand", "flags: ", flags, ", startId: ", startId);

        // Set before any branch, so even a shutdown command leaves it true until onDestroy clears
        // it.
        running = true;

        if (intent.hasExtra("SERVICE_INTENT_COMMAND")) {
            // Only 0 (shutdown) and 1 (reconnect) return early; any other value falls through to
            // the normal start path.
            int newCommand = intent.getIntExtra("SERVICE_INTENT_COMMAND", -1);
            if (newCommand == 0) {
                // An active GUI is told on the bus to stop before the service stops itself.
                if (guiActive) {
                    NotifyEvent notifyEvent = new NotifyEvent("com.fentevik.intent.service.SERVICE_STOP_GUI");
                    EventBus.getInstance().post(notifyEvent);
                }

                shutdownService();
                log.end();
                // START_NOT_STICKY keeps the system from recreating the service after this stop.
                return Service.START_NOT_STICKY;
            } else if (newCommand == 1) {
                Bundle2 reconnectEvent = new Bundle2("cs_reconnect_adapter");
                sendAnalyticsEvent(reconnectEvent);

                ButtonEvent reconnectMessage = new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_RECONNECT");
                EventBus.getInstance().post(reconnectMessage);
                log.end();
                // Reconnect is handed to DeviceManager on the bus; the notification and thread are
                // left untouched.
                return Service.START_REDELIVER_INTENT;
            }
        }

        // prevent starting Car Service more than once
        if (startId > 1) {
            // startId is 1 for the first start request after creation and rises with each later
            // one; calling start on an already started HandlerThread would throw
            // IllegalThreadStateException.
            log.warn("Trying to start Car Service for the second time - ignoring");
            return Service.START_REDELIVER_INTENT;
        }

        // From API 26 the service runs in the foreground with the disconnected text; statusText is
        // set to that same text, so a later status 1 update is skipped as unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            statusText = getString(R.string.status_usbdevice_disconnected);
            NotificationCompat.Builder builder = buildNotification();
            builder.setContentText(statusText);
            startForeground(notificationId, builder.build());
        } else {
            updateStatusNotification(1);
        }

        // Starting DeviceManager. The main screen that started the service tells whether it is up,
        // as its guistarted was posted before this registered.
        guiActive = intent.getBooleanExtra("gui_active", guiActive);
        // The check keeps this instance from being registered on the bus twice.
        if (!EventBus.getInstance().isRegistered(this)) {
            EventBus.getInstance().register(this);
        }
        log.debug("Starting DeviceManagerThread");
        // Once the thread's looper is ready, onLooperPrepared runs on the new thread and starts
        // the adapter.
        deviceManagerThread.start();

        log.end();

        // Asks the system to recreate the service after it is killed and pass the last intent
        // again, so the gui_active extra is delivered once more.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Updates notification with status text
     *
     * @param deviceStatus device status (connected/disconnected, etc.)
     */
    private void updateStatusNotification(int deviceStatus) {
        // Codes 2, 1 and 3 map to the USB connected, disconnected and error texts, and 12, 14 and
        // 13 to the Bluetooth ones. Any other code gives empty text, which is still posted when
        // the last text was not empty.
        log.start("notifyUser", "deviceStatus: ", deviceStatus);

        // Stored before the text comparison, so DeviceState is updated even when the notification
        // is not.
        DeviceState.getInstance().setStatus(deviceStatus);

        String notificationText = "";

        switch (deviceStatus) {
            case 2:
                notificationText = getString(R.string.status_usbdevice_connected);
                break;
            case 1:
                notificationText = getString(R.string.status_usbdevice_disconnected);
                break;
            case 3:
                notificationText = getString(R.string.status_usbdevice_error);
                break;
            case 12:
                notificationText = getString(R.string.status_btdevice_connected);
                break;
            case 14:
                notificationText = getString(R.string.status_btdevice_disconnected);
                break;
            case 13:
                notificationText = getString(R.string.status_btdevice_error);
                break;
            default:
                break;
        }

        // Example: status 1 right after a start on API 26 or later finds statusText already equal
        // to the disconnected text and posts nothing.
        if (!statusText.equals(notificationText)) {
            NotificationCompat.Builder builder = buildNotification();
            builder.setContentText(notificationText);

            // notify with an existing id replaces the shown notification rather than adding one.
            notificationManager.notify(
                    notificationId,
                    builder.build());

            statusText = notificationText;
        }

        log.end();
    }

    /**
     * Shows a toast with the given resource ID.
     *
     * @param textId resource ID
     */
    private void showToastResource(int textId) {
        log.start("showToast");

        // The application context is used because a service has no window; resource toasts stay
        // long, text toasts short.
        Toast toast = Toast.makeText(getApplicationContext(), textId, Toast.LENGTH_LONG);
        toast.show();

        log.end();
    }

    /**
     * Sets system screen brightness.
     *
     * @param intensity brightness level
     * @param mode Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL or _AUTOMATIC
     */
    private void setSystemBrightness(int intensity, int mode) {
        log.start("setSystemBrightness", "brightness: ", intensity, ", mode: ", mode);

        // From API 23 writing system settings needs WRITE_SETTINGS. Without it auto_brightness is
        // turned off, so LEDS events and onDestroy stop calling here, and a permission request is
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            log.info("setSystemBrightness cannot be executed, permissions denied");

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("auto_brightness", false);
            editor.apply();

            Intent intent = new Intent("EVENT_REQUEST_PERMISSION");
            intent.putExtra("PERMISSION", Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.putExtra("TITLE", getString(R.string.write_settings_permission_req_title));
            intent.putExtra("MESSAGE", getString(R.string.write_settings_permission_req_message));
            intent.putExtra("PREF_KEY", "should_show_write_settings_permission_req");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            // Stays 1 only if reading the current value fails in automatic mode.
            float overlayBrightness = 1;
            int systemBrightness = intensity;

            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                log.info("Setting system screen brightness to: ", systemBrightness);

                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // Example: brightness 128 gives 128 / 255f, about 0.502; 255 gives 1.0.
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, systemBrightness);

                // overlay brightness follows the system brightness (0..255 mapped to 0..1)
                overlayBrightness = systemBrightness / 255f;
            } else {
                log.info("Setting system screen brightness to automatic");
                // In automatic mode intensity is ignored; the stored SCREEN_BRIGHTNESS is read
                // back so the overlay follows it.
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

                try {
                    systemBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                    overlayBrightness = systemBrightness / 255f;
                } catch (Settings.SettingNotFoundException ex) {
                    log.error("Could not get current system brightness", ex);
                }
            }

            try {
                // While the GUI is up the level goes to it over the bus; otherwise
                // DummyBrightnessActivity is started in a new task, needed when starting from a
                // service, to apply it to a window.
                if (guiActive) {
                    Event event = new SensorEvent("com.fentevik.intent.system.change_brightness_level");
                    event.setDoubleValue(overlayBrightness);
                    EventBus.getInstance().post(event);
                } else {
                    Intent intent = new Intent(getBaseContext(), DummyBrightnessActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("brightness_level", overlayBrightness);
                    startActivity(intent);
                }
            } catch (Exception ex) {
                log.error("Coould not set system brightness", ex);
            }
        }

        log.end();
    }

    /**
     * Starts the GUI.
     *
     * @param showPopupMenu should popup menu be shown on start or not
     */
    private void startGui(boolean showPopupMenu) {
        log.start("startGUI", "showPopupMenu: ", showPopupMenu);

        Intent intent = new Intent ("com.fentevik.carservice.mainactivity");
        intent.putExtra("show_popup_menu", showPopupMenu);

        if (showPopupMenu) {
            intent.putExtra("gui_active", guiActive);
        }

        // NEW_TASK is required to start an activity from a service; CLEAR_TOP brings an existing
        // main screen back instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        log.end();
    }

    /**
     * Handles Bundle2 events
     *
     * @param bundle bundle
     */
    public void onEventRunningThread(Bundle2 bundle) {
        // Bundle2 events posted on the bus go straight to analytics.
        sendAnalyticsEvent(bundle);
    }

    /**
     * Handles preference events
     *
     * @param event preference event
     */
    public void onEventRunningThread(PreferenceEvent event) {
        log.start("onEventRunningThread", "event: ", event);

        String key = event.getAction();

        // Only the dump_logs key is handled; getBooleanPreference(false) gives the new value, with
        // false as the default.
        if ("dump_logs".equals(key)) {
            if (dumpLogs) {
                if (!event.getBooleanPreference(false)) {
                    log.info("dumpLogs should be changed from true to false");
                    dumpLogs = false;
                    LogConfig.setEnabled(false);
                    closeLogWriterProcesses();
                    // Cleared after destroying so startLogDump's null check lets a later enable
                    // start new processes.
                    logWriterProcess = null;
                    chromiumLogWriterProcess = null;
                    fuelLogWriterProcess = null;
                }
            } else {
                if (event.getBooleanPreference(false)) {
                    int checkPermissionResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (checkPermissionResult == PackageManager.PERMISSION_GRANTED) {
                        log.info("dumpLogs should be changed from false to true");
                        dumpLogs = true;
                        LogConfig.setEnabled(true);
                        startLogDump();
                    } else {
                        log.info("dumpLogs cannot be changed from false to true, permission denied");
                        // The preference is written back to false so the stored setting matches
                        // the refused state.
                        dumpLogs = false;

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("dump_logs", false);
                        editor.apply();
                    }
                }
            }
        }

        log.end();
    }

    /**
     * Adjusts screen brightness
     *
     * @param level new brightness level
     */
    private void changeScreenBrightness(int level) {
        log.start("changeScreenBrightness", "brightness: ", level);

        int brightnessToSet;

        // A positive LEDS level is treated as night with a floor, zero as day; preference levels
        // are multiplied by 2.55 into the 0..255 range. Example: minimum 10 gives round(25.5) =
        // 26, so level 20 is raised to 26 and 100 passes unchanged.
        if (level > 0) {
            log.info("Brightness to set is more than 0, getting minimum night brightness level");
            // non-zero level: use at least the minimum night brightness from preferences
            int minLevel = Integer.parseInt(preferences.getString("night_brightness_min_level", "10"));
            log.info("Minimum night brightness level got: ", minLevel);
            brightnessToSet = (int) Math.round(minLevel * 2.55);
            log.info("Minimum night brightness in int: ", brightnessToSet);

            if (level < brightnessToSet) {
                setSystemBrightness(brightnessToSet, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } else {
                setSystemBrightness(level, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } else {
            log.info("Brightness is set to 0, getting day brightness level");
            // brightness is zero, day level according to preferences
            int savedLevel = Integer.parseInt(preferences.getString("day_brightness_level", "0"));
            log.info("Day brightness level got: ", savedLevel);
            if (savedLevel > 0) {
                log.info("Manual day brigtness should be set");
                // setting manually set brightness
                brightnessToSet = (int) Math.round(savedLevel * 2.55);
                log.info("Day brightness in int: ", brightnessToSet);
                setSystemBrightness(brightnessToSet, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } else {
                log.info("Automatic day brightness should be set");
                setSystemBrightness(0, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
        }

        log.end();
    }

    /**
     * Shows a toast with the given text.
     *
     * @param text text
     */
    private void showToastText(String text) {
        log.start("showToast");

        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();

        log.end();
    }

    /**
     * Starts GUI in interactive mode so popup menu is shown.
     *
     * @param event  show popup menu event
     */
    @SuppressWarnings("unused")
    public void onEventRunningThread(ShowPopupMenuEvent event) {
        log.start("onEventRunningThread", "Show popup menu event received: ", event);

        if (!guiActive) {
            log.debug("GUI is not active - starting it");

            startGui(true);
        } else {
            log.debug("Skipped event processing as GUI is active and will process the event itself");
        }

        log.end();
    }

    /**
     * Sends an event to Firebase Analytics.
     *
     * @param bundle bundle with extras
     */
    private void sendAnalyticsEvent(Bundle2 bundle) {
        Bundle analyticsBundle = new Bundle();
        // The username, empty if unset, is put first, so a Bundle2 extra with the same key
        // overwrites it.
        analyticsBundle.putString("cs_param_username", preferences.getString("license_username", ""));

        Map<String,String> extras = bundle.getExtras();
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            analyticsBundle.putString(entry.getKey(), entry.getValue());
        }

        // The Bundle2 action becomes the analytics event name.
        analytics.logEvent(bundle.getAction(), analyticsBundle);
    }

    /**
     * Handles sensor events for LEDS brightness level
     *
     * @param event sensor event
     */
    @SuppressWarnings("unused")
    public void onEventRunningThread(SensorEvent event) {
        log.start("onEventRunningThread", "event: ", event);

        // Only the LEDS brightness action is handled, and only while auto_brightness is on.
        if ("com.fentevik.intent.canmessage.LEDS_BRIGHTNESS".equals(event.getAction())) {
            log.info("LEDS brightness event received");
            if (preferences.getBoolean("auto_brightness", true)) {
                changeScreenBrightness(event.getIntValue());
            }
        }

        log.end();
    }

    /**
     * Handles things related to DeviceManagerThread.
     */
    private class DeviceManagerThread extends HandlerThread {
        /**
         * The outer service is passed to AdapterController.init from the new thread.
         */
        private CANService service;

        /**
         * Constructs thread object.
         *
         * @param service reference to CANService
         */
        DeviceManagerThread(CANService service) {
            super("DeviceManagerThread");
            this.service = service;
        }

        /**
         * Stops the looper in a thread.
         */
        void stopLooper() {
            log.start("DeviceManagerThread::stopLooper");

            // getLooper returns null if the thread was never started and otherwise waits until the
            // looper exists; quit drops messages still pending.
            Looper looper = this.getLooper();
            if (looper != null) {
                looper.quit();
            }

            log.end();
        }

        @Override
        protected void onLooperPrepared() {
            log.start("DeviceManagerThread::onLooperPrepared");

            log.debug("Initializing and triggering DeviceManager to start communication");
            // Runs on the new thread once its looper exists, so the Handler posts work onto this
            // thread; init receives the service and Handler before operate starts communication.
            AdapterController.getInstance().init(service, new Handler(getLooper()));
            AdapterController.getInstance().operate();

            log.end();
        }
    }
}
