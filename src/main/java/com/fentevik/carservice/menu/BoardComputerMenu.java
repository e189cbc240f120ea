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

/**
 * Popup menu showing "Board Computer" title and five submenus:
 * Trip and Instant BC, and three User BC presets
 */
public class BoardComputerMenu extends PopupMenu
{
	// The Logger instance
	private static final Logger log = new Logger(BoardComputerMenu.class);

	// The singleton instance
	private static volatile BoardComputerMenu instance = null;
	
	// The singleton initialization synchronization object 
	private static final Object instanceLock = new Object();

	// Number of left wheel button presses
	private int wheelPressCount = 0;
	
	// Previous selection needs to be saved
	private boolean previousSelectionPending = true;
	
	// Left level previous selection
	private int leftPreviousItem = 0;
	
	// Right level previous selection	
	private int rightPreviousItem = 0;

	// Buttons whose press event has already been handled, so that their
	// release event does not handle the same navigation or click again
	private Set<Integer> pressedButtons = new HashSet<>();

	/**
	 * Private constructor of the singleton
	 */
	private BoardComputerMenu()
	{
	}

	/**
	 * Gets the menu code byte depending on the chosen left menu item
	 * @return	the menu code byte
	 */
	private byte getMenuCode()
	{
		// These codes must match getMenuIds (48, 64, 80) for User BC 1 to 3 at left indexes 2 to
		// 4. Any other index gives 0, including Trip, Instant and the negative Return, Main and
		// none values. It reads leftIndex, not openLeftIndex, so the left selection decides the
		// code sent from the right menu.
		switch (leftIndex)
		{
			case 2:
				// User BC 1
				return 48;
			case 3:
				// User BC 2
				return 64;
			case 4:
				// User BC 3
				return 80;
			default:
				// Any other item
				return 0;
		}
	}

	/**
	 * Defines, if DroidOnCar menu item click event justifies closing the stock BC right menu.
	 */
	private void handleMenuItemClick()
	{
		// In the left menu on Trip or Instant, the stock menu moves one item up and a wheel press
		// is emulated, which closes the stock right menu. Nothing happens in the right menu or
		// outside the BC display states.
		log.start("postMenuItemClick");
		
		// If stock BC menu is open and we are not in the right menu
		if ((displayState == MenuMode.BC_MENU || displayState == MenuMode.BC_MENU_SERVICE_WINDOW)
			&& rightLevel == 0
		)
		{
			log.verbose("We are in left menu");
			
			// If we are in Trip or Instant BC menu
			if (leftIndex == 0 || leftIndex == 1)
			{
				log.verbose("We are in Trip or Instant BC menu - closing stock right menu if it is open");
				
				// Close right menu, if it is open, having moved one item up
				if (displayState == MenuMode.BC_MENU || displayState == MenuMode.BC_MENU_SERVICE_WINDOW)
					emulateWheel((byte)-1, 1, true);
			}
		}
		else
		{
			log.verbose("We are in right menu or stock BC menu is not open - doing nothing");
		}
		
		log.end();
	}

