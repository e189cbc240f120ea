/*
 * Turns car state events into warning popups shown in a system overlay window, and mirrors the
 * stock incoming-call dialog in the same window. Each event handler stores the reading it carries
 * and then runs check methods. These compare the reading with preference thresholds and a
 * per-warning flag, so a warning is raised once and, for some warnings, closed and rearmed when
 * the condition ends. Raised warnings go to showPopupMessage: the first becomes currentMessage,
 * later ones wait in messageQueue, and ones raised while a stock menu is on screen wait in
 * backupMessage and backupQueue until a DisplayStateEvent reports the menu gone. setService must
 * run before any popup is shown because it builds the views, window parameters and handler, and
 * reset, run when accessory power goes off, clears every queue, flag and threshold.
 */
package com.fentevik.carservice.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.droidoncar.core.R;
import com.fentevik.carservice.CANService;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.event.CarConfigEvent;
import com.fentevik.carservice.event.CarInfoEvent;
import com.fentevik.carservice.event.DeviceEvent;
import com.fentevik.carservice.event.DisplayStateEvent;
import com.fentevik.carservice.event.NotifyEvent;
import com.fentevik.carservice.event.PreferenceEvent;
import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.event.SettingEvent;
import com.fentevik.carservice.queue.QueueManager;
import com.fentevik.carservice.util.CarButton;
import com.fentevik.carservice.util.CarIndicator;
import com.fentevik.carservice.util.CanBus;
import com.fentevik.carservice.util.MenuItemType;
import com.fentevik.carservice.util.MenuMode;
import com.fentevik.carservice.util.logging.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Used as a singleton through getInstance; the preferences and service fields it reads are
 * inherited from EventDispatcher.
 */
