/*
 * Shows short-lived window overlays for the EHU text with its icons and for climate temperature,
 * air direction, fan speed and residual climate, each hidden four seconds after its last show
 * request. One shared instance is set up by init, which registers with the event bus, builds
 * window parameters and inflates one view per popup, then applies the day or night theme. Event
 * handlers route a show request to showPopup by panel type, recolor the EHU icons, or switch the
 * theme through applyUiMode. init must run first, on a thread with a Looper, because every handler
 * touches the views, Handlers and preferences it creates.
 */
package com.fentevik.carservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.droidoncar.core.R;
import com.fentevik.carservice.menu.CarStateManager;
import com.fentevik.carservice.menu.EhuStateManager;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.event.ErrorEvent;
import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.event.ShowPopupDialogEvent;
import com.fentevik.carservice.util.logging.Logger;
import com.fentevik.carservice.util.PanelType;

/**
 * Manages the displaying and hiding of information popups: EHU screen - climate
 * parameters
 */
public class PopupManager {

	private static final Logger log = new Logger(PopupManager.class);

	/**
	 * Lazily created single instance; volatile so the double-checked read in getInstance sees a
	 * fully constructed object.
	 */
	private static volatile PopupManager instance = null;
	private static final Object instanceLock = new Object();

	/**
	 * Read on each show request, so toggling a popup preference takes effect on the next request
	 * without running init again.
	 */
	private SharedPreferences preferences;
	/**
	 * Service given to init; it supplies resources and strings, is the context for every inflated
	 * view, and answers the interactive-GUI check in showPopup.
	 */
	private CANService carService;
	private WindowManager windowManager;

	// EHU
	private LayoutParams ehuLayoutParams;
	/**
	 * The whole layout, holding the text and the seven icon views, is what gets added to and
	 * removed from the window.
	 */
	private RelativeLayout ehuLayout;
	private TextView ehuText;
	private Handler ehuHandler;
	private Runnable ehuHideTask;
	/**
	 * True while the layout is attached: set in showPopup when it is added and cleared by the hide
	 * task when it is removed.
	 */
	private boolean ehuShown;

	// Temperature
	private LayoutParams temperatureLayoutParams;
	private TextView temperatureText;
	private Handler temperatureHandler;
	private Runnable temperatureHideTask;
	private boolean temperatureShown;

	// Direction
	private LayoutParams directionLayoutParams;
	private TextView directionText;
	private Handler directionHandler;
	private Runnable directionHideTask;
	private boolean directionShown;

	// Fan speed
	private LayoutParams fanSpeedLayoutParams;
	private TextView fanSpeedText;
	private Handler fanSpeedHandler;
	private Runnable fanSpeedHideTask;
	private boolean fanSpeedShown;

	// Residual climate
	private LayoutParams residualLayoutParams;
	private RelativeLayout residualLayout;
	private TextView residualText;
	private Handler residualHandler;
	private Runnable residualHideTask;
	private boolean residualShown;

	// EHU
	private TextView[] icons = new TextView[7];

	/**
	 * Last theme applied, 0 for day and any other value for night; kept so icon updates reuse the
	 * current theme.
	 */
	private int uiMode = 0;

	/**
	 * Private so getInstance is the only way to obtain an instance.
	 */
	private PopupManager() {
	}

	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner check stops two racing threads from each creating one.
	 */
	public static PopupManager getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new PopupManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Detaches from the event bus; popups already shown stay until their posted hide tasks run.
	 */
	public void unregister() {
		log.start("unregister");
		EventBus.getInstance().unregister(this);
		log.end();
	}

	/**
	 * Only the SHOW_POPUP_DIALOG action leads to a popup; events with any other action are logged
	 * and ignored.
	 */
	public void onEventRunningThread(ShowPopupDialogEvent event) {

		log.start("onEventRunningThread", "event: ", event);

		if ("com.fentevik.intent.service.SHOW_POPUP_DIALOG".equals(event.getAction())) {
			log.verbose("Show popup dialog event received");
			showPopup(event.getPanelType(), event.getStringValue());
		}

		log.end();
	}

