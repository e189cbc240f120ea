/*
 * Runs a Settings popup on the car display, driven by steering-wheel and head-unit button events.
 * The left and right item lists it builds depend on whether the ehu_type preference is "none". A
 * lazily created singleton receives SensorEvents and turns wheel moves and button presses into
 * navigateUp, navigateDown and item clicks; a click on the Service item fires an event that starts
 * the settings activity. When the display enters a stock Settings state, it either shows this menu
 * or queues emulated wheel moves and presses through QueueManager to close the stock menu.
 * leftIndex, rightLevel, displayState, preferences, menuInited and ignoring are not declared here,
 * so they come from PopupMenu.
 */
package com.fentevik.carservice.menu;

import com.droidoncar.core.R;
import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.queue.QueueManager;
import com.fentevik.carservice.util.CarButton;
import com.fentevik.carservice.util.MenuItemType;
import com.fentevik.carservice.util.MenuMode;
import com.fentevik.carservice.util.SubmenuType;
import com.fentevik.carservice.util.logging.Logger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class SettingsMenu extends PopupMenu {
	private static final Logger log = new Logger(SettingsMenu.class);
	/**
	 * volatile makes sure a thread that sees a non-null instance in getInstance's unlocked check
	 * also sees a fully constructed object.
	 */
	private static volatile SettingsMenu instance = null;
	private static final Object lock = new Object();
	
	/**
	 * Both indices are compared against leftIndex in processMenuItemClick and are overwritten by
	 * showMenu for the current layout.
	 */
	private int audioMenuIndex = 0;
	private int serviceMenuIndex = 1;
	/**
	 * Counts CIM wheel-button releases since the last resetMenu; while it is zero, presses are
	 * ignored and the first release only increments it.
	 */
	private int wheelPressCount = 0;
	/**
	 * Holds head-unit buttons whose press was already acted on, so the matching release is
	 * consumed instead of acting a second time.
	 */
	private Set<Integer> pressedButtons = new HashSet<Integer>();
	
	private SettingsMenu() {}
	
	/*
	 * After a click on the "Service" item in the left menu, closes the stock Settings menu
	 * by emulating wheel button moves and presses.
	 */
	private void postMenuItemClick() {
		log.start("postMenuItemClick");
		MenuMode menuState = displayState;
		// Acts only while a stock Settings state is shown and the cursor is in the left list
		// (rightLevel 0).
		if ((menuState != MenuMode.SETTINGS_MENU && menuState != MenuMode.SETTINGS_MENU_SERVICE_WINDOW) || rightLevel != 0) {
			log.verbose("We are in right menu or stock Settings menu is not open - doing nothing");
		} else {
			log.verbose("We are in left menu");
			if (leftIndex == serviceMenuIndex) {
				log.verbose("We are in Service settings menu - closing stock menu if it is open");
				// An unset display_type counts as "gid_cid".
				if (preferences.getString("display_type", "gid_cid").equals("gid_cid")) {
				//turn emulation on only for GID and CID modes
					menuState = displayState;
					// displayState is read again right before emulating, so the queued moves
					// follow the latest state.
					if (menuState == MenuMode.SETTINGS_MENU || menuState == MenuMode.SETTINGS_MENU_SERVICE_WINDOW) {
						emulateWheelButtons(true);
						//terminate Settings menu if it is still open after this button click event
					}
				}
			}
		}
		log.end();
	}
	
	private void processMenuItemClick() {
		log.start("processMenuItemClick");
		if (rightLevel == 0) {
			log.verbose("We are in left menu");
			// The negative values -1, -2 and -3 mark no selection, Return and Main, and are
			// checked before the layout-dependent indices.
			if (leftIndex == -1) {
				log.warn("No item is selected - doing nothing");
			} else if (leftIndex == -2) {
				log.verbose("We are in Return - processing click on Return");
				prepareClickItem((byte) 2, (byte) 0);
			} else if (leftIndex == -3) {
				log.verbose("We are in Main - processing click on Main");
				prepareClickItem((byte) 2, (byte) -2);
			} else if (leftIndex == audioMenuIndex) {
				log.verbose("We are in Audio settings menu - doing nothing");
			} else if (leftIndex == serviceMenuIndex) {
				log.verbose("We are in Service settings menu - firing start Settings activity event");
				// useSimpleEvents is switched on only for this one fireSimpleEvent call and
				// switched off again afterwards.
				useSimpleEvents = true;
				fireSimpleEvent("com.fentevik.intent.service.START_SETTINGS_ACTIVITY", false);
				useSimpleEvents = false;
			}
		}
		log.end();
	}

	public static SettingsMenu getInstance() {
		// Double-checked locking: the second null check inside the lock stops two threads that
		// both passed the first check from each creating an instance.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance =  new SettingsMenu();
				}
			}
		}
		return instance;
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	@Override
	protected SubmenuType getPopupSubmenuType(byte submenuType) {
		log.start("getPopupSubmenuType");
		log.end("return type: NO_SUBMENU");
		// Every item reports no submenu, whatever submenuType is passed.
		return SubmenuType.NO_SUBMENU;
	}

	@Override
	protected EnumSet<MenuMode> getAllowedStates() {
		return EnumSet.of(MenuMode.SETTINGS_MENU, MenuMode.SETTINGS_MENU_SERVICE_WINDOW);
	}

	@Override
	protected Set<Byte> getMenuIds() {
		// A new empty set is returned on each call.
		return new HashSet<Byte>();
	}
	
	@Override
	protected void resetMenu() {
		// The wheel counter and press set are cleared before the superclass reset, so a reopened
		// menu again ignores the first wheel press.
		wheelPressCount = 0;
		pressedButtons.clear();
		super.resetMenu();
	}

	public void onEventRunningThread(SensorEvent sensorEvent) {
		log.start("onEventRunningThread", "event: ", sensorEvent);
		if ("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED".equals(sensorEvent.getAction())) {
			log.verbose("CIM wheel button press event received");
			// CIM wheel events are used only after the menu is initialised and when ehu_type is
			// "none", which is also the default when unset.
			if (menuInited && "none".equals(preferences.getString("ehu_type", "none"))) {
				CarButton carButton = (CarButton) sensorEvent.getObjectValue();
				log.verbose("button: ", carButton);
				final int button = carButton.getButtonIndex();
				if (button == 21) { // left wheel moved
					// For button 21 the press length carries the direction: 1 moves down, -1 moves
					// up, and any other value is only logged.
					final byte direction = carButton.getPressLength();
					if (direction == 1) navigateDown();
					else if (direction == -1) navigateUp();
					else log.warn("Unexpected left wheel moving direction");
				} else if (button == 22) { // left wheel pressed
					// Example after a reset: the press is ignored (count 0), the release raises
					// the count to 1, the next press clicks, and its release runs
					// postMenuItemClick.
					if (wheelPressCount > 0) processMenuItemClick();
				}
			} else {
				log.verbose("Ignoring CIM wheel button press event because Settings menu is not open or stock EHU is present.");
			}
		} else if ("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_RELEASED".equals(sensorEvent.getAction())) {
			log.verbose("CIM wheel button release event received");
			if (menuInited && "none".equals(preferences.getString("ehu_type", "none"))) {
				CarButton carButton = (CarButton) sensorEvent.getObjectValue();
				log.verbose("button: ", carButton);
				if (carButton.getButtonIndex() == 22) {
					if (wheelPressCount > 0) postMenuItemClick();
					else wheelPressCount++;
				}
			} else {
				log.verbose("Ignoring CIM wheel button release event because Settings menu is not open or stock EHU is present.");
			}
		} else if ("com.fentevik.intent.canmessage.CAR_BUTTON_PRESSED".equals(sensorEvent.getAction())) {
			log.verbose("Button press event received");
			if (menuInited) {
				// Press events carry the button as an int value, while release events carry a
				// CarButton object.
				int button = sensorEvent.getIntValue();
				if (button == 11) { // RIGHT
					// The button is recorded before acting, so its release is only removed from
					// the set.
					pressedButtons.add(button);
					navigateUp();
				} else if (button == 12) { // LEFT
					pressedButtons.add(button);
					navigateDown();
				} else if (button == 10 || button == 16) { // OK / OPERA_WHEEL_PRESS
					pressedButtons.add(button);
					processMenuItemClick();
				}
			} else {
				log.verbose("Ignoring button press event because Settings menu is not open.");
			}
		} else if ("com.fentevik.intent.canmessage.CAR_BUTTON_RELEASED".equals(sensorEvent.getAction())) {
			log.verbose("Button release event received");
			CarButton carButton = (CarButton) sensorEvent.getObjectValue();
			log.verbose("button: ", carButton);
			int button = carButton.getButtonIndex();
			if (menuInited) {
				if (button == 11) {
					// A release with no recorded press still navigates, so one action happens even
					// when the press event was not handled here.
					if (!pressedButtons.contains(button)) {
						log.debug("pressedButtons does not contain button RIGHT, calling navigateUp");
						navigateUp();
					} else {
						pressedButtons.remove(button);
					}
				} else if (button == 12) {
					if (!pressedButtons.contains(button)) {
						log.debug("pressedButtons does not contain button LEFT, calling navigateDown");
						navigateDown();
					} else {
						pressedButtons.remove(button);
					}
				} else if (button == 15) { // Opera/left wheel moved
					final byte direction = carButton.getPressLength();
					if (direction == 1) navigateDown();
					else if (direction == -1) navigateUp();
					else log.warn("Unexpected Opera/left wheel moving direction");
				} else if (button == 10 || button == 16) {
					if (!pressedButtons.contains(button)) {
						log.debug("pressedButtons does not contain button OK/OPERA_WHEEL_PRESS, calling processMenuItemClick");
						processMenuItemClick();
					} else {
						pressedButtons.remove(button);
					}
					// Runs on every OK or wheel-press release, whether the click itself was
					// handled on press or here.
					postMenuItemClick();
				}
			} else {
				log.verbose("Ignoring button release event because Settings menu is not open.");
			}
		}
		log.end();
	}

	@Override
	public void showMenu() {
		log.start("showMenu");
		// initMenu runs before any items are added.
		initMenu();
		setTitle(service.getString(R.string.settings));
		setIcon("\ue337");
		// With ehu_type "none", only Service is shown on the left, so serviceMenuIndex becomes 0.
		// audioMenuIndex becomes -100, which matches neither an item position nor the -1/-2/-3
		// markers.
		if ("none".equals(preferences.getString("ehu_type", "none"))) {
			addLeftItem((byte) 1, (byte) -128, (byte) 0, service.getString(R.string.service));
			initRightItems((byte) 1, (byte) 96, (byte) 0);
			addRightItem((byte) 1, (byte) -128, (byte) 0, service.getString(R.string.pref_header_service));
			addRightItem((byte) 2, (byte) -128, (byte) 0, service.getString(R.string.pref_header_bc));
			addRightItem((byte) 3, (byte) -128, (byte) 0, service.getString(R.string.pref_header_interface));
			addRightItem((byte) 4, (byte) -128, (byte) 0, service.getString(R.string.pref_header_integration));
			addRightItem((byte) 5, (byte) -128, (byte) 0, service.getString(R.string.pref_header_popup_messages));
			endRightItems();
			audioMenuIndex = -100;
			serviceMenuIndex = 0;
		} else {
			// With an EHU present, Audio is left item 0 and Service is left item 1. The first
			// argument of initRightItems (1 or 2) matches the left item whose right list follows.
			addLeftItem((byte) 1, (byte) -128, (byte) 0, service.getString(R.string.audio));
			addLeftItem((byte) 2, (byte) -128, (byte) 0, service.getString(R.string.service));
			initRightItems((byte) 1, (byte) 96, (byte) 0);
			addRightItem((byte) 1, (byte) -128, (byte) 0, service.getString(R.string.stock_msg_fader));
			addRightItem((byte) 2, (byte) -128, (byte) 0, service.getString(R.string.stock_msg_balance));
			addRightItem((byte) 3, (byte) -128, (byte) 0, service.getString(R.string.stock_msg_sound));
			addRightItem((byte) 4, (byte) -128, (byte) 0, service.getString(R.string.stock_msg_ta_volume));
			addRightItem((byte) 5, (byte) -128, (byte) 0, service.getString(R.string.stock_msg_sdvc));
			addRightItem((byte) 6, (byte) -128, (byte) 0, service.getString(R.string.stock_msg_external_in_volume));
			addRightItem((byte) 7, (byte) -128, (byte) 0, service.getString(R.string.stock_msg_on_volume));
			addRightItem((byte) 8, (byte) -128, (byte) 0, service.getString(R.string.stock_msg_pty));
			endRightItems();
			initRightItems((byte) 2, (byte) 22, (byte) 0);
			addRightItem((byte) 1, (byte) -128, (byte) 0, service.getString(R.string.pref_header_service));
			addRightItem((byte) 2, (byte) -128, (byte) 0, service.getString(R.string.pref_header_bc));
			addRightItem((byte) 3, (byte) -128, (byte) 0, service.getString(R.string.pref_header_interface));
			addRightItem((byte) 4, (byte) -128, (byte) 0, service.getString(R.string.pref_header_integration));
			addRightItem((byte) 5, (byte) -128, (byte) 0, service.getString(R.string.pref_header_popup_messages));
			endRightItems();
			audioMenuIndex = 0;
			serviceMenuIndex = 1;
		}
		// The first left item is selected before the superclass displays the menu.
		selectFirstLeftItem();
		super.showMenu();
		log.end();
	}

	@Override
	protected MenuItemType getPopupMenuItemType(byte itemType) {
		log.start("getPopupMenuItemType");
		log.end("return type: SIMPLE");
		return MenuItemType.SIMPLE;
	}

	@Override
	protected void onDisplayStateChanged(MenuMode oldDisplayState, MenuMode newDisplayState) {
		log.start("displayStateChanged", "oldDisplayState: ", oldDisplayState, ", newDisplayState: ", newDisplayState);
		// Acts only on entry into a Settings state from outside; a switch between the two Settings
		// states does not show the menu again.
		if ((oldDisplayState != MenuMode.SETTINGS_MENU && oldDisplayState != MenuMode.SETTINGS_MENU_SERVICE_WINDOW)
				&& (newDisplayState == MenuMode.SETTINGS_MENU || newDisplayState == MenuMode.SETTINGS_MENU_SERVICE_WINDOW)) {
			//display state just changed to SETTINGS_MENU
			log.debug("Display state has just changed to SETTINGS_MENU - checking if we should ignore it");
			// ignoring is consumed by one entry, since it is reset to false below, so the next
			// entry shows the menu.
			if (ignoring) {
				log.debug("ignoreMenu is true - checking if stock EHU is present");
				if ("none".equals(preferences.getString("ehu_type", "none")) && preferences.getString("display_type", "gid_cid").equals("gid_cid")) {
					log.debug("Stock EHU is not present - closing stock Settings menu");
					showToast("closing stock Settings menu");
					// Without enter, only the first move and press are queued.
					emulateWheelButtons(false);
				} else {
					log.debug("Stock EHU is present - showing Settings menu");
					showMenu();
				}
				ignoring = false;
			} else {
				log.debug("ignoreMenu is false - showing Settings menu");
				showMenu();
			}
		}
		log.end();
	}
	
	private void emulateWheelButtons(boolean enter) {
		QueueManager queueManager = QueueManager.getInstance();
		try {
			// With no EHU, CIM wheel codes are queued: move 21 with direction -1, then press 22;
			// enter adds a move with direction 1 and a second press.
			if ("none".equals(preferences.getString("ehu_type", "none"))) {
				queueManager.addButtonMessage(new CarButton(21, (byte)-1, 1));
				queueManager.addButtonMessage(new CarButton(22));
				if (enter) {
					queueManager.addButtonMessage(new CarButton(21, (byte)1, 1));
					queueManager.addButtonMessage(new CarButton(22));
				}
			} else {
				// With an EHU, head-unit codes are queued instead: 11 (RIGHT) and 10 (OK), plus 12
				// (LEFT) and 10 when enter is set.
				queueManager.addButtonMessage(new CarButton(11));
				queueManager.addButtonMessage(new CarButton(10));
				if (enter) {
					queueManager.addButtonMessage(new CarButton(12));
					queueManager.addButtonMessage(new CarButton(10));
				}
			}
		} catch (InterruptedException e) {
			log.error("Could not trigger wheel button moving or press emulation", e);
		}
	}

	@Override
	protected String getMenuName() {
		return "Settings";
	}
}