	/**
	 * Moves the stock Board computer menu to follow the navigation down.
	 */
	private void handleNavigateDown()
	{
		log.start("postNavigateDown");
		// If stock BC menu is open
		if (displayState == MenuMode.BC_MENU || displayState == MenuMode.BC_MENU_SERVICE_WINDOW)
		{
			// Emulated wheel steps keep the stock menu on the row that matches the popup
			// selection. Moving the popup down moves the stock menu up (-1), and the other way
			// round. The step count depends on the "stock_bc_present" (default true) and
			// "stock_tpms_present" (default false) preferences and on the item recorded before the
			// run began.
			log.verbose("Stock BC menu is open");
			
			// If we are in the left menu
			if (rightLevel == 0)
			{
				log.verbose("We are in left menu - checking preferences");
				
				// And stock BC menu is not present
				if (!preferences.getBoolean("stock_bc_present", true))
				{
					log.verbose("Stock BC is not present");
					
					// Without the stock BC menu, each step is a single move whatever the previous
					// item was. Main leaves the stock menu where it is, and so does Trip, entered
					// from Return, as going up from Trip to Return moves nothing back.
					if (leftIndex == -1)
					{
						log.warn("No item is selected - doing nothing");
					}
					else if (leftIndex == 0)
					{
						log.verbose("We are in Trip - doing nothing");
					}
					else if (leftIndex >= 1 && leftIndex <= 4)
					{
						log.verbose("We are in Instant, User BC 1, User BC 2 or User BC 3 - moving stock menu 1 item up");
						moveStockMenu((byte)-1);
					}
					else if (leftIndex == -3)
					{
						log.verbose("We are in Main - doing nothing");
					}
				}
				
				// And stock BC menu is present, but stock TPMS menu is not present
				else if (!preferences.getBoolean("stock_tpms_present", false))
				{
					log.verbose("Stock BC is present, but stock TPMS is not present");
					
					if (leftIndex == -1)
					{
						log.warn("No item is selected - doing nothing");
					}
					else if (leftIndex == 0)
					{
						log.verbose("We are in Trip - doing nothing");
					}
					else if (leftIndex == 1)
					{
						log.verbose("We are in Instant - moving stock menu 1 item up");
						moveStockMenu((byte)-1);
					}
					else if (leftIndex == 2)
					{
						log.verbose("We are in User BC 1 - checking previous selection");
						
						if (leftPreviousItem == -2 || leftPreviousItem == 0)
						{
							log.verbose("We were in Return or Trip - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}
						else
						{
							log.verbose("We were not in Return or Trip - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
					}
					else if (leftIndex == 3)
					{
						log.verbose("We are in User BC 2 - checking previous selection");
						
						if (leftPreviousItem == -2 || leftPreviousItem == 0)
						{
							log.verbose("We were in Return or Trip - moving stock menu 3 items up");
							moveStockMenuItems((byte)-1, 3);
						}						
						else if (leftPreviousItem == 1)
						{
							log.verbose("We were in Instant - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}
						else
						{
							log.verbose("We were not in Return, Trip or Instant - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
					}
					else if (leftIndex == 4)
					{
						log.verbose("We are in User BC 3 - checking previous selection");
						
						if (leftPreviousItem >= -2 && leftPreviousItem <= 1)
						{
							log.verbose("We were in Return, Trip or Instant - moving stock menu 3 items up");
							moveStockMenuItems((byte)-1, 3);
						}
						else if (leftPreviousItem == 2)
						{
							log.verbose("We were in User BC 1 - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}						
						else
						{
							log.verbose("We were not in Return, Trip, Instant or User BC 1 - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
					}
					else if (leftIndex == -3)
					{
						log.verbose("We are in Main - checking previous selection");
						
						// Landing on Main from User BC 2 moves the stock menu 1 down, and from any
						// other previous item outside -2 to 2 it moves 2 down. Items from -2 to 2
						// need no movement.
						if (leftPreviousItem >= -2 && leftPreviousItem <= 2)
						{
							log.verbose("We were in Return, Trip, Instant or User BC 1 - doing nothing");
						}
						else if (leftPreviousItem == 3)
						{
							log.verbose("We were in User BC 2 - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
						else
						{
							log.verbose("We were not in Return, Trip, Instant, User BC 1 or User BC 2 - moving stock menu 2 items down");
							moveStockMenuItems((byte)+1, 2);
						}							
					}
				}
				
				// And stock BC menu and stock TPMS menu are present
				else
				{
					// With both stock menus present, going down from Trip (previous 0) to User BC
					// 3 (index 4) moves the stock menu 4 items up. Arriving there from User BC 1
					// (previous 2) moves it 2 items up.
					log.verbose("Stock BC is present and stock TPMS is present");
					
					if (leftIndex == -1)
					{
						log.warn("No item is selected - doing nothing");
					}
					else if (leftIndex == 0)
					{
						log.verbose("We are in Trip - doing nothing");
					}
					else if (leftIndex == 1)
					{
						log.verbose("We are in Instant - moving stock menu 1 item up");
						moveStockMenu((byte)-1);
					}
					else if (leftIndex == 2)
					{
						log.verbose("We are in User BC 1 - checking previous selection");
						
						if (leftPreviousItem == -2 || leftPreviousItem == 0)
						{
							log.verbose("We were in Return or Trip - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}
						else
						{
							log.verbose("We were not in Return or Trip - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
					}
					else if (leftIndex == 3)
					{
						log.verbose("We are in User BC 2 - checking previous selection");
						
						if (leftPreviousItem == -2 || leftPreviousItem == 0)
						{
							log.verbose("We were in Return or Trip - moving stock menu 3 items up");
							moveStockMenuItems((byte)-1, 3);
						}						
						else if (leftPreviousItem == 1)
						{
							log.verbose("We were in Instant - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}
						else
						{
							log.verbose("We were not in Return, Trip or Instant - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}						
					}
					else if (leftIndex == 4)
					{
						log.verbose("We are in User BC 3 - checking previous selection");
						
						if (leftPreviousItem == -2 || leftPreviousItem == 0)
						{
							log.verbose("We were in Return or Trip - moving stock menu 4 items up");
							moveStockMenuItems((byte)-1, 4);
						}						
						else if (leftPreviousItem == 1)
						{
							log.verbose("We were in Instant - moving stock menu 3 items up");
							moveStockMenuItems((byte)-1, 3);
						}
						else if (leftPreviousItem == 2)
						{
							log.verbose("We were in User BC 1 - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}						
						else
						{
							log.verbose("We were not in Return, Trip, Instant or User BC 1 - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
					}
					else if (leftIndex == -3)
					{
						log.verbose("We are in Main - checking previous selection");
						
						if (leftPreviousItem >= -2 && leftPreviousItem <= 1)
						{
							log.verbose("We were in Return, Trip, Instant - doing nothing");
						}
						else if (leftPreviousItem == 2)
						{
							log.verbose("We were in User BC 1 - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
						else if (leftPreviousItem == 3)
						{
							log.verbose("We were in User BC 2 - moving stock menu 2 items down");
							moveStockMenuItems((byte)+1, 2);
						}
						else
						{
							log.verbose("We were not in Return, Trip, Instant, User BC 1 or User BC 2 - moving stock menu 3 items down");
							moveStockMenuItems((byte)+1, 3);
						}							
					}
				}
			}
			
			// If we are in the right menu
			else
			{
				// In the right menu the stock menu is mirrored only when the stock BC menu is
				// absent. Otherwise nothing is emulated.
				log.verbose("We are in right menu - checking preferences");
				
				// And stock BC menu is not present
				if (!preferences.getBoolean("stock_bc_present", true))
				{
					log.verbose("Stock BC is not present");
					
					if (rightIndex == -1)
					{
						log.warn("No item is selected - doing nothing");
					}
					else if (rightIndex == 0)
					{
						log.verbose("We are in Reset All - doing nothing");
					}
					else if (rightIndex == 1)
					{
						log.verbose("We are in Mileage - moving stock menu 1 item up");
						moveStockMenu((byte)-1);
					}
					else if (rightIndex == 2)
					{
						log.verbose("We are in Consumption - checking previous selection");
						
						if (rightPreviousItem == -2 || rightPreviousItem == 0)
						{
							log.verbose("We were in Return or Reset All - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}
						else
						{
							log.verbose("We were not in Return or Reset All - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
					}
					else if (rightIndex == 3)
					{
						log.verbose("We are in Avg Consumption - checking previous selection");
						
						if (rightPreviousItem == -2 || rightPreviousItem == 0)
						{
							log.verbose("We were in Return or Reset All - moving stock menu 3 items up");
							moveStockMenuItems((byte)-1, 3);
						}						
						else if (rightPreviousItem == 1)
						{
							log.verbose("We were in Mileage - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}
						else
						{
							log.verbose("We were not in Return, Reset All or Mileage - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
					}
					else if (rightIndex == 4)
					{
						log.verbose("We are in Avg Speed - checking previous selection");
						
						if (rightPreviousItem >= -2 && rightPreviousItem <= 1)
						{
							log.verbose("We were in Return, Reset All or Mileage - moving stock menu 3 items up");
							moveStockMenuItems((byte)-1, 3);
						}
						else if (rightPreviousItem == 2)
						{
							log.verbose("We were in Consumption - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}						
						else
						{
							log.verbose("We were not in Return, Reset All, Mileage or Consumption - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
					}
					else if (rightIndex == -3)
					{
						log.verbose("We are in Main - checking previous selection");
						
						if (rightPreviousItem >= -2 && rightPreviousItem <= 2)
						{
							log.verbose("We were in Return, Reset All, Mileage or Consumption - doing nothing");
						}
						else if (rightPreviousItem == 3)
						{
							log.verbose("We were in Avg Consumption - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
						else
						{
							log.verbose("We were not in Return, Reset All, Mileage or Consumption - moving stock menu 2 items down");
							moveStockMenuItems((byte)+1, 2);
						}							
					}
				}
				
				// And stock BC menu is present
				else
				{
					log.verbose("Stock BC is present - doing nothing");
				}
			}
		}
		else
		{
			log.verbose("Stock BC menu is not open - doing nothing");
		}
		
		// This re-arms recording so the next navigation saves a fresh previous item, even when
		// nothing was moved here.
		previousSelectionPending = true;
		log.end();
	}

	/**
	 * Moves the stock Board computer menu to follow the navigation up.
	 */
	private void handleNavigateUp()
	{
		log.start("postNavigateUp");
		// If stock BC menu is open
		if (displayState == MenuMode.BC_MENU || displayState == MenuMode.BC_MENU_SERVICE_WINDOW)
		{
			log.verbose("Stock BC menu is open");
			
			// If we are in the left menu
			if (rightLevel == 0)
			{
				log.verbose("We are in left menu - checking preferences");
				
				// And stock BC menu is not present
				if (!preferences.getBoolean("stock_bc_present", true))
				{
					log.verbose("Stock BC is not present");
					
					if (leftIndex == -1)
					{
						log.warn("No item is selected - doing nothing");
					}
					else if (leftIndex == -2)
					{
						log.verbose("We are in Return - doing nothing");
					}
					else if (leftIndex >= 0 && leftIndex <= 3)
					{
						log.verbose("We are in Trip, Instant, User BC 1 or User BC 2 - moving stock menu 1 item down");
						moveStockMenu((byte)+1);
					}
					else
					{
						log.verbose("We are in User BC 3 - doing nothing");
					}
				}
					
				// And stock BC menu is present, but stock TPMS menu is not present
				else if (!preferences.getBoolean("stock_tpms_present", false))
				{
					log.verbose("Stock BC is present, but stock TPMS is not present");
					
					if (leftIndex == -1)
					{
						log.warn("No item is selected - doing nothing");
					}
					else if (leftIndex == -2)
					{
						log.verbose("We are in Return - doing nothing");
					}
					else if (leftIndex == 0 || leftIndex == 1)
					{
						log.verbose("We are in Trip or Instant - moving stock menu 1 item down");
						moveStockMenu((byte)+1);
					}
					else if (leftIndex == 2)
					{
						// When coming from Main, User BC 1 needs no move, User BC 2 moves 1 up and
						// User BC 3 moves 2 up, instead of the usual single step down.
						log.verbose("We are in User BC 1 - checking previous selection");
						
						if (leftPreviousItem == -3)
						{
							log.verbose("We were in Main - doing nothing");
						}
						else
						{
							log.verbose("We were not in Main - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
					}
					else if (leftIndex == 3)
					{
						log.verbose("We are in User BC 2 - checking previous selection");
						
						if (leftPreviousItem == -3)
						{
							log.verbose("We were in Main - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
						else
						{
							log.verbose("We were not in Main - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
					}
					else if (leftIndex == 4)
					{
						log.verbose("We are in User BC 3 - checking previous selection");
						
						if (leftPreviousItem == -3)
						{
							log.verbose("We were in Main - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}
						else
						{
							log.verbose("We were not in Main - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
					}
				}
				
				// And stock BC menu and stock TPMS menu are present
				else
				{
					log.verbose("Stock BC is present and stock TPMS is present");
					
					if (leftIndex == -1)
					{
						log.warn("No item is selected - doing nothing");
					}
					else if (leftIndex == -2)
					{
						log.verbose("We are in Return - doing nothing");
					}
					else if (leftIndex == 0)
					{
						log.verbose("We are in Trip - moving stock menu 1 item down");
						moveStockMenu((byte)+1);
					}
					else if (leftIndex == 1)
					{
						log.verbose("We are in Instant - checking previous selection");
						
						if (leftPreviousItem == -3)
						{
							log.verbose("We were in Main - doing nothing");
						}
						else
						{
							log.verbose("We were not in Main - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
					}
					else if (leftIndex == 2)
					{
						log.verbose("We are in User BC 1 - checking previous selection");
						
						// With both stock menus present, the offset from Main grows by one per
						// row: Instant 0, User BC 1 moves 1 up, User BC 2 moves 2 up, User BC 3
						// moves 3 up.
						if (leftPreviousItem == -3)
						{
							log.verbose("We were in Main - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
						else
						{
							log.verbose("We were not in Main - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
					}
					else if (leftIndex == 3)
					{
						log.verbose("We are in User BC 2 - checking previous selection");
						
						if (leftPreviousItem == -3)
						{
							log.verbose("We were in Main - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}
						else
						{
							log.verbose("We were not in Main - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
					}
					else if (leftIndex == 4)
					{
						log.verbose("We are in User BC 3 - checking previous selection");
						
						if (leftPreviousItem == -3)
						{
							log.verbose("We were in Main - moving stock menu 3 items up");
							moveStockMenuItems((byte)-1, 3);
						}
						else
						{
							log.verbose("We were not in Main - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
					}
				}
			}	
			
			// If we are in the right menu
			else
			{
				log.verbose("We are in right menu - checking preferences");
				
				// And stock BC menu is not present
				if (!preferences.getBoolean("stock_bc_present", true))
				{
					log.verbose("Stock BC is not present");

					if (rightIndex == -1)
					{
						log.warn("No item is selected - doing nothing");
					}
					else if (rightIndex == -2)
					{
						log.verbose("We are in Return - doing nothing");
					}
					else if (rightIndex == 0 || rightIndex == 1)
					{
						log.verbose("We are in Reset All or Mileage - moving stock menu 1 item down");
						moveStockMenu((byte)+1);
					}
					else if (rightIndex == 2)
					{
						log.verbose("We are in Consumption - checking previous selection");
						
						if (rightPreviousItem == -3)
						{
							log.verbose("We were in Main - doing nothing");
						}
						else
						{
							log.verbose("We were not in Main - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
					}
					else if (rightIndex == 3)
					{
						log.verbose("We are in Avg Consumption - checking previous selection");
						
						if (rightPreviousItem == -3)
						{
							log.verbose("We were in Main - moving stock menu 1 item up");
							moveStockMenu((byte)-1);
						}
						else
						{
							log.verbose("We were not in Main - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
					}
					else if (rightIndex == 4)
					{
						log.verbose("We are in Avg Speed - checking previous selection");
						
						if (rightPreviousItem == -3)
						{
							log.verbose("We were in Main - moving stock menu 2 items up");
							moveStockMenuItems((byte)-1, 2);
						}
						else
						{
							log.verbose("We were not in Main - moving stock menu 1 item down");
							moveStockMenu((byte)+1);
						}
					}
				}
				
				// And stock BC menu is present
				else
				{
					log.verbose("Stock BC is present - doing nothing");
				}
			}
		}
		else
		{
			log.verbose("Stock BC menu is not open - doing nothing");
		}
		
		previousSelectionPending = true;
		log.end();
	}

	/**
	 * Processes the click on the selected menu item.
	 */
	private void processMenuClick()
	{
		log.start("processMenuItemClick");
		// If we are in the left menu
		if (rightLevel == 0)
		{
			log.verbose("We are in left menu");
			
			// Left indexes are -1 for nothing selected, -2 for Return, -3 for Main, and 0 to 4 for
			// the five items added in showMenu.
			if (leftIndex == -1)
			{
				log.warn("No item is selected - doing nothing");
			}
			else if (leftIndex == -2)
			{
				log.verbose("We are in Return - processing click on Return");
				prepareClickItem((byte)2, (byte)0);
			}
			else if (leftIndex == -3)
			{
				log.verbose("We are in Main - processing click on Main");
				prepareClickItem((byte)2, (byte)-2);
			}
			else
				switch (leftIndex)
				{
					case 0:
					case 1:
						// Trip BC or Instant BC menu - doing nothing
						log.verbose("We are in Trip or Instant BC menu - doing nothing");
						break;
					case 2:
						// User BC 1 menu
						log.verbose("We are in the User BC 1 menu - processing menu open");
						// The left item id is the left index plus one, as in showMenu. For
						// example, index 2 opens item 3, which is User BC 1.
						prepareClickItem((byte)2, (byte)3);
						enterRightMenu((byte)3, (byte)1);
						setTitle(service.getString(R.string.reset_user_bc1));
						break;
					case 3:
						// User BC 2 menu
						log.verbose("We are in the User BC 2 menu - processing menu open");
						prepareClickItem((byte)2, (byte)4);
						enterRightMenu((byte)4, (byte)1);
						setTitle(service.getString(R.string.reset_user_bc2));
						break;
					case 4:
						// User BC 3 menu
						log.verbose("We are in the User BC 3 menu - processing menu open");
						prepareClickItem((byte)2, (byte)5);
						enterRightMenu((byte)5, (byte)1);
						setTitle(service.getString(R.string.reset_user_bc3));
						break;
				}
		}
		
		// If we are in the right menu
		else if (rightLevel > 0 && openLeftIndex >= 0)
		{
			log.verbose("We are in right menu");
			
			if (rightIndex == -1)
			{
				log.warn("No item is selected - doing nothing");
			}
			else if (rightIndex == -2)
			{
				log.verbose("We are in Return - processing click on Return");
				prepareClickItem(getMenuCode(), (byte)0);
				// Returning to the left menu restores the title set in showMenu.
				setTitle(service.getString(R.string.board_computer));
			}
			else if (rightIndex == -3)
			{
				log.verbose("We are in Main - processing click on Main");
				prepareClickItem(getMenuCode(), (byte)-2);
			}
			else
			{
				log.verbose("We are in the ordinary menu item - processing click");
				TripComputer tripComputer = TripComputer.getInstance();
				// The user BC preset number is the open left menu index minus one
				switch (rightIndex)
				{
					// Right indexes 0 to 4 follow the five right rows of a preset. For example,
					// index 1 with openLeftIndex 3 resets the mileage of preset 2.
					case 0:
						// "Reset All"
						tripComputer.resetUserBc(openLeftIndex - 1);
						break;
					case 1:
						// "Reset Mileage"
						tripComputer.resetUserMileage(openLeftIndex - 1);
						break;
					case 2:
						// "Reset Consumption"
						tripComputer.resetUserConsumption(openLeftIndex - 1);
						break;
					case 3:
						// "Reset Avg Consumption"
						tripComputer.resetUserAvgConsumption(openLeftIndex - 1);
						break;
					case 4:
						// "Reset Avg Speed"
						tripComputer.resetUserAvgSpeed(openLeftIndex - 1);
						break;
				}
			}
		}
		
		log.end();
	}

	/**
	 * Emulation of moving the stock menu by one item
	 * @param	direction
	 * 					The direction to move the scroll bar
	 */
	private void moveStockMenu(byte direction)
	{
		emulateWheel(direction, 1, false);
	}

	/**
	 * Emulation of moving the stock menu by the given number of items
	 * @param	direction
	 * 					The direction to move the scroll bar
	 * @param	times
	 * 					The number of items to move
	 */
	private void moveStockMenuItems(byte direction, int times)
	{
		emulateWheel(direction, times, false);
	}

	/**
	 * Creates a new or returns existing singleton
	 * @return the singleton
	 * 
	 */
	public static BoardComputerMenu getInstance()
	{
		// This is double-checked locking. The field is volatile, so a thread that sees it non-null
		// also sees a fully constructed menu.
		if (instance == null)
		{
			synchronized (instanceLock)
			{
				if (instance == null)
				{
					instance = new BoardComputerMenu();
				}
			}
		}

		return instance;
	}

	/**
	 * Returns the PopupMenu's logger instance
	 * @return the logger
	 */
	@Override
	protected Logger getLogger()
	{
		return log;
	}

	/**
	 * Gets the submenu type for the given submenu type code
	 * @param	submenuType
	 * 					The submenu type code
	 * @return	the submenu type
	 */
	@Override
	protected SubmenuType getPopupSubmenuType(byte submenuType)
	{
		log.start("getPopupSubmenuType");
		log.end("return type: SUBMENU");
		// Every item of this menu opens a plain submenu, whatever its type code.
		return SubmenuType.SUBMENU;
	}

	/**
	 * Tells, which display states are allowed for this view popup menu
	 * @return	the set of display states
	 */
	@Override
	protected EnumSet<MenuMode> getAllowedStates()
	{
		return EnumSet.of(MenuMode.BC_MENU, MenuMode.BC_MENU_SERVICE_WINDOW);
	}

	/**
	 * Tells, which menu ids belong to this popup menu
	 * @return	the set of menu ids
	 */
	@Override
	protected Set<Byte> getMenuIds()
	{
		// A new set is built on each call. These codes must stay in step with getMenuCode.
		Set<Byte> ids = new HashSet<>();
		ids.add((byte)48);
		ids.add((byte)64);
		ids.add((byte)80);
		return ids;
	}

	/**
	 * Handles the left wheel navigation down
	 */
	@Override
	protected void navigateDown()
	{
		// The selection is recorded only on the first step after the last stock menu sync. When
		// several presses move the popup before a release arrives, the handle methods still see
		// where the run started. handleNavigateDown and handleNavigateUp set the flag again at
		// their end.
		if (previousSelectionPending)
		{
			if (rightLevel == 0)
				leftPreviousItem = leftIndex;
			else
				rightPreviousItem = rightIndex;
			
			previousSelectionPending = false;
		}
		
		super.navigateDown();
	}

	/**
	 * Handles the left wheel navigation up
	 */
	@Override
	protected void navigateUp()
	{
		if (previousSelectionPending)
		{
			if (rightLevel == 0)
				leftPreviousItem = leftIndex;
			else
				rightPreviousItem = rightIndex;
			
			previousSelectionPending = false;
		}
		
		super.navigateUp();
	}

	/**
	 * Resets all lists and variables to show menu from scratch
	 */
	@Override
	protected void resetMenu()
	{
		// All navigation state is cleared, including pressedButtons, so a press left over from an
		// earlier showing cannot swallow the next release.
		wheelPressCount = 0;
		
		previousSelectionPending = true;
		leftPreviousItem = 0;
		rightPreviousItem = 0;
		pressedButtons.clear();
		
		super.resetMenu();
	}
	
	/**
	 * Executes the event in the event bus thread
	 * @param	event
	 * 					The event to be processed
	 */
	public void onEventRunningThread(final SensorEvent event)
	{
		log.start("onEventRunningThread", "event: ", event);
		
		if ("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_PRESSED".equals(event.getAction()))
		{
			log.verbose("CIM wheel button press event received");
			
			if (menuInited)
			{
				CarButton button = (CarButton)event.getObjectValue();
				log.verbose("button: ", button);
				
				int buttonIndex = button.getButtonIndex();
				// Index 21 is the left wheel scroll, with its direction in the press length (+1
				// down, -1 up). Index 22 is the wheel press. The press event only moves the popup,
				// and the release event syncs the stock menu. A wheel press does nothing while
				// wheelPressCount is still zero.
				if (buttonIndex == 21)
				{
					// Left wheel scrolling
					byte direction = button.getPressLength();
					
					if (direction == 1)
						// Scroll bar moved down
						navigateDown();
					else if (direction == -1)
						// Scroll bar moved up
						navigateUp();
					else
						log.warn("Unexpected left wheel moving direction");
				}
				else if (buttonIndex == 22)
				{
					// Left wheel pressed after the first release
					if (wheelPressCount > 0)
						// Process the click on the selected item
						processMenuClick();
				}
			}
			else
				log.verbose("Ignoring CIM wheel button press event because BC menu is not open.");
		}
		
		else if ("com.fentevik.intent.canmessage.CIM_WHEEL_BUTTON_RELEASED".equals(event.getAction()))
		{
			log.verbose("CIM wheel button release event received");
			
			if (menuInited)
			{
				CarButton button = (CarButton)event.getObjectValue();
				log.verbose("button: ", button);
				
				// While wheelPressCount is zero, a release of index 22 only raises it. Later
				// releases run handleMenuItemClick.
				int buttonIndex = button.getButtonIndex();
				if (buttonIndex == 21)
				{
					// Left wheel scrolling
					byte direction = button.getPressLength();
					
					if (direction == 1)
						// Scroll bar moved down
						handleNavigateDown();
					else if (direction == -1)
						// Scroll bar moved up
						handleNavigateUp();
					else
						log.warn("Unexpected left wheel moving direction");
				}
				else if (buttonIndex == 22)
				{
					// Left wheel released after the first release
					if (wheelPressCount > 0)
						handleMenuItemClick();
					else
						wheelPressCount++;
				}
			}
			else
				log.verbose("Ignoring CIM wheel button release event because BC menu is not open.");
		}
		
		// Steering wheel buttons processing
		else if ("com.fentevik.intent.canmessage.CAR_BUTTON_PRESSED".equals(event.getAction()))
		{
			log.verbose("Button press event received");
			
			if (menuInited)
			{
				// Each handled press is recorded in pressedButtons, so the matching release skips
				// the navigation or click but still syncs the stock menu. The release branch looks
				// the key up by button index, so the key code and the button index must agree.
				int keyCode = event.getIntValue();
				if (keyCode == 11)
				{
					// RIGHT button navigates up
					pressedButtons.add(keyCode);
					navigateUp();
				}
				else if (keyCode == 12)
				{
					// LEFT button navigates down
					pressedButtons.add(keyCode);
					navigateDown();
				}
				else if (keyCode == 10 || keyCode == 16)
				{
					// OK or Opera wheel press processes the selected menu item click
					pressedButtons.add(keyCode);
					processMenuClick();
				}
			}
			else
				log.verbose("Ignoring button press event because BC menu is not open.");
		}
			
		else if ("com.fentevik.intent.canmessage.CAR_BUTTON_RELEASED".equals(event.getAction()))
		{
			log.verbose("Button release event received");
			// The button is read before the menuInited check because the BC button (index 0) is
			// also handled while the menu is closed.
			CarButton button = (CarButton)event.getObjectValue();
			log.verbose("button: ", button);
			
			int buttonIndex = button.getButtonIndex();			
			if (menuInited)
			{
				if (buttonIndex == 11)
				{
					// A release with no recorded press still moves the popup once, so the step is
					// not lost. Either way the stock menu is synced afterwards.
					if (!pressedButtons.contains(buttonIndex))
					{
						log.debug("pressedButtons does not contain button RIGHT, calling navigateUp");
						navigateUp();
					}
					else
					{
						pressedButtons.remove(buttonIndex);
					}
					
					// RIGHT button navigates up
					handleNavigateUp();
				}
				else if (buttonIndex == 12)
				{
					if (!pressedButtons.contains(buttonIndex))
					{
						log.debug("pressedButtons does not contain button LEFT, calling navigateDown");
						navigateDown();
					}
					else
					{
						pressedButtons.remove(buttonIndex);
					}
					
					// LEFT button navigates down
					handleNavigateDown();
				}
				else if (buttonIndex == 15)
				{
					// Opera/left wheel scrolling
					byte direction = button.getPressLength();
					
					// The Opera wheel (index 15) is handled only on release, so the popup move and
					// the stock sync happen together.
					if (direction == 1)
					{
						// Scroll bar moved down
						navigateDown();
						handleNavigateDown();
					}
					
					else if (direction == -1)
					{
						// Scroll bar moved up
						navigateUp();
						handleNavigateUp();
					}
					
					else
						log.warn("Unexpected Opera/left wheel moving direction");
				}
				else if (buttonIndex == 10 || buttonIndex == 16)
				{
					if (!pressedButtons.contains(buttonIndex))
					{
						log.debug("pressedButtons does not contain button OK/OPERA_WHEEL_PRESS, calling processMenuItemClick");
						processMenuClick();
					}
					else
					{
						pressedButtons.remove(buttonIndex);
					}
					
					// OK or Opera wheel press processes the selected menu item click
					handleMenuItemClick();
				}
			}
			else
				log.verbose("Ignoring button release event because BC menu is not open.");
				
			// When the "display_type" preference is "tid_bid", the BC button opens the menu
			// directly. With the default "gid_cid" it only adds to wheelPressCount.
			if (buttonIndex == 0)
			{
				// BC button released - on TID/BID displays show the BC menu
				log.verbose("Processing BC button release");
				if (preferences.getString("display_type", "gid_cid").equals("tid_bid"))
				{
					log.verbose("Stock display is not GID/CID, showing BC menu if it is not open");
					// If BC menu is not open, then show it
					if (!menuInited)
						showMenu();
				}
				
				wheelPressCount++;
			}
		}

		log.end();
	}

	/**
	 * Shows the Board computer screen's popup menu with title, left and right views
	 */
	@Override
	public void showMenu()
	{
		log.start("showMenu");
		initMenu();

		setTitle(service.getString(R.string.board_computer));
		setIcon("\ue332");

		// Left item ids 1 to 5 equal the left index plus one, which processMenuClick relies on.
		addLeftItem((byte)1, (byte)-128, (byte)0, service.getString(R.string.trip_bc));
		addLeftItem((byte)2, (byte)-128, (byte)0, service.getString(R.string.instant_bc));
		addLeftItem((byte)3, (byte)-128, (byte)0, service.getString(R.string.user_bc1));
		addLeftItem((byte)4, (byte)-128, (byte)0, service.getString(R.string.user_bc2));
		addLeftItem((byte)5, (byte)-128, (byte)0, service.getString(R.string.user_bc3));

		// Trip BC menu
		initRightItems((byte)1, (byte)96, (byte)0);
		addRightItem((byte)1, (byte)-128, (byte)1, "EMPTY_ROW");
		addRightItem((byte)2, (byte)-128, (byte)1, "BC_RANGE|BC_RANGE");
		addRightItem((byte)3, (byte)-128, (byte)1, "BC_TRIP_TIME|BC_TRIP_TIME");
		addRightItem((byte)4, (byte)-128, (byte)1, "BC_MILEAGE|BC_MILEAGE_0");
		addRightItem((byte)5, (byte)-128, (byte)1, "BC_CONSUMPT|BC_CONSUMPT_0");
		addRightItem((byte)6, (byte)-128, (byte)1, "BC_AVG_CONSUMPT|BC_AVG_CONSUMPT_0");
		addRightItem((byte)7, (byte)-128, (byte)1, "BC_AVG_SPEED|BC_AVG_SPEED_0");
		endRightItems();

		// Instant BC menu
		initRightItems((byte)2, (byte)22, (byte)0);
		addRightItem((byte)1, (byte)-128, (byte)1, "EMPTY_ROW");
		addRightItem((byte)2, (byte)-128, (byte)1, "BC_SPEED|BC_SPEED");
		addRightItem((byte)3, (byte)-128, (byte)1, "BC_RPM|BC_RPM");
		addRightItem((byte)4, (byte)-128, (byte)1, "BC_INST_CONSUMPT|BC_INST_CONSUMPT");
		addRightItem((byte)5, (byte)-128, (byte)1, "BC_FUEL_LEVEL|BC_FUEL_LEVEL");
		addRightItem((byte)6, (byte)-128, (byte)1, "BC_VOLTAGE|BC_VOLTAGE");
		addRightItem((byte)7, (byte)-128, (byte)1, "COOLANT_TEMP|COOLANT_TEMP");
		endRightItems();

		// User BC 1 menu
		initRightItems((byte)3, (byte)22, (byte)0);
		// Preset rows start with the reset row, and their value keys end in the preset number, _1
		// to _3. Trip uses _0.
		addRightItem((byte)1, (byte)-128, (byte)1, "RESET_BUTTON");
		addRightItem((byte)2, (byte)-128, (byte)1, "BC_MILEAGE|BC_MILEAGE_1");
		addRightItem((byte)3, (byte)-128, (byte)1, "BC_CONSUMPT|BC_CONSUMPT_1");
		addRightItem((byte)4, (byte)-128, (byte)1, "BC_AVG_CONSUMPT|BC_AVG_CONSUMPT_1");
		addRightItem((byte)5, (byte)-128, (byte)1, "BC_AVG_SPEED|BC_AVG_SPEED_1");
		endRightItems();

		// User BC 2 menu
		initRightItems((byte)4, (byte)22, (byte)0);
		addRightItem((byte)1, (byte)-128, (byte)1, "RESET_BUTTON");
		addRightItem((byte)2, (byte)-128, (byte)1, "BC_MILEAGE|BC_MILEAGE_2");
		addRightItem((byte)3, (byte)-128, (byte)1, "BC_CONSUMPT|BC_CONSUMPT_2");
		addRightItem((byte)4, (byte)-128, (byte)1, "BC_AVG_CONSUMPT|BC_AVG_CONSUMPT_2");
		addRightItem((byte)5, (byte)-128, (byte)1, "BC_AVG_SPEED|BC_AVG_SPEED_2");
		endRightItems();

		// User BC 3 menu
		initRightItems((byte)5, (byte)22, (byte)0);
		addRightItem((byte)1, (byte)-128, (byte)1, "RESET_BUTTON");
		addRightItem((byte)2, (byte)-128, (byte)1, "BC_MILEAGE|BC_MILEAGE_3");
		addRightItem((byte)3, (byte)-128, (byte)1, "BC_CONSUMPT|BC_CONSUMPT_3");
		addRightItem((byte)4, (byte)-128, (byte)1, "BC_AVG_CONSUMPT|BC_AVG_CONSUMPT_3");
		addRightItem((byte)5, (byte)-128, (byte)1, "BC_AVG_SPEED|BC_AVG_SPEED_3");
		endRightItems();

		selectFirstLeftItem();
		super.showMenu();
		log.end();
	}

	/**
	 * Gets the menu item type depending on the given view item type code
	 * @param	typeCode
	 * 					The code of the popup menu item type
	 * @return	the menu item type constant, or null if none could be found
	 */
	@Override
	protected MenuItemType getPopupMenuItemType(byte typeCode)
	{
		log.start("getPopupMenuItemType", String.format("itemType: %02X", typeCode));
		MenuItemType type = null;
		// Only codes 0 and 1 are known. Any other code returns null.
		switch (typeCode)
		{
			case 0:
				type = MenuItemType.SIMPLE;
				break;
			case 1:
				type = MenuItemType.BC;
				break;
		}
		log.end("return type: ", type);
		return type;
	}
	
	/**
	 * Shows the BC menu, or closes the stock one if it should be ignored,
	 * when the display state changes to the BC menu
	 * @param	oldState
	 * 					The old menu state
	 * @param	newState
	 * 					The new menu state
	 */
	@Override
	protected void onDisplayStateChanged(MenuMode oldState, MenuMode newState)
	{
		log.start("displayStateChanged", "oldDisplayState: ", oldState, ", newDisplayState: ", newState);
		
		// Only entering a BC state from a non-BC state counts. Switching between BC_MENU and
		// BC_MENU_SERVICE_WINDOW neither reopens nor closes the menu.
		if ((oldState != MenuMode.BC_MENU && oldState != MenuMode.BC_MENU_SERVICE_WINDOW)
			&& (newState == MenuMode.BC_MENU || newState == MenuMode.BC_MENU_SERVICE_WINDOW))
		{
			// Display state has just changed to BC_MENU
			log.debug("Display state has just changed to BC_MENU - checking if we should ignore it");
			
			if (ignoring)
			{
				// However, we should ignore the BC menu currently - closing it
				log.debug("ignoreMenu is true - closing stock BC menu");
				showToast("closing stock BC menu");
				
				QueueManager queueManager = QueueManager.getInstance();
				
				// The RIGHT then OK emulation is queued in that order. ignoring is cleared only
				// after both messages are queued. If the wait is interrupted it stays set, so the
				// next entry into a BC state closes the stock menu again.
				try
				{
					// Emulating the RIGHT button
					queueManager.addButtonMessage(new CarButton(11));
					// Then the OK button in order to close the menu
					queueManager.addButtonMessage(new CarButton(10));
					
					ignoring = false;
				}
				catch (InterruptedException e)
				{
					log.error("Could not trigger wheel button moving and press emulation", e);
				}
			}
			else
			{
				// Otherwise this is the time to show the BC menu
				log.debug("ignoreMenu is false - showing BC menu");
				showMenu();
			}
		}
		
		log.end();
	}

	/**
	 * Gets the name of the menu
	 * @return	the menu's name
	 */
	@Override
	protected String getMenuName()
	{
		return "Board Computer";
	}
	
	/**
	 * Sends the messages to the queue for that they were processed by the service
	 * @param	direction
	 * 					The direction to scroll the stock BC menu to - up or down
	 * @param	times
	 * 					The number of times to scroll
	 * @param	doEmulateOk
	 * 					True if we should emulate the wheel press after scrolling,
	 * 					False otherwise
	 */
	private void emulateWheel(byte direction, int times, boolean doEmulateOk)
	{
		QueueManager queueManager = QueueManager.getInstance();
		
		try
		{
			// Putting the wheel movement to the queue
			queueManager.addButtonMessage(new CarButton(21, direction, times));
			
			if (doEmulateOk)
			{
				queueManager.addButtonMessage(new CarButton(22));
			}
		}
		catch (InterruptedException e)
		{
			log.error("Could not trigger wheel button moving or press emulation", e);
		}
	}
}