	/**
	 * Sets colors and backgrounds on every popup view at once, so it needs init to have inflated
	 * them first; before that these fields are null.
	 */
	private void applyUiMode(int newUiMode) {

		log.start("updateUIMode", "uiMode: ", newUiMode);

		uiMode = newUiMode;

		// 0 is day mode, anything else night mode
		if (uiMode == 0) {

			// EHU
			ehuLayout.setBackgroundResource(R.drawable.day_ehu_popup_shape);
			ehuText.setTextColor(carService.getResources().getColor(
					R.color.day_text_color));
			// Icon colors also depend on the current EHU icon state, so they are recomputed rather
			// than set to one fixed color.
			updateEhuIconsTheme(uiMode);

			// Temperature
			temperatureText.setTextColor(carService.getResources().getColor(
					R.color.day_selected_text_color));
			temperatureText.setBackgroundResource(R.drawable.day_climate_popup_shape);

			// Direction
			directionText.setTextColor(carService.getResources().getColor(
					R.color.day_selected_text_color));
			directionText.setBackgroundResource(R.drawable.day_climate_popup_shape);

			// Fan
			fanSpeedText.setTextColor(carService.getResources().getColor(
					R.color.day_selected_text_color));
			fanSpeedText.setBackgroundResource(R.drawable.day_climate_popup_shape);

			// Residual climate
			residualLayout.setBackgroundResource(R.drawable.day_popup_message_shape);
			residualText.setTextColor(carService.getResources().getColor(
					R.color.day_text_color));

		} else {
			// EHU
			ehuLayout.setBackgroundResource(R.drawable.night_ehu_popup_shape);
			ehuText.setTextColor(carService.getResources().getColor(
					R.color.night_text_color));
			updateEhuIconsTheme(uiMode);

			// Temperature
			temperatureText.setTextColor(carService.getResources().getColor(
					R.color.night_selected_text_color));
			temperatureText.setBackgroundResource(R.drawable.night_climate_popup_shape);

			// Direction
			directionText.setTextColor(carService.getResources().getColor(
					R.color.night_selected_text_color));
			directionText.setBackgroundResource(R.drawable.night_climate_popup_shape);

			// Fan
			fanSpeedText.setTextColor(carService.getResources().getColor(
					R.color.night_selected_text_color));
			fanSpeedText.setBackgroundResource(R.drawable.night_climate_popup_shape);

			// Residual climate
			residualLayout.setBackgroundResource(R.drawable.night_popup_message_shape);
			residualText.setTextColor(carService.getResources().getColor(
					R.color.night_text_color));
		}

		log.end();
	}