public final class PopupMessageManager extends EventDispatcher
	{
		private static final Logger LOG = new Logger( PopupMessageManager.class );
		private static final Object  instanceLock = new Object();
		/**
		 * volatile so a thread that sees a non-null instance in the unlocked check of getInstance
		 * also sees it fully constructed.
		 */
		private static volatile PopupMessageManager  instance = null;
		/**
		 * Static lock held while currentMessage, messageQueue and backupQueue change together in
		 * showPopupMessage, showCallDialog, processCloseEvent, closePopupMessage and the backup
		 * merge of the DisplayStateEvent handler.
		 */
		private static final Object queueLock = new Object();
		private boolean           keyBatteryWarned;
		/**
		 * Warnings waiting behind currentMessage; processCloseEvent takes them out in arrival
		 * order, and add does not check for duplicates.
		 */
		private ConcurrentLinkedQueue<CarIndicator> messageQueue = new ConcurrentLinkedQueue<>();
		/**
		 * Older backed-up warnings: when a second warning is backed up while a stock menu is open,
		 * the previous backupMessage moves here, and the DisplayStateEvent handler moves all of
		 * them into messageQueue once the menu closes.
		 */
		private ConcurrentLinkedQueue<CarIndicator> backupQueue = new ConcurrentLinkedQueue<>();
		private CarIndicator backupMessage;
		/**
		 * Warning whose text is in the popup, or INCOMING_CALL for the call dialog; null means
		 * nothing is current, so the next showPopupMessage call shows directly instead of
		 * queueing.
		 */
		private CarIndicator currentMessage;
		private WindowManager     windowManager;
		private RelativeLayout popupView;
		private TextView titleView;
		private TextView textView;
		private Button okButton;
		private Button cancelButton;
		/**
		 * Null when overlay permission was missing at setService; every addView call here is
		 * guarded by a test for null.
		 */
		private WindowManager.LayoutParams layoutParams;
		/**
		 * True only while popupView is attached to windowManager, so removeView is called only on
		 * an attached view.
		 */
		private boolean           popupVisible;
		/**
		 * Last state from DisplayStateEvent; isMenu decides whether new warnings are backed up,
		 * and isServiceWindow drives closeStockMessage.
		 */
		private MenuMode displayState = MenuMode.OFF;

		/**
		 * One flag per index of the front lamp array in updateFrontLights; a set flag suppresses
		 * that lamp's warning until reset replaces the array.
		 */
		private boolean[]         frontLightsWarned = new boolean[10];

		/**
		 * Index 0 is washing water and index 1 is coolant, matching checkLevelWarnings.
		 */
		private boolean[]         levelsWarned = new boolean[2];
		/**
		 * One flag per index 0 to 10 of the rear lamp array in updateRearLights.
		 */
		private boolean[]         rearLightsWarned = new boolean[11];

		/**
		 * Last BC_SPEED value; the door, rear door, parking brake and engine cold checks treat any
		 * value above zero as moving and exactly zero as stopped.
		 */
		private double            speed;

		private int               coolantTemp;

		/**
		 * Null until first needed, then parsed from the engine_cold_threshold preference with
		 * default 40; the other Integer thresholds follow the same lazy pattern, and reset nulls
		 * all of them so they are read again.
		 */
		private Integer           engineColdThreshold;

		/**
		 * Set while the engine cold warning is raised; cleared when the car stops or the coolant
		 * reaches the threshold.
		 */
		private boolean           engineColdWarned;

		private Integer           engineHotThreshold;

		private boolean           engineHotWarned;

		/**
		 * Count of fuel readings so far; checkFuelLevel uses it to ignore the first ten readings.
		 */
		private int               fuelSamples;

		private Integer           criticalFuelThreshold;

		private boolean           criticalFuelWarned;

		private Integer           lowFuelThreshold;

		private boolean           lowFuelWarned;

		/**
		 * Count of range readings so far, used the same way by checkRangeLevel.
		 */
		private int               rangeSamples;

		private Integer           criticalRangeThreshold;

		private boolean           criticalRangeWarned;

		private Integer           lowRangeThreshold;

		private boolean           lowRangeWarned;

		/**
		 * Set once the ice warning is raised; together with iceWarningCleared it lets the ice
		 * warning show at most once between resets.
		 */
		private boolean           iceWarningShown;

		private boolean           iceWarningCleared;

		/**
		 * Starts at 1000, outside the default ice range of -5 to 3, so no ice warning fires before
		 * a real temperature arrives.
		 */
		private double            streetTemp	= 1000;

		private Integer           iceWarningMaxThreshold;

		private Integer           iceWarningMinThreshold;

		private boolean           parkingBrakeOn;

		private boolean           parkingBrakeWarned;

		private boolean           doorOpen;

		private boolean           doorWarned;

		private boolean           rearDoorOpen;

		private boolean           rearDoorWarned;
		/**
		 * -1 until the first IGNITION_KEY_POSITION event; fluid level and ice checks run only when
		 * it is 3 or more.
		 */
		private int               ignitionKeyPosition = -1;
		/**
		 * Created in setService; it runs closeStockRunnable after the delays posted by
		 * closeStockMessage.
		 */
		private Handler handler;
		/**
		 * Kept as a single instance so removeCallbacks can cancel the pending check before a new
		 * one is posted.
		 */
		private Runnable closeStockRunnable;

		private PopupMessageManager()
			{
				super();
			}

		/**
		 * Shows the key battery warning once per reset. If the preference is off the flag stays
		 * false, so a later low-battery event shows the popup once the preference is turned back
		 * on.
		 */
		private void checkKeyBattery(final boolean keyBatteryLow)
			{
				if( keyBatteryLow && !keyBatteryWarned )
					{
						if( preferences.getBoolean( "show_key_battery_message", true ) )
							{
								showPopupMessage(CarIndicator.SERVICE_KEY_BATTERY_LOW );
								keyBatteryWarned = true;
							}
					}
			}

		/**
		 * Double-checked locking: the unlocked test skips synchronization once the instance
		 * exists, and the second test inside the lock stops two threads that both saw null from
		 * each creating an instance.
		 */
		public static PopupMessageManager getInstance()
			{
				if( instance == null )
					{
						synchronized( instanceLock )
							{
								if( instance  == null )
									{
										instance   = new PopupMessageManager();
									}
							}
					}
				return instance;
			}

		/**
		 * Calls CommandSender.sendCANMessage on CanBus.MS with 711, 8 and an empty byte array; an
		 * interrupt while sending is printed and the method returns normally.
		 */
		private void sendCancelKey()
			{
				LOG.start("processCancelButton");
				try
					{
						CommandSender.sendCANMessage(CanBus.MS, 711, 8, new byte[] {});
					}
				catch( InterruptedException e1 )
					{
						e1.printStackTrace();
					}
				LOG.end();
			}

		/**
		 * Called from the OK listener only while the call dialog is current; an interrupt while
		 * sending is printed and the method returns normally.
		 */
		private void sendOkKey()
			{
				LOG.start("processOKButton");
				try
					{
						CommandSender.sendCANMessage(CanBus.MS, 711, 8, new byte[] {});
					}
				catch( InterruptedException e1 )
					{
						e1.printStackTrace();
					}
				LOG.end();
			}

		/**
		 * Puts the call dialog on screen ahead of warnings. A different warning that was current
		 * is pushed to the back of messageQueue, so it returns after the call is closed. The
		 * Accept and Reject labels stay until the next showText resets the buttons.
		 */
		private void showCallDialog()
			{
				LOG.start("showCallDialog");
				synchronized( queueLock )
					{
						if( currentMessage != null )
							{
								if( currentMessage != CarIndicator.INCOMING_CALL )
									{
										messageQueue.add( currentMessage );
									}
							}
						titleView.setText( getTitle(CarIndicator.INCOMING_CALL) );
						textView.setText("");
						okButton.setText(R.string.dialog_accept_text);
						okButton.requestFocusFromTouch();
						cancelButton.setText(R.string.dialog_reject_text );
						cancelButton.setVisibility(View.VISIBLE );
						// currentMessage still holds the old value here, so this attaches the view
						// only when nothing was current before the call; otherwise the view is
						// already attached showing that warning.
						if( currentMessage == null && layoutParams != null )
							{
								windowManager.addView( popupView, layoutParams );
								popupVisible = true;
							}
						currentMessage = CarIndicator.INCOMING_CALL;
                    }
				LOG.end();
			}

		/**
		 * Edge-triggered: raises the door warning once when the car moves with a door open, and
		 * when it stops or the door closes, closes or dequeues the warning and rearms the flag.
		 * Example: speed 30 with a door open shows it, speed 0 closes it, and moving again with
		 * the door still open shows it again.
		 */
		private void checkDoorMessage()
			{
				if( !doorWarned )
					{
						if( speed > 0 && doorOpen )
							{
								if( preferences.getBoolean( "show_door_message", true ) )
									{
										showPopupMessage(CarIndicator.STATE_DOOR_OPEN );
										doorWarned = true;
									}
							}
					}
				else if( speed == 0 || !doorOpen )
					{
						closePopupMessage(CarIndicator.STATE_DOOR_OPEN);
						doorWarned = false;
					}
			}

		/**
		 * Raises the engine cold warning only while moving and the coolant is below the threshold.
		 * Example with the default 40: speed 20 and coolant 35 shows it, and coolant 40 or speed 0
		 * closes it and rearms. The threshold is loaded before the flag is set, so the else branch
		 * compares against a loaded value.
		 */
		private void checkEngineCold()
			{
				if( !engineColdWarned )
					{
						if( speed > 0 )
							{
								if( preferences.getBoolean( "show_engine_cold_message", true ) )
									{
										if( engineColdThreshold == null )
											{
												engineColdThreshold = Integer.valueOf( preferences.getString( "engine_cold_threshold", "40" ) );
											}
										if( coolantTemp < engineColdThreshold )
											{
												showPopupMessage(CarIndicator.ENGINE_COLD );
												engineColdWarned = true;
											}
									}
							}
					}
				else if( speed == 0 || coolantTemp >= engineColdThreshold )
					{
						closePopupMessage(CarIndicator.ENGINE_COLD);
						engineColdWarned = false;
					}
			}

		/**
		 * Same pattern without the speed gate: with the default 100, coolant 101 raises the
		 * warning, and 100 or below closes it and rearms.
		 */
		private void checkEngineHot()
			{
				if( !engineHotWarned )
					{
						if( preferences.getBoolean( "show_engine_hot_message", true ) )
							{
								if( engineHotThreshold == null )
									{
										engineHotThreshold = Integer.valueOf( preferences.getString( "engine_hot_threshold", "100" ) );
									}
								if( coolantTemp > engineHotThreshold )
									{
										showPopupMessage(CarIndicator.ENGINE_HOT );
										engineHotWarned = true;
									}
							}
					}
				else if( coolantTemp <= engineHotThreshold )
					{
						closePopupMessage(CarIndicator.ENGINE_HOT);
						engineHotWarned = false;
					}
			}

		/**
		 * Raises the ice warning when the street temperature lies in the inclusive range from the
		 * min to the max threshold, and closes it once the temperature leaves that range. Example
		 * with defaults -5 and 3: 2.5 shows it and 3.5 closes it. iceWarningCleared is not reset
		 * here, so a later drop back into the range shows nothing until reset.
		 */
		private void checkIceWarning()
			{
				if( !iceWarningShown )
					{
						if( preferences.getBoolean( "show_ice_warning_message", true ) )
							{
								if( iceWarningMaxThreshold == null )
									{
										iceWarningMaxThreshold = Integer.valueOf( preferences.getString( "ice_warning_max_threshold", "3" ) );
									}
								if( iceWarningMinThreshold == null )
									{
										iceWarningMinThreshold = Integer.valueOf( preferences.getString( "ice_warning_min_threshold", "-5" ) );
									}
								if( streetTemp <= iceWarningMaxThreshold && streetTemp >= iceWarningMinThreshold )
									{
										showPopupMessage(CarIndicator.ICE_WARNING_SIMPLE);
										iceWarningShown = true;
									}
							}
					}
				else if( !iceWarningCleared )
					{
						if( streetTemp > iceWarningMaxThreshold || streetTemp < iceWarningMinThreshold )
							{
								closePopupMessage(CarIndicator.ICE_WARNING_SIMPLE);
								iceWarningCleared = true;
							}
					}
			}

		/**
		 * Same edge-triggered pattern as checkDoorMessage, for moving with the parking brake on.
		 */
		private void checkParkingBrake()
			{
				if( !parkingBrakeWarned )
					{
						if( speed > 0 && parkingBrakeOn )
							{
								if( preferences.getBoolean( "show_parking_brake_message", true ) )
									{
										showPopupMessage(CarIndicator.STATE_PARKING_BRAKE_ON );
										parkingBrakeWarned = true;
									}
							}
					}
				else if( speed == 0 || !parkingBrakeOn )
					{
						closePopupMessage(CarIndicator.STATE_PARKING_BRAKE_ON);
						parkingBrakeWarned = false;
					}
			}

		/**
		 * Same edge-triggered pattern as checkDoorMessage, for moving with the rear door open.
		 */
		private void checkRearDoor()
			{
				if( !rearDoorWarned )
					{
						if( speed > 0 && rearDoorOpen )
							{
								if( preferences.getBoolean( "show_rear_door_message", true ) )
									{
										showPopupMessage(CarIndicator.STATE_REAR_DOOR_OPEN );
										rearDoorWarned = true;
									}
							}
					}
				else if( speed == 0 || !rearDoorOpen )
					{
						closePopupMessage(CarIndicator.STATE_REAR_DOOR_OPEN );
						rearDoorWarned = false;
					}
			}

		/**
		 * Rewrites only the title: the call title, then DialogManager texts 4 and 5, separated by
		 * blank lines; textView keeps the empty text set by showCallDialog.
		 */
		private void updateCallDialog()
			{
				LOG.start("updateCallDialog");
				titleView.setText(getTitle(CarIndicator.INCOMING_CALL)
										+ "\n\n" + DialogManager.getInstance().getDialogText( (byte) 4 ) + "\n\n" + DialogManager.getInstance().getDialogText( (byte) 5 ) );
				LOG.end();
			}

		@Override
		protected Logger getLogger()
			{
				return LOG;
			}

		/**
		 * Returns to the starting state. It detaches the popup if attached, drops every queued and
		 * backed-up warning, rearms every warning flag and nulls every threshold so they are read
		 * again from preferences. speed and streetTemp return to their starting values, and
		 * ignitionKeyPosition -1 blocks level and ice checks until the key position is reported
		 * again.
		 */
		public void reset()
			{
				LOG.start("reset");
				if( popupVisible )
					{
						windowManager.removeView( popupView );
					}
				popupVisible = false;
				messageQueue.clear();
				backupQueue.clear();
				currentMessage = null;
				backupMessage = null;
				displayState = MenuMode.OFF;

				keyBatteryWarned = false;

				// New arrays rather than clearing in place; the sizes must stay 10, 2 and 11 to
				// match the indices the check methods use.
				frontLightsWarned = new boolean[10];
				levelsWarned = new boolean[2];
				rearLightsWarned = new boolean[11];

				speed = 0;

				coolantTemp = 0;
				engineColdThreshold = null;
				engineColdWarned = false;
				engineHotThreshold = null;
				engineHotWarned = false;

				fuelSamples = 0;
				criticalFuelThreshold = null;
				criticalFuelWarned = false;
				lowFuelThreshold = null;
				lowFuelWarned = false;

				rangeSamples = 0;
				criticalRangeThreshold = null;
				criticalRangeWarned = false;
				lowRangeThreshold = null;
				lowRangeWarned = false;

				streetTemp = 1000;
				iceWarningShown = false;
				iceWarningCleared = false;
				iceWarningMaxThreshold = null;
				iceWarningMinThreshold = null;

				parkingBrakeOn = false;
				parkingBrakeWarned = false;

				doorOpen = false;
				doorWarned = false;

				rearDoorOpen = false;
				rearDoorWarned = false;
				ignitionKeyPosition = -1;
				LOG.end();
			}

		/**
		 * Routes setting events by action. Fluid levels are checked only at key position 3 or
		 * more. The lamp arrays carried by the event need at least 10 front or 11 rear entries,
		 * because the update methods index them directly.
		 */
		public void onEventRunningThread( final SettingEvent event )
			{
				LOG.start("onEventRunningThread", "event: ", event) ;
				String type = event.getAction();
				if( "com.fentevik.intent.canmessage.KEY_BATTERY_STATE".equals(type) )
					{
						LOG.verbose("service key status event received");
						checkKeyBattery( event.getBooleanValue());
					}
				else if("com.fentevik.intent.canmessage.FLUID_LEVELS_STATE".equals(type))
					{
						LOG.verbose("fluid levels event received");
						if( ignitionKeyPosition >= 3 )
							{
								checkLevelWarnings( (boolean[])event.getObjectValue() );
							}
					}
				else if( "com.fentevik.intent.canmessage.FRONT_LAMPS_STATE".equals(type) )
					{
						LOG.verbose("front lamps status event received");
						updateFrontLights( (boolean[])event.getObjectValue());
					}
				else if( "com.fentevik.intent.canmessage.REAR_LAMPS_STATE".equals(event.getAction()) )
					{
						LOG.verbose("rear lamps status event received");
						updateRearLights( (boolean[])event.getObjectValue() );
					}
				LOG.end();
			}

		/**
		 * Fills the popup for one warning and makes it current. It does not attach the view, so
		 * callers attach it when nothing was showing. INVISIBLE hides Cancel but keeps its space
		 * in the layout, and focus moves to OK.
		 */
		private void showText(CarIndicator type)
			{
				LOG.start("showText", "currentMessage: ", type);
				titleView.setText(getTitle( type ) );
				textView.setText(getText(type) );
				cancelButton.setVisibility(View.INVISIBLE );
				okButton.setText(R.string.dialog_ok_text);
				okButton.requestFocusFromTouch();
				currentMessage = type;
				LOG.end();
			}

		/**
		 * Builds the overlay and must run before any popup is shown. The popup size is picked in
		 * dp from smallestScreenWidthDp and converted to pixels with density, rounding by adding
		 * 0.5; for example 640 by 315 dp at density 1.5 gives 960 by 473 pixels. The overlay
		 * permission is checked only here, so granting it later has no effect until setService
		 * runs again.
		 */
		@Override
		@SuppressLint({"RtlHardcoded", "InflateParams", "NewApi"} )
		public void setService( CANService service )
			{
				super.setService( service );
				LOG.start( "setService" );
				windowManager = (WindowManager)this.service.getSystemService(Context.WINDOW_SERVICE);
				LayoutInflater layoutInflater = LayoutInflater.from(this.service);
				final int width;
				final int height;
				int screenWidthDp = this.service.getResources().getConfiguration().smallestScreenWidthDp;
				if( screenWidthDp >= 720)
					{
						width = 1020;
						height = 530;
					}
				else if (screenWidthDp >= 600)
					{
						// Between 600 and 719 dp the size depends on density: medium density or
						// higher gets 900 by 440, lower density gets 1000 by 500.
						if (this.service.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_MEDIUM)
							{
								width = 900;
								height = 440;
							}
						else
							{
								width = 1000;
								height = 500;
							}
					}
				else if (screenWidthDp >= 400)
					{
						width = 640;
						height = 315;
					}
				else
					{
						width = 600;
						height = 270;
					}
				float density = this.service.getResources().getDisplayMetrics().density;
				Typeface arialFont = Typeface.createFromAsset(this.service.getAssets(), "fonts/ARIAL_GM.ttf");
				//noinspection ConstantConditions
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this.service))
					{
						// Without overlay permission on Android 6 and later no window parameters
						// are built, and the guarded addView calls are skipped.
						layoutParams = null;
					}
				else
					{
						// TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT for overlays from
						// Android 8. FLAG_NOT_FOCUSABLE leaves key focus with the window behind,
						// and FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach that
						// window.
						layoutParams = new WindowManager.LayoutParams( (int)(width * density + .5F), (int)(height * density + .5F),
																	   Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
																	   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
																	   PixelFormat.TRANSLUCENT);
						layoutParams.gravity = Gravity.CENTER;
					}
				// Inflated without a parent because the window manager becomes its parent when
				// addView attaches it.
				popupView = (RelativeLayout)layoutInflater.inflate(R.layout.overflow_popup_message, null);
				titleView = (TextView)popupView.findViewById(R.id.tvPopupMessageTitle);
				titleView.setTypeface(arialFont);
				textView = (TextView)popupView.findViewById(R.id.tvPopupMessageText);
				textView.setTypeface(arialFont);
				okButton = (Button)popupView.findViewById(R.id.bPopupMessageOK);
				okButton.setTypeface(arialFont);
				// Both buttons end the current entry through processCloseEvent, which shows the
				// next queued warning or removes the popup; for the call dialog they first send
				// their CAN message.
				okButton.setOnClickListener( v ->
											 {
												 if( currentMessage == CarIndicator.INCOMING_CALL )
													 {
														 sendOkKey();
													 }
												 processCloseEvent( false );
											 } );

				cancelButton = (Button)popupView.findViewById(R.id.bPopupMessageCancel);
				cancelButton.setTypeface( arialFont );
				cancelButton.setOnClickListener( v ->
											 {
												 if( currentMessage == CarIndicator.INCOMING_CALL )
													 {
														 sendCancelKey();
													 }
												 processCloseEvent( false );
											 } );

				// Cleared because no view is attached yet at this point.
				currentMessage = null;
				backupMessage = null;

				// Created here, so the Handler binds to the looper of the thread that calls
				// setService.
				handler = new Handler();
				closeStockRunnable = () -> closeStockMessage(false);
				// Applies the day or night look for the current UI mode before any popup is shown.
				updatePopupTheme(CarStateManager.getInstance().getRealUiMode());
				LOG.end();
			}

		@Override
		protected NotifyEvent newEvent( final String action )
			{
				return ( new NotifyEvent(action) );
			}

		/**
		 * Each lamp index maps to the same index in rearLightsWarned; lamps needs at least 11
		 * entries.
		 */
		private void updateRearLights( final boolean[] lamps )
			{
				checkRearLight( lamps[0], 0, CarIndicator.LIGHTS_REAR_BRAKE_LEFT );
				checkRearLight( lamps[1], 1, CarIndicator.LIGHTS_REAR_BRAKE_RIGHT );
				checkRearLight( lamps[2], 2, CarIndicator.LIGHTS_REAR_TURN_LEFT );
				checkRearLight( lamps[3], 3, CarIndicator.LIGHTS_REAR_TURN_RIGHT );
				checkRearLight( lamps[4], 4, CarIndicator.LIGHTS_REAR_REVERSE_LEFT );
				checkRearLight( lamps[5], 5, CarIndicator.LIGHTS_REAR_REVERSE_RIGHT );
				checkRearLight( lamps[6], 6, CarIndicator.LIGHTS_REAR_LAMP_LEFT );
				checkRearLight( lamps[7], 7, CarIndicator.LIGHTS_REAR_LAMP_RIGHT );
				checkRearLight( lamps[8], 8, CarIndicator.LIGHTS_REAR_BRAKE_CENTER );
				checkRearLight( lamps[9], 9, CarIndicator.LIGHTS_REAR_FOG_LEFT );
				checkRearLight( lamps[10], 10, CarIndicator.LIGHTS_REAR_FOG_RIGHT );
			}

		/**
		 * Each lamp index maps to the same index in frontLightsWarned; lamps needs at least 10
		 * entries.
		 */
		private void updateFrontLights( final boolean[] lamps )
			{
				checkFrontLight( lamps[0], 0, CarIndicator.LIGHTS_FRONT_TURN_LEFT );
				checkFrontLight( lamps[1], 1, CarIndicator.LIGHTS_FRONT_TURN_RIGHT );
				checkFrontLight( lamps[2], 2, CarIndicator.LIGHTS_FRONT_FOG_LEFT );
				checkFrontLight( lamps[3], 3, CarIndicator.LIGHTS_FRONT_FOG_RIGHT );
				checkFrontLight( lamps[4], 4, CarIndicator.LIGHTS_FRONT_HIGH_BEAM_LEFT );
				checkFrontLight( lamps[5], 5, CarIndicator.LIGHTS_FRONT_HIGH_BEAM_RIGHT );
				checkFrontLight( lamps[6], 6, CarIndicator.LIGHTS_FRONT_LOW_BEAM_LEFT );
				checkFrontLight( lamps[7], 7, CarIndicator.LIGHTS_FRONT_LOW_BEAM_RIGHT );
				checkFrontLight( lamps[8], 8, CarIndicator.LIGHTS_FRONT_PARKING_LEFT );
				checkFrontLight( lamps[9], 9, CarIndicator.LIGHTS_FRONT_PARKING_RIGHT );
			}

		/**
		 * Central entry for all warnings. If something is current, the warning waits in
		 * messageQueue. If nothing is current and no stock menu is open, or the type is the call,
		 * it is shown at once. Otherwise it is backed up, and any previous backup moves to
		 * backupQueue. Example: with a menu open, A then B are raised, so B becomes backupMessage
		 * and A goes to backupQueue; when the menu closes, B is shown first and A follows from
		 * messageQueue.
		 */
		private void showPopupMessage(CarIndicator type)
			{
				LOG.start("showPopupMessage", "type: ", type);
				synchronized( queueLock )
					{
						if( currentMessage == null )
							{
								LOG.debug("This is the first message - checking if any stock menu is open");
								if( type == CarIndicator.INCOMING_CALL || !displayState.isMenu() )
									{
										LOG.debug("Stock menu is not open or this is Incoming Call popup");
										LOG.debug("Setting message contents and showing popup message");
										showText( type );
										// Without the overlay permission at init layoutParams is
										// null, and the message is kept but not shown.
										if( layoutParams != null )
											{
												windowManager.addView(popupView, layoutParams);
												popupVisible = true;
											}
									}
								else
									{
										LOG.debug("Stock menu is open - backing up current message type");
										if( backupMessage != null )
											{
												backupQueue.add( backupMessage );
											}
										backupMessage = type;
									}
							}
						else
							{
								LOG.debug("This is not first message - adding it to the queue");
								messageQueue.add( type );
							}
					}
				LOG.end();
			}

		/**
		 * Warns once per lamp until reset; the flag stays false while the preference is off, so
		 * the warning can still come later.
		 */
		private void checkRearLight( final boolean lightOn, final int index, final CarIndicator type )
			{
				if( lightOn )
					{
						if( !rearLightsWarned[index] )
							{
								if( preferences.getBoolean( "show_lights_messages", true ) )
									{
										showPopupMessage( type );
										rearLightsWarned[index] = true;
									}
							}
					}
			}

		/**
		 * Maps a warning to its title string; any type not listed keeps the generic popup title.
		 */
		@SuppressLint("SwitchIntDef")
		private String getTitle(final CarIndicator type )
			{
				int title = R.string.popup_message_title;

				switch (type)
					{
						case LIGHTS_FRONT_TURN_LEFT:
							{
								title = R.string.popup_message_lights_front_turn_left_title;
								break;
							}
						case LIGHTS_FRONT_TURN_RIGHT:
							{
								title = R.string.popup_message_lights_front_turn_right_title;
								break;
							}
						case LIGHTS_FRONT_PARKING_LEFT:
							{
								title = R.string.popup_message_lights_front_parking_left_title;
								break;
							}
						case LIGHTS_FRONT_PARKING_RIGHT:
							{
								title = R.string.popup_message_lights_front_parking_right_title;
								break;
							}
						case LIGHTS_FRONT_LOW_BEAM_LEFT:
							{
								title = R.string.popup_message_lights_front_low_beam_left_title;
								break;
							}
						case LIGHTS_FRONT_LOW_BEAM_RIGHT:
							{
								title = R.string.popup_message_lights_front_low_beam_right_title;
								break;
							}
						case LIGHTS_FRONT_HIGH_BEAM_LEFT:
							{
								title = R.string.popup_message_lights_front_high_beam_left_title;
								break;
							}
						case LIGHTS_FRONT_HIGH_BEAM_RIGHT:
							{
								title = R.string.popup_message_lights_front_high_beam_right_title;
								break;
							}
						case LIGHTS_FRONT_FOG_LEFT:
							{
								title = R.string.popup_message_lights_front_fog_left_title;
								break;
							}
						case LIGHTS_FRONT_FOG_RIGHT:
							{
								title = R.string.popup_message_lights_front_fog_right_title;
								break;
							}
						case LIGHTS_REAR_TURN_LEFT:
							{
								title = R.string.popup_message_lights_rear_turn_left_title;
								break;
							}
						case LIGHTS_REAR_TURN_RIGHT:
							{
								title = R.string.popup_message_lights_rear_turn_right_title;
								break;
							}
						case LIGHTS_REAR_BRAKE_LEFT:
							{
								title = R.string.popup_message_lights_rear_brake_left_title;
								break;
							}
						case LIGHTS_REAR_BRAKE_CENTER:
							{
								title = R.string.popup_message_lights_rear_brake_center_title;
								break;
							}
						case LIGHTS_REAR_BRAKE_RIGHT:
							{
								title = R.string.popup_message_lights_rear_brake_right_title;
								break;
							}
						case LIGHTS_REAR_LAMP_LEFT:
							{
								title = R.string.popup_message_lights_rear_lamp_left_title;
								break;
							}
						case LIGHTS_REAR_LAMP_RIGHT:
							{
								title = R.string.popup_message_lights_rear_lamp_right_title;
								break;
							}
						case LIGHTS_REAR_REVERSE_LEFT:
							{
								title = R.string.popup_message_lights_rear_reverse_left_title;
								break;
							}
						case LIGHTS_REAR_REVERSE_RIGHT:
							{
								title = R.string.popup_message_lights_rear_reverse_right_title;
								break;
							}
						case LIGHTS_REAR_FOG_LEFT:
							{
								title = R.string.popup_message_lights_rear_fog_left_title;
								break;
							}
						case LIGHTS_REAR_FOG_RIGHT:
							{
								title = R.string.popup_message_lights_rear_fog_right_title;
								break;
							}
						case SERVICE_KEY_BATTERY_LOW:
							{
								title = R.string.popup_message_service_key_battery_low_title;
								break;
							}
						case SERVICE_BRAKE_SWITCH:
							{
								title = R.string.popup_message_service_brake_switch_title;
								break;
							}
						case LEVELS_WASHING_WATER:
							{
								title = R.string.popup_message_levels_washing_water_title;
								break;
							}
						case LEVELS_COOLANT:
							{
								title = R.string.popup_message_levels_coolant_title;
								break;
							}
						case LEVELS_FUEL_LOW:
							{
								title = R.string.popup_message_levels_fuel_low_title;
								break;
							}
						case LEVELS_FUEL_CRITICAL:
							{
								title = R.string.popup_message_levels_fuel_critical_title;
								break;
							}
						case LEVELS_RANGE_LOW:
							{
								title = R.string.popup_message_levels_range_low_title;
								break;
							}
						case LEVELS_RANGE_CRITICAL:
							{
								title = R.string.popup_message_levels_range_critical_title;
								break;
							}
						case STATE_DOOR_OPEN:
							{
								title = R.string.popup_message_state_door_open_title;
								break;
							}
						case STATE_REAR_DOOR_OPEN:
							{
								title = R.string.popup_message_state_rear_door_open_title;
								break;
							}
						case STATE_PARKING_BRAKE_ON:
							{
								title = R.string.popup_message_state_parking_brake_on_title;
								break;
							}
						case ENGINE_COLD:
							{
								title = R.string.popup_message_engine_cold_title;
								break;
							}
						case ENGINE_HOT:
							{
								title = R.string.popup_message_engine_hot_title;
								break;
							}
						case ICE_WARNING_SIMPLE:
						case ICE_WARNING_FORECAST:
							{
								title = R.string.popup_message_ice_warning_title;
								break;
							}
						case INCOMING_CALL:
							{
								title = R.string.popup_message_incoming_call_title;
								break;
							}
					}
				return service.getString( title );
			}

		/**
		 * Records the display state and reacts in order of priority. The phone call state shows
		 * the call dialog. Leaving a menu with a backed-up warning shows that warning and moves
		 * backupQueue into messageQueue behind it. Any other state closes the call dialog when the
		 * state is NORMAL or OFF, then starts the stock window check.
		 */
		public void onEventRunningThread( final DisplayStateEvent event )
			{
				LOG.start("onEventRunningThread", "event: ", event);
				displayState = event.getNewDisplayState();
				if( displayState == MenuMode.PHONE_CALL )
					{
						LOG.debug( "Showing Incoming Call dialog" );
						showCallDialog();
					}
				else if( backupMessage != null && !displayState.isMenu())
					{
						LOG.debug( "Showing backed up message" );
						// Runs before the merge, so the latest backup is shown or queued ahead of
						// the older ones.
						showPopupMessage( backupMessage );
						backupMessage = null;
						synchronized( queueLock )
							{
								messageQueue.addAll( backupQueue );
								backupQueue.clear();
							}
					}
				else
					{
						LOG.debug( "Closing Incoming Call dialog and stock message" );
						if( displayState == MenuMode.NORMAL || displayState == MenuMode.OFF )
							{
								closePopupMessage(CarIndicator.INCOMING_CALL);
							}
						closeStockMessage( true );
					}
				LOG.end();
			}

		/**
		 * Advances past the current entry: the next queued warning replaces it in the same view,
		 * otherwise the view is removed and currentMessage is cleared inside the popupVisible
		 * test. ignoreMenu is true only for car button 22 from the SensorEvent handler, and then
		 * ignoreMenu is called on BoardComputerMenu, SettingsMenu and AudioMenu.
		 */
		private void processCloseEvent(final boolean ignoreMenu )
			{
				LOG.start("processCloseEvent", "ignoreMenu: ", ignoreMenu);
				// With no current entry a close request leaves the queue and the menus untouched.
				if( currentMessage != null )
					{
						synchronized( queueLock )
							{
								CarIndicator nextMessage = messageQueue.poll();
								if( nextMessage != null )
									{
										LOG.verbose("One more message was left in the queue - showing it");
										showText( nextMessage );
									}
								else
									{
										LOG.verbose("This was the last message in the queue - closing popup message");
										if( popupVisible )
											{
												windowManager.removeView( popupView );
												popupVisible = false;
												currentMessage = null;
											}
									}
								if( ignoreMenu )
									{
										BoardComputerMenu.getInstance().ignoreMenu();
										SettingsMenu.getInstance().ignoreMenu();
										AudioMenu.getInstance().ignoreMenu();
									}
							}
					}
				LOG.end();
			}

		/**
		 * Stores coolant temperature and speed before running the checks that read them; coolant
		 * feeds both engine warnings and speed feeds every speed-gated check.
		 */
		public void onEventRunningThread( final CarInfoEvent event )
			{
				String type = event.getAction() ;
				if( "com.fentevik.intent.canmessage.COOLANT_TEMP".equals(type) )
					{
						coolantTemp = event.getIntValue() ;
						checkEngineHot();
						checkEngineCold();
					}
				else if( "com.fentevik.intent.canmessage.BC_SPEED".equals(type) )
					{
						speed = event.getDoubleValue() ;
						checkEngineCold();
						checkParkingBrake();
						checkDoorMessage();
						checkRearDoor();
					}
				else if( "com.fentevik.intent.canmessage.BC_FUEL_LEVEL".equals(type) )
					{
						checkFuelLevel( event.getDoubleValue() );
					}
				else if( "com.fentevik.intent.canmessage.BC_RANGE".equals(type) )
					{
						checkRangeLevel( event.getIntValue() );
					}
			}

		/**
		 * uiMode 0 selects the day resources; any other value selects night.
		 */
		private void updatePopupTheme(final int uiMode )
			{
				LOG.start("updatePopupMessageTheme", "uiMode: ", uiMode);
				if( uiMode == 0 )
					{
						popupView.setBackgroundResource(R.drawable.day_popup_message_shape);
						titleView.setTextColor(service.getResources().getColor(R.color.day_text_color));
						textView.setTextColor(service.getResources().getColor(R.color.day_text_color));
						okButton.setBackgroundResource(R.drawable.day_button_bg);
						okButton.setTextColor(service.getResources().getColor(R.drawable.day_button_text));
						cancelButton.setBackgroundResource(R.drawable.day_button_bg);
						cancelButton.setTextColor(service.getResources().getColor(R.drawable.day_button_text));
					}
				else
					{
						popupView.setBackgroundResource(R.drawable.night_popup_message_shape);
						titleView.setTextColor(service.getResources().getColor(R.color.night_text_color));
						textView.setTextColor(service.getResources().getColor(R.color.night_text_color));
						okButton.setBackgroundResource(R.drawable.night_button_bg);
						okButton.setTextColor(service.getResources().getColor(R.drawable.night_button_text));
						cancelButton.setBackgroundResource(R.drawable.night_button_bg);
						cancelButton.setTextColor(service.getResources().getColor(R.drawable.night_button_text));
					}
				LOG.end();
			}

		/**
		 * Raises the washing water and coolant warnings at most once each per reset; levels needs
		 * at least two entries.
		 */
		private void checkLevelWarnings( final boolean[] levels )
			{
				if( levels[0] )
					{
						if( !levelsWarned[0] )
							{
								if( preferences.getBoolean( "show_washing_water_message", true ) )
									{
										showPopupMessage(CarIndicator.LEVELS_WASHING_WATER );
										levelsWarned[0] = true;
									}
							}
					}
				if( levels[1] )
					{
						if( !levelsWarned[1] )
							{
								if( preferences.getBoolean( "show_coolant_message", true ) )
									{
										showPopupMessage(CarIndicator.LEVELS_COOLANT);
										levelsWarned[1] = true;
									}
							}
					}
			}

		private void checkFrontLight( final boolean lightOn, final int index, final CarIndicator type )
			{
				if( lightOn )
					{
						if( !frontLightsWarned[index] )
							{
								if( preferences.getBoolean( "show_lights_messages", true ) )
									{
										showPopupMessage( type );
										frontLightsWarned[index] = true;
									}
							}
					}
			}

		/**
		 * The post-increment means readings one to ten only count up, and the eleventh is the
		 * first one checked. Readings not above zero are skipped. Critical is tested first and,
		 * once raised, stops low from being raised; low may still come first and be followed by
		 * critical. Example with defaults 2 and 10: 8 shows low and a later 1.5 shows critical.
		 * Neither flag clears before reset.
		 */
		private void checkFuelLevel( final double fuelLevel )
			{
				if( fuelSamples++ > 9 )
					{
						if( !criticalFuelWarned )
							{
								if( fuelLevel > 0 )
									{
										if( preferences.getBoolean( "show_critical_fuel_message", true ) )
											{
												if( criticalFuelThreshold == null )
													{
														criticalFuelThreshold = Integer.valueOf( preferences.getString( "critical_fuel_threshold", "2" ) );
													}
												if( fuelLevel <= criticalFuelThreshold )
													{
														showPopupMessage(CarIndicator.LEVELS_FUEL_CRITICAL );
														criticalFuelWarned = true;
													}
											}
										if( !criticalFuelWarned )
											{
												if( !lowFuelWarned )
													{
														if( preferences.getBoolean( "show_low_fuel_message", true ) )
															{
																if( lowFuelThreshold == null )
																	{
																		lowFuelThreshold = Integer.valueOf( preferences.getString( "low_fuel_threshold", "10" ) );
																	}
																if( fuelLevel <= lowFuelThreshold )
																	{
																		showPopupMessage(CarIndicator.LEVELS_FUEL_LOW);
																		lowFuelWarned = true;
																	}
															}
													}
											}
									}
							}
					}
			}

		/**
		 * Stores every street temperature but checks ice only at key position 3 or more; a value
		 * stored earlier is checked when the key reaches that position.
		 */
		public void onEventRunningThread( final DeviceEvent event )
			{
				LOG.start("onEventRunningThread", "event: ", event);
				String type = event.getAction();
				if( "com.fentevik.intent.canmessage.STREET_TEMP".equals(type) )
					{
						streetTemp = event.getDoubleValue() ;
						if( ignitionKeyPosition >= 3 )
							{
								checkIceWarning();
							}
					}
				LOG.end();
			}

		/**
		 * Routes sensor events. Accessory off resets everything. Door and brake events store their
		 * state and then run their check. Car button 10 closes the current entry, button 22 also
		 * makes the menus ignore the menu, and other buttons are ignored.
		 */
		public void onEventRunningThread( final SensorEvent event )
			{
				LOG.start("onEventRunningThread", "event: ", event);
				String type = event.getAction();
				if( "com.fentevik.intent.canmessage.ACC_STATUS".equals(type) )
					{
						LOG.verbose("acc status event received");
						if( !event.getBooleanValue() )
							{
								reset();
							}
					}
				else if( "com.fentevik.intent.canmessage.PARKING_BRAKE_STATE".equals(type) )
					{
						LOG.verbose("parking brake state event received");
						parkingBrakeOn = event.getBooleanValue() ;
						checkParkingBrake();
					}
				else if( "com.fentevik.intent.canmessage.DOORS_OPEN".equals(type) )
					{
						LOG.verbose("doors state event received");
						doorOpen = event.getBooleanValue() ;
						checkDoorMessage();
					}
				else if("com.fentevik.intent.canmessage.REAR_DOOR_STATE".equals(type))
					{
						LOG.verbose("rear door state event received");
						rearDoorOpen = event.getBooleanValue() ;
						checkRearDoor();
					}
				else if( "com.fentevik.intent.canmessage.IGNITION_KEY_POSITION".equals(type) )
					{
						LOG.verbose("ignition key position event received");
						ignitionKeyPosition = event.getIntValue();
						// Reaching position 3 or more reads the current levels from
						// VehicleStateManager and checks ice against the last stored street
						// temperature.
						if( ignitionKeyPosition >= 3 )
							{
								checkLevelWarnings( new boolean[] {VehicleStateManager.getInstance().isWashingWaterLow(), VehicleStateManager.getInstance().isCoolantLow() } );
								checkIceWarning();
							}
					}
				else if("com.fentevik.intent.canmessage.CAR_BUTTON_PRESSED".equals(type))
					{
						LOG.verbose("Car button pressed event received");
						final int keyId = event.getIntValue();
						if (keyId == 10)
							{
								processCloseEvent(false);
							}
						else if (keyId == 22)
							{
								processCloseEvent(true);
							}
					}
				else if( "com.fentevik.intent.system.change_ui_mode".equals(type) )
					{
						LOG.verbose("UI mode change event received");
						updatePopupTheme( event.getIntValue() );
					}
				LOG.end();
			}

		/**
		 * Resolves the popup body; 0 marks types with no text entry, such as INCOMING_CALL, which
		 * fall back to the generic text. Level, engine and ice texts are formatted with current
		 * values from TripComputer or ClimateState, and the forecast text gets the outside
		 * temperature for both of its arguments. The one-element array only carries the chosen
		 * string to the return.
		 */
		@SuppressLint("SwitchIntDef")
		private String getText(final CarIndicator type)
			{
				int text = 0;

				switch( type )
					{
						case LIGHTS_FRONT_TURN_LEFT:
							{
								text = R.string.popup_message_lights_front_turn_left_text;
								break;
							}
						case LIGHTS_FRONT_TURN_RIGHT:
							{
								text = R.string.popup_message_lights_front_turn_right_text;
								break;
							}
						case LIGHTS_FRONT_PARKING_LEFT:
							{
								text = R.string.popup_message_lights_front_parking_left_text;
								break;
							}
						case LIGHTS_FRONT_PARKING_RIGHT:
							{
								text = R.string.popup_message_lights_front_parking_right_text;
								break;
							}
						case LIGHTS_FRONT_LOW_BEAM_LEFT:
							{
								text = R.string.popup_message_lights_front_low_beam_left_text;
								break;
							}
						case LIGHTS_FRONT_LOW_BEAM_RIGHT:
							{
								text = R.string.popup_message_lights_front_low_beam_right_text;
								break;
							}
						case LIGHTS_FRONT_HIGH_BEAM_LEFT:
							{
								text = R.string.popup_message_lights_front_high_beam_left_text;
								break;
							}
						case LIGHTS_FRONT_HIGH_BEAM_RIGHT:
							{
								text = R.string.popup_message_lights_front_high_beam_right_text;
								break;
							}
						case LIGHTS_FRONT_FOG_LEFT:
							{
								text = R.string.popup_message_lights_front_fog_left_text;
								break;
							}
						case LIGHTS_FRONT_FOG_RIGHT:
							{
								text = R.string.popup_message_lights_front_fog_right_text;
								break;
							}
						case LIGHTS_REAR_TURN_LEFT:
							{
								text = R.string.popup_message_lights_rear_turn_left_text;
								break;
							}
						case LIGHTS_REAR_TURN_RIGHT:
							{
								text = R.string.popup_message_lights_rear_turn_right_text;
								break;
							}
						case LIGHTS_REAR_BRAKE_LEFT:
							{
								text = R.string.popup_message_lights_rear_brake_left_text;
								break;
							}
						case LIGHTS_REAR_BRAKE_CENTER:
							{
								text = R.string.popup_message_lights_rear_brake_center_text;
								break;
							}
						case LIGHTS_REAR_BRAKE_RIGHT:
							{
								text = R.string.popup_message_lights_rear_brake_right_text;
								break;
							}
						case LIGHTS_REAR_LAMP_LEFT:
							{
								text = R.string.popup_message_lights_rear_lamp_left_text;
								break;
							}
						case LIGHTS_REAR_LAMP_RIGHT:
							{
								text = R.string.popup_message_lights_rear_lamp_right_text;
								break;
							}
						case LIGHTS_REAR_REVERSE_LEFT:
							{
								text = R.string.popup_message_lights_rear_reverse_left_text;
								break;
							}
						case LIGHTS_REAR_REVERSE_RIGHT:
							{
								text = R.string.popup_message_lights_rear_reverse_right_text;
								break;
							}
						case LIGHTS_REAR_FOG_LEFT:
							{
								text = R.string.popup_message_lights_rear_fog_left_text;
								break;
							}
						case LIGHTS_REAR_FOG_RIGHT:
							{
								text = R.string.popup_message_lights_rear_fog_right_text;
								break;
							}
						case SERVICE_KEY_BATTERY_LOW:
							{
								text = R.string.popup_message_service_key_battery_low_text;
								break;
							}
						case SERVICE_BRAKE_SWITCH:
							{
								text = R.string.popup_message_service_brake_switch_text;
								break;
							}
						case LEVELS_WASHING_WATER:
							{
								text = R.string.popup_message_levels_washing_water_text;
								break;
							}
						case LEVELS_COOLANT:
							{
								text = R.string.popup_message_levels_coolant_text;
								break;
							}
						case LEVELS_FUEL_LOW:
							{
								text = R.string.popup_message_levels_fuel_low_text;
								break;
							}
						case LEVELS_FUEL_CRITICAL:
							{
								text = R.string.popup_message_levels_fuel_critical_text;
								break;
							}
						case LEVELS_RANGE_LOW:
							{
								text = R.string.popup_message_levels_range_low_text;
								break;
							}
						case LEVELS_RANGE_CRITICAL:
							{
								text = R.string.popup_message_levels_range_critical_text;
								break;
							}
						case STATE_DOOR_OPEN:
							{
								text = R.string.popup_message_state_door_open_text;
								break;
							}
						case STATE_REAR_DOOR_OPEN:
							{
								text = R.string.popup_message_state_rear_door_open_text;
								break;
							}
						case STATE_PARKING_BRAKE_ON:
							{
								text = R.string.popup_message_state_parking_brake_on_text;
								break;
							}
						case ENGINE_COLD:
							{
								text = R.string.popup_message_engine_cold_text;
								break;
							}
						case ENGINE_HOT:
							{
								text = R.string.popup_message_engine_hot_text;
								break;
							}
						case ICE_WARNING_SIMPLE:
							{
								text = R.string.popup_message_ice_warning_simple_text;
								break;
							}
						case ICE_WARNING_FORECAST:
							{
								text = R.string.popup_message_ice_warning_forecast_text;
								break;
							}
					}
				String[] result;
				if( text == 0 )
					{
						result = new String[] { service.getString( R.string.popup_message_text ) };
					}
				else
					{
						switch( type )
							{
								case LEVELS_FUEL_CRITICAL:
								case LEVELS_FUEL_LOW:
									{
										result = new String[] { service.getString( text, TripComputer.getInstance().getFuelLevel() )};
										break;
									}
								case LEVELS_RANGE_CRITICAL:
								case LEVELS_RANGE_LOW:
									{
										result = new String[] { service.getString( text, TripComputer.getInstance().getRange() )};
										break;
									}
								case ENGINE_COLD:
								case ENGINE_HOT:
									{
										result = new String[] { service.getString( text, TripComputer.getInstance().getEngineCoolantTemp() ) };
										break;
									}
								case ICE_WARNING_SIMPLE:
									{
										result = new String[] { service.getString( text, ClimateState.getInstance().getOutsideTemp() ) };
										break;
									}

								case ICE_WARNING_FORECAST:
									{
										result = new String[] { service.getString( text, ClimateState.getInstance().getOutsideTemp(), ClimateState.getInstance().getOutsideTemp() ) };
										break;
									}
								default:
									{
										result = new String[] { service.getString( text ) };
										break;
									}
							}
					}
				return result[0];
			}


		/**
		 * Same warm-up and critical-before-low order as checkFuelLevel, but without the zero
		 * guard, so a range of zero or below is checked too. Example with defaults 20 and 50: 45
		 * shows low, a later 15 shows critical, and neither flag clears before reset.
		 */
		private void checkRangeLevel( final int range )
			{
				if( rangeSamples++ > 9 )
					{
						if( !criticalRangeWarned )
							{
								if( preferences.getBoolean( "show_critical_range_message", true ) )
									{
										if( criticalRangeThreshold == null )
											{
												criticalRangeThreshold = Integer.valueOf( preferences.getString( "critical_range_threshold", "20" ) );
											}
										if( range <= criticalRangeThreshold )
											{
												showPopupMessage(CarIndicator.LEVELS_RANGE_CRITICAL);
												criticalRangeWarned = true;
											}
									}
							}
						if( !criticalRangeWarned )
							{
								if( !lowRangeWarned )
									{
										if( preferences.getBoolean( "show_low_range_message", true ) )
											{
												if( lowRangeThreshold == null )
													{
														lowRangeThreshold = Integer.valueOf( preferences.getString( "low_range_threshold", "50" ) );
													}
												if( range <= lowRangeThreshold )
													{
														showPopupMessage(CarIndicator.LEVELS_RANGE_LOW);
														lowRangeWarned = true;
													}
											}
									}
							}
					}
			}

		/**
		 * Closes the stock service window by queuing a CarButton with id 10 through QueueManager.
		 * With firstCheck it only schedules a check 700 ms later when a service window is
		 * reported. The scheduled run queues the button while the service window is still reported
		 * and schedules itself again, repeating every 700 ms until the state changes. A null state
		 * also schedules a check. removeCallbacks first leaves at most one check pending.
		 */
		private void closeStockMessage( final boolean firstCheck )
			{
				LOG.start("closeStockMessage", "firstTime: ", firstCheck);
				LOG.verbose("Current display state: ", displayState);
				if( displayState != null )
					{
						if( firstCheck )
							{
								if( displayState.isServiceWindow() )
									{
										LOG.verbose("Scheduling stock service window check for the first time in ", 700L, "");
										handler.removeCallbacks( closeStockRunnable );
										handler.postDelayed( closeStockRunnable, 700L );
									}
							}
						else
							{
								if( displayState.isServiceWindow() )
									{
										LOG.verbose( "Stock message should be closed - emulating OK button press" );
										try
											{
												QueueManager.getInstance().addButtonMessage( new CarButton( 10 ) );
											}
										catch( InterruptedException e )
											{
												LOG.error( "Could not trigger OK button press emulation", e );
											}
										LOG.verbose("Scheduling stock service window check again in ", 700L, "");
										handler.removeCallbacks( closeStockRunnable );
										handler.postDelayed( closeStockRunnable, 700L );
									}
							}
					}
				else
					{
						LOG.verbose("Scheduling stock service window check in ", 700L, "");
						handler.removeCallbacks( closeStockRunnable );
						handler.postDelayed( closeStockRunnable, 700L );
					}
				LOG.end();
			}

		/**
		 * Applies a changed threshold at once; the action is the preference key, and each default
		 * matches the one used by the lazy loads. Integer.valueOf throws NumberFormatException on
		 * text that is not a number. A raised warning is not checked again until its next reading
		 * arrives.
		 */
		public void onEventRunningThread( final PreferenceEvent event )
			{
				LOG.start("onEventRunningThread", "event: ", event);
				String type = event.getAction();
				if( "engine_cold_threshold".equals(type) )
					{
						engineColdThreshold = Integer.valueOf( event.getStringPreference("40") );
						LOG.debug("engineColdThreshold has changed to: ", engineColdThreshold);
					}
				else if( "engine_hot_threshold".equals(type) )
					{
						engineHotThreshold = Integer.valueOf( event.getStringPreference("100") );
						LOG.debug("engineHotThreshold has changed to: ", engineHotThreshold);
					}
				else if( "critical_fuel_threshold".equals(type) )
					{
						criticalFuelThreshold = Integer.valueOf( event.getStringPreference("2") );
						LOG.debug("criticalFuelThreshold has changed to: ", criticalFuelThreshold);
					}
				else if( "low_fuel_threshold".equals(type) )
					{
						lowFuelThreshold = Integer.valueOf( event.getStringPreference("10") );
						LOG.debug("lowFuelThreshold has changed to: ", lowFuelThreshold);
					}
				else if( "critical_range_threshold".equals(type) )
					{
						criticalRangeThreshold = Integer.valueOf( event.getStringPreference("20") );
						LOG.debug("criticalRangeThreshold has changed to: ", criticalRangeThreshold);
					}
				else if( "low_range_threshold".equals(type) )
					{
						lowRangeThreshold = Integer.valueOf( event.getStringPreference("50") );
						LOG.debug("lowRangeThreshold has changed to: ", lowRangeThreshold);
					}
				else if( "ice_warning_max_threshold".equals(type) )
					{
						iceWarningMaxThreshold = Integer.valueOf( event.getStringPreference("3") );
						LOG.debug("iceWarningMaxThreshold has changed to: ", iceWarningMaxThreshold);
					}
				else if( "ice_warning_min_threshold".equals(type) )
					{
						iceWarningMinThreshold = Integer.valueOf( event.getStringPreference("-5") );
						LOG.debug("iceWarningMinThreshold has changed to: ", iceWarningMinThreshold);
					}
				LOG.end();
			}

		/**
		 * Removes one warning wherever it waits. If it is current the popup advances; if it is
		 * queued, one occurrence leaves messageQueue. With nothing current, a matching
		 * backupMessage is replaced by the next backup, or by null if backupQueue is empty;
		 * otherwise one occurrence leaves backupQueue.
		 */
		private void closePopupMessage(final CarIndicator type )
			{
				LOG.start("closePopupMessage", "type: ", type);
				if( currentMessage != null )
					{
						LOG.debug("lastMessageType is not null");
						if( type == currentMessage )
							{
								LOG.debug("It is current message - closing it");
								processCloseEvent( false );
							}
						else
							{
								synchronized( queueLock )
									{
										LOG.debug("It is not current message - removing it from the queue");
										messageQueue.remove( type );
									}
							}
					}
				else if( backupMessage != null)
					{
						LOG.debug("backupMessageType is not null");
						synchronized( queueLock )
							{
								if( type == backupMessage )
									{
										LOG.debug("It is current message - removing it from backup");
										backupMessage = backupQueue.poll();
									}
								else
									{
										LOG.debug("It is not current message - removing it from the backup queue");
										backupQueue.remove( type );
									}
							}
					}
				else
					{
						LOG.info("No message to close");
					}
				LOG.end();
			}

		/**
		 * Mirrors the stock call dialog while it is current and ignores the event otherwise.
		 */
		public void onEventRunningThread( final CarConfigEvent event )
			{
				LOG.start("onEventRunningThread", "event: ", event);
				String type = event.getAction();
				int item = event.getIntValue();
				if( "com.fentevik.intent.canmessage.INCOMING_CALL_UPDATE".equals(type) )
					{
						if( currentMessage != CarIndicator.INCOMING_CALL )
							{
								return;
							}
						// -1 refreshes the call texts, 2 and 3 are the OK and cancel buttons
						switch( item )
							{
								case -1:
									{
										updateCallDialog();
										break;
									}
								case 2:
									{
										LOG.verbose(String.format("Button: %02X",item));
										// Focus follows the stock dialog: OK is focused only when
										// DialogManager reports item 2 as the selected button.
										if (DialogManager.getInstance().getDialogItem((byte) 2).getItemType() == MenuItemType.BUTTON_SELECTED)
											{
												okButton.requestFocusFromTouch();
												LOG.verbose("ButtonOK requestFocus");
											}
										break;
									}
								case 3:
									{
										LOG.verbose(String.format("Button: %02X",item));
										// Cancel is focused only when DialogManager reports item 3
										// as the selected button.
										if (DialogManager.getInstance().getDialogItem((byte) 3).getItemType() == MenuItemType.BUTTON_SELECTED)
											{
												cancelButton.requestFocusFromTouch();
												LOG.verbose("ButtonCancel requestFocus");
											}
										break;
									}
								}
					}
				LOG.end();
			}
	}