	/**
	 * Init common popups
	 */
	@SuppressLint({ "RtlHardcoded", "InflateParams", "NewApi" })
	public void init(CANService service) {

		// Each new Handler() below binds to the looper of the calling thread, so init must run on
		// a thread with a Looper, and all hide tasks later run on that thread.
		log.start("init");
		log.verbose("Common popup init");

		this.carService = service;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(carService);

		// The check keeps a second init call from registering this instance twice.
		if (!EventBus.getInstance().isRegistered(this)) {
			EventBus.getInstance().register(this);
		}
		windowManager = (WindowManager) carService
				.getSystemService(Context.WINDOW_SERVICE);

		final LayoutInflater layoutInflater = LayoutInflater.from(carService);

		// Converts dp to pixels with rounding: at density 1.5, border = (int)(30 + 0.5) = 30 and
		// text_padding = (int)(7.5 + 0.5) = 8.
		float dip = carService.getResources().getDisplayMetrics().density;
		int border = (int) ((20f * dip) + 0.5f);
		int text_padding = (int) ((5f * dip) + 0.5f);

		// One typeface from the app's assets is shared by the EHU text and the three climate text
		// views; the residual text keeps its layout's font.
		Typeface font = Typeface.createFromAsset(service.getAssets(),
				"fonts/ARIAL_GM.ttf");

		// EHU

		log.verbose("EHU popup init");
		ehuHandler = new Handler();

		// Removes the layout and clears the flag, so the next show request adds it again instead
		// of only resetting the timer.
		ehuHideTask = new Runnable() {

			@Override
			public void run() {
				windowManager.removeView(ehuLayout);
				ehuShown = false;
			}
		};

		// From Android M the overlay permission is checked only here; without it the params stay
		// null and showPopup skips this popup until init runs again. Below O the phone window type
		// is used, from O the application overlay type. Not touchable and not focusable, so
		// touches and key input go to whatever lies underneath.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(service)) {
				ehuLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT,
						android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? LayoutParams.TYPE_PHONE
								: LayoutParams.TYPE_APPLICATION_OVERLAY,
						LayoutParams.FLAG_NOT_TOUCHABLE
								| LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				// Centered at the top, pushed down by border pixels.
				ehuLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				ehuLayoutParams.y = border;
			} else {
				ehuLayoutParams = null;
			}
		} else {
			// Below M no runtime permission check is made and the phone window type is used
			// directly.
			ehuLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_PHONE,
					LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			ehuLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			ehuLayoutParams.y = border;
		}

		// Inflated with no parent because the window manager, not a view hierarchy, attaches it.
		ehuLayout = (RelativeLayout) layoutInflater.inflate(R.layout.overflow_ehu_popup,
				null);

		ehuText = ehuLayout.findViewById(R.id.tvEHUText);
		ehuText.setTypeface(font);

		// Icons
		icons[0] = ehuLayout.findViewById(R.id.tvIconRDS);
		icons[1] = ehuLayout.findViewById(R.id.tvIconAS);
		icons[2] = ehuLayout.findViewById(R.id.tvIconTP);
		icons[3] = ehuLayout.findViewById(R.id.tvIconREG);
		icons[4] = ehuLayout.findViewById(R.id.tvIconCDin);
		icons[5] = ehuLayout.findViewById(R.id.tvIconMP3);
		icons[6] = ehuLayout.findViewById(R.id.tvIconRDM);

		ehuShown = false;

		// Temperature
		log.verbose("Climate Temperature popup init");
		temperatureHandler = new Handler();

		temperatureHideTask = new Runnable() {

			@Override
			public void run() {
				windowManager.removeView(temperatureText);
				temperatureShown = false;
			}
		};

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(service)) {
				temperatureLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT,
						android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? LayoutParams.TYPE_PHONE
								: LayoutParams.TYPE_APPLICATION_OVERLAY,
						LayoutParams.FLAG_NOT_TOUCHABLE
								| LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				// Bottom-left corner, inset border pixels from both the left and bottom edges.
				temperatureLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
				temperatureLayoutParams.x = border;
				temperatureLayoutParams.y = border;
			} else {
				temperatureLayoutParams = null;
			}
		} else {
			temperatureLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_PHONE,
					LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			temperatureLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			temperatureLayoutParams.x = border;
			temperatureLayoutParams.y = border;
		}

		// Temperature, direction and fan speed each inflate their own copy of the same climate
		// layout, since one view can be attached to only one window at a time.
		temperatureText = (TextView) layoutInflater.inflate(
				R.layout.overflow_climate_popup, null);
		// Padding comes from the dp-derived value and is applied equally on all four sides.
		temperatureText.setPadding(text_padding, text_padding, text_padding, text_padding);

		temperatureText.setTypeface(font);

		temperatureShown = false;

		// Direction
		log.verbose("Climate Direction popup init");
		directionHandler = new Handler();

		directionHideTask = new Runnable() {

			@Override
			public void run() {
				windowManager.removeView(directionText);
				directionShown = false;
			}
		};

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(service)) {
				directionLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT,
						android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? LayoutParams.TYPE_PHONE
								: LayoutParams.TYPE_APPLICATION_OVERLAY,
						LayoutParams.FLAG_NOT_TOUCHABLE
								| LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				// Bottom center, raised by border pixels; no x offset is set because the gravity
				// centers it horizontally.
				directionLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				directionLayoutParams.y = border;
			} else {
				directionLayoutParams = null;
			}
		} else {
			directionLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_PHONE,
					LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			directionLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			directionLayoutParams.y = border;
		}

		directionText = (TextView) layoutInflater.inflate(
				R.layout.overflow_climate_popup, null);
		directionText.setPadding(text_padding, text_padding, text_padding, text_padding);
		directionText.setTypeface(font);

		directionShown = false;

		// Fan speed
		log.verbose("Climate Fan speed popup init");

		fanSpeedHandler = new Handler();

		fanSpeedHideTask = new Runnable() {

			@Override
			public void run() {
				windowManager.removeView(fanSpeedText);
				fanSpeedShown = false;
			}
		};

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(service)) {
				fanSpeedLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT,
						android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? LayoutParams.TYPE_PHONE
								: LayoutParams.TYPE_APPLICATION_OVERLAY,
						LayoutParams.FLAG_NOT_TOUCHABLE
								| LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				// Bottom-right corner; with RIGHT gravity, x is measured inward from the right
				// edge.
				fanSpeedLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				fanSpeedLayoutParams.x = border;
				fanSpeedLayoutParams.y = border;
			} else {
				fanSpeedLayoutParams = null;
			}
		} else {
			fanSpeedLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_PHONE,
					LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			fanSpeedLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			fanSpeedLayoutParams.x = border;
			fanSpeedLayoutParams.y = border;
		}

		fanSpeedText = (TextView) layoutInflater.inflate(R.layout.overflow_climate_popup,
				null);
		fanSpeedText.setPadding(text_padding, text_padding, text_padding, text_padding);
		fanSpeedText.setTypeface(font);

		fanSpeedShown = false;

		// Residual climate

		log.verbose("Residual climate popup init");

		residualHandler = new Handler();

		residualHideTask = new Runnable() {

			@Override
			public void run() {
				windowManager.removeView(residualLayout);
				residualShown = false;
			}
		};

		// The size is chosen in dp by smallest screen width and then converted to pixels; every
		// branch below overwrites these starting values.
		int residualWidth = 600;
		int residualHeight = 500;

		// Example: a smallest width of 800 dp gives 1020 x 530 dp, which at density 2.0 becomes
		// 2040 x 1060 pixels.
		if (carService.getResources().getConfiguration().smallestScreenWidthDp >= 720) {
			residualWidth = 1020;
			residualHeight = 530;
		} else if (carService.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
			// Between 600 and 719 dp, screens of medium density or higher get 900 x 440 dp and
			// lower densities 1000 x 500 dp.
			if (carService.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
				residualWidth = 900;
				residualHeight = 440;
			} else {
				residualWidth = 1000;
				residualHeight = 500;
			}
		} else if (carService.getResources().getConfiguration().smallestScreenWidthDp >= 400) {
			residualWidth = 640;
			residualHeight = 315;
		} else {
			residualWidth = 600;
			residualHeight = 270;
		}

		// Same rounding as border: 640 dp at density 1.5 gives (int)(960 + 0.5) = 960 pixels.
		int popupWidth = (int) ((residualWidth * dip) + 0.5f);
		int popupHeight = (int) ((residualHeight * dip) + 0.5f);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(service)) {
				residualLayoutParams = new LayoutParams(popupWidth, popupHeight,
						android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ? LayoutParams.TYPE_PHONE
								: LayoutParams.TYPE_APPLICATION_OVERLAY,
						LayoutParams.FLAG_NOT_TOUCHABLE
								| LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				// Fixed-size popup centered on screen with no offsets.
				residualLayoutParams.gravity = Gravity.CENTER;
			} else {
				residualLayoutParams = null;
			}
		} else {
			residualLayoutParams = new LayoutParams(popupWidth, popupHeight,
					LayoutParams.TYPE_PHONE,
					LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			residualLayoutParams.gravity = Gravity.CENTER;
		}

		residualLayout = (RelativeLayout) layoutInflater.inflate(
				R.layout.overflow_residual_climate_popup, null);
		// Only this reference is kept for theming; nothing in this class sets its text, so it
		// shows whatever the layout defines.
		residualText = residualLayout
				.findViewById(R.id.tvResidualClimateText);

		residualShown = false;

		// UI
		log.verbose("Day/night appearance init");
		// Runs last because applyUiMode touches every view inflated above; the starting mode comes
		// from the car state.
		applyUiMode(CarStateManager.getInstance().getRealUiMode());

		log.end();
	}

	/**
	 * Reacts only to the EHU_ICONS_CHANGED action, recoloring the icons with the stored uiMode so
	 * an icon change keeps the current day or night theme.
	 */
	public void onEventRunningThread(ErrorEvent event) {

		log.start("onEventRunningThread", "event: ", event);

		if ("com.fentevik.intent.canmessage.EHU_ICONS_CHANGED".equals(event.getAction())) {
			log.verbose("EHU Icons changed event received");
			updateEhuIconsTheme(uiMode);
		}

		log.end();
	}

	/**
	 * A change_ui_mode action carries the new mode as its int value, which goes to applyUiMode;
	 * other actions are ignored.
	 */
	public void onEventRunningThread(SensorEvent event) {

		log.start("onEventRunningThread", "event: ", event);

		if ("com.fentevik.intent.system.change_ui_mode".equals(event.getAction())) {
			log.verbose("UI Mode change event received");
			applyUiMode(event.getIntValue());
		}

		log.end();
	}

	/**
	 * Shows a popup that belongs to a certain panel
	 *
	 * @param type
	 *            The panel type
	 * @param text
	 *            The text to show in the popup.
	 */
	private void showPopup(final PanelType type, final String text) {

		log.start("showPopupDialog", "type: ", type, ", text: ", text);

		// Every branch works the same way. If the popup is already shown, the pending hide is
		// cancelled; otherwise the view is added. A hide is then posted for 4000 ms, so repeated
		// calls keep the popup up until 4 s after the last one. The flag stops an attached view
		// from being added twice, which WindowManager rejects. Without the overlay permission at
		// init the layout params are null, and no popup is shown.
		if (PanelType.CLIMATE_TEMPERATURE.equals(type)) {

			// Each climate popup has its own preference, treated as enabled when never set; the
			// text is replaced even while the popup is visible, so a repeat request updates it in
			// place.
			if (preferences.getBoolean("show_climate_temp_popup", true) && temperatureLayoutParams != null) {
				temperatureText.setText(text);

				if (temperatureShown) {
					temperatureHandler.removeCallbacks(temperatureHideTask);
				} else {
					windowManager.addView(temperatureText, temperatureLayoutParams);
					temperatureShown = true;
				}

				// Example: requests at 0 s and 3 s hide the popup at 7 s, because the second
				// request removed the task due at 4 s and posted a new one.
				temperatureHandler.postDelayed(temperatureHideTask, 4000);
			}
		} else if (PanelType.CLIMATE_DIRECTION.equals(type)) {

			if (preferences.getBoolean("show_climate_dir_popup", true) && directionLayoutParams != null) {
				directionText.setText(text);

				if (directionShown) {
					directionHandler.removeCallbacks(directionHideTask);
				} else {
					windowManager.addView(directionText, directionLayoutParams);
					directionShown = true;
				}

				directionHandler.postDelayed(directionHideTask, 4000);
			}
		} else if (PanelType.CLIMATE_FAN_SPEED.equals(type)) {

			if (preferences.getBoolean("show_climate_fan_popup", true) && fanSpeedLayoutParams != null) {
				fanSpeedText.setText(text);

				if (fanSpeedShown) {
					fanSpeedHandler.removeCallbacks(fanSpeedHideTask);
				} else {
					windowManager.addView(fanSpeedText, fanSpeedLayoutParams);
					fanSpeedShown = true;
				}

				fanSpeedHandler.postDelayed(fanSpeedHideTask, 4000);
			}
		} else if (PanelType.CLIMATE_RESIDUAL.equals(type)) {

			// Unlike the others, this popup has no preference check and does not use the text
			// argument; it only shows the residual layout.
			if (residualLayoutParams != null) {
				if (residualShown) {
					residualHandler.removeCallbacks(residualHideTask);
				} else {
					windowManager.addView(residualLayout, residualLayoutParams);
					residualShown = true;
				}

				residualHandler.postDelayed(residualHideTask, 4000);
			}
		} else {
			// Every other type reaches this branch, but only EHU passes the check, and only while
			// the service reports the GUI as not interactive; any other type is dropped with
			// nothing shown.
			if (!carService.isGuiInteractive()
					&& PanelType.EHU.equals(type)
					&& preferences.getBoolean("show_ehu_popup", true) && ehuLayoutParams != null) {
				ehuText.setText(text);

				if (ehuShown) {
					ehuHandler.removeCallbacks(ehuHideTask);
				} else {
					windowManager.addView(ehuLayout, ehuLayoutParams);
					ehuShown = true;
				}

				ehuHandler.postDelayed(ehuHideTask, 4000);
			}
		}

		log.end();
	}

	/**
	 * Update EHU icons color
	 */
	private void updateEhuIconsTheme(int uiMode) {

		// Picks the day or night pair of color resources using the same 0-is-day rule as
		// applyUiMode; it does not change the stored uiMode.
		log.start("updateEHUIconsTheme", "uiMode: ", uiMode);

		if (uiMode == 0) {
			setEhuIconsColors(R.color.day_enabled_icon_color,
					R.color.day_disabled_icon_color);
		} else {
			setEhuIconsColors(R.color.night_enabled_icon_color,
					R.color.night_disabled_icon_color);
		}

		log.end();
	}

	/**
	 * Colors each icon from the current EHU state: enabled icons get the on color in bold,
	 * disabled ones the off color in normal weight. Both arguments are color resource ids,
	 * resolved on each use.
	 */
	private void setEhuIconsColors(int onColor, int offColor) {

		log.start("setEHUIconsColors", "enabledColorId: ", onColor,
				", disabledColorId: ", offColor);

		// The state is read on every call, so the icons match their state at the moment of the
		// last theme change or icon-change event.
		EhuStateManager ehuState = EhuStateManager.getInstance();

		// RDS
		if (ehuState.isRdsIcon()) {
			icons[0].setTextColor(carService.getResources().getColor(onColor));
			icons[0].setTypeface(null, Typeface.BOLD);
		} else {
			icons[0].setTextColor(carService.getResources().getColor(offColor));
			icons[0].setTypeface(null, Typeface.NORMAL);
		}

		// AS
		if (ehuState.isAsIcon()) {
			icons[1].setTextColor(carService.getResources().getColor(onColor));
			icons[1].setTypeface(null, Typeface.BOLD);
		} else {
			icons[1].setTextColor(carService.getResources().getColor(offColor));
			icons[1].setTypeface(null, Typeface.NORMAL);
		}

		// TP
		int tpIcon = ehuState.getTpIcon();

		// TP has four handled states, 0 off, 1 on, 2 search and 3 found, each with its own label;
		// any other nonzero value matches no case and leaves the icon's text, color and weight as
		// they were.
		if (tpIcon != 0) {
			switch (tpIcon) {

				case 1:
					// TP on
					icons[2].setText(carService.getString(R.string.tp_icon_on));
					icons[2].setTextColor(carService.getResources().getColor(onColor));
					icons[2].setTypeface(null, Typeface.BOLD);
					break;
				case 2:
					// TP search
					icons[2].setText(carService.getString(R.string.tp_icon_search));
					icons[2].setTextColor(carService.getResources().getColor(onColor));
					icons[2].setTypeface(null, Typeface.BOLD);
					break;
				case 3:
					// TP found
					icons[2].setText(carService.getString(R.string.tp_icon_found));
					icons[2].setTextColor(carService.getResources().getColor(onColor));
					icons[2].setTypeface(null, Typeface.BOLD);
					break;
			}
		} else {
			// TP off: TP icon shown disabled
			icons[2].setText(carService.getString(R.string.tp_icon_on));
			icons[2].setTextColor(carService.getResources().getColor(offColor));
			icons[2].setTypeface(null, Typeface.NORMAL);
		}

		// REG
		if (ehuState.isRegIcon()) {
			icons[3].setTextColor(carService.getResources().getColor(onColor));
			icons[3].setTypeface(null, Typeface.BOLD);
		} else {
			icons[3].setTextColor(carService.getResources().getColor(offColor));
			icons[3].setTypeface(null, Typeface.NORMAL);
		}

		// CD in
		if (ehuState.isCdInIcon()) {
			icons[4].setTextColor(carService.getResources().getColor(onColor));
			icons[4].setTypeface(null, Typeface.BOLD);
		} else {
			icons[4].setTextColor(carService.getResources().getColor(offColor));
			icons[4].setTypeface(null, Typeface.NORMAL);
		}

		// MP3
		if (ehuState.isMp3Icon()) {
			icons[5].setTextColor(carService.getResources().getColor(onColor));
			icons[5].setTypeface(null, Typeface.BOLD);
		} else {
			icons[5].setTextColor(carService.getResources().getColor(offColor));
			icons[5].setTypeface(null, Typeface.NORMAL);
		}

		// RDM
		if (ehuState.getRdmIcon()) {
			icons[6].setTextColor(carService.getResources().getColor(onColor));
			icons[6].setTypeface(null, Typeface.BOLD);
		} else {
			icons[6].setTextColor(carService.getResources().getColor(offColor));
			icons[6].setTypeface(null, Typeface.NORMAL);
		}

		log.end();
	}
}
