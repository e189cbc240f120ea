package com.fentevik.carservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.droidoncar.core.R;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.menu.BoardComputerMenu;
import com.fentevik.carservice.util.logging.LogConfig;
import com.fentevik.carservice.util.logging.LogLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * The car's popup menus, from the dump device's frames through the service to the main screen.
 * The dump is played in steps: the device stops at the end of the file, and a CarPC run request
 * has it go on with the lines added since. The display state dumps start on the normal display
 * (MS 2B0 46 0C 00 C8), so that the menu's state is a change whatever an earlier run left behind.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupMenuTest {

    private static final String NORMAL = "1000 MS 2B0 7 46 0C 00 C8 00 00 00";
    private static final String BC = "1000 MS 2B0 7 46 04 08 00 00 00 00";
    // Keeps the dump playing, so that the device answers the menus' button emulation.
    private static final String LAST = "60000 LS 445 2 00 5A";

    private ServiceController<CANService> service;
    private ActivityController<MainActivity> main;
    private int played;

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (service != null) {
            AppHarness.stop(service);
        }
        LogConfig.setEnabled(false);
    }

    /** Starts the service on an empty dump, past the licence check, and opens the main screen if asked. */
    private void start(boolean mainScreen) throws IOException {
        AppHarness.writeDump();
        service = AppHarness.startService();
        AppHarness.startBehindLicence();
        if (mainScreen) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
    }

    /** Once the device reached the end of the dump, adds the lines and has it play on. */
    private void play(String... lines) throws Exception {
        String end = "End of dump file reached, number of processed lines: " + played;
        AppHarness.waitFor(() -> ShadowToast.showedToast(end), 10000);
        File dump = new File(Environment.getExternalStorageDirectory(), "DroidOnCarDumps/dump.log");
        Files.write(dump.toPath(), Arrays.asList(lines), StandardOpenOption.APPEND);
        played += lines.length;
        CommandSender.requestCarPCRun();
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private boolean menuShown() {
        return main.get().findViewById(R.id.llPopupMenu).getVisibility() == View.VISIBLE;
    }

    private static String string(int id) {
        return AppHarness.app().getString(id);
    }

    /** The rows the main screen draws for a list: "> " marks the selected one, "  " the others. */
    private static String rows(int selected, String... titles) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            rows.append(i == 0 ? "" : "\n").append(i == selected ? "> " : "  ").append(titles[i]);
        }
        return rows.toString();
    }

    @Test
    public void boardComputerMenuOpensOnItsDisplayStateShowsTripValuesAndTheWheelMovesTheSelection() throws Exception {
        start(true);
        // Ignition on, a second later the distance and fuel counters: the trip counts 64 (as in
        // DumpReplayTest), the voltage (2.8 + 0.1 x 0x71); then the board computer's display state
        play("1000 LS 170 1 44", "1000 LS 500 2 00 71", "2000 LS 110 3 00 10 00", "2000 LS 110 3 00 20 00", "2000 LS 130 3 00 20 00",
                "2000 LS 130 3 00 40 00", "2000 MS 2B0 7 46 0C 00 C8 00 00 00", "2000 MS 2B0 7 46 04 08 00 00 00 00");
        AppHarness.waitFor(() -> text(R.id.tvPopupMenuLeft).startsWith("> ")
                && text(R.id.tvPopupMenuRight).contains(string(R.string.bc_mileage) + " 64"), 10000);
        assertTrue(menuShown());
        assertEquals(string(R.string.board_computer), text(R.id.tvPopupMenuTitle));
        String[] left = {string(R.string.trip_bc), string(R.string.instant_bc), string(R.string.user_bc1),
                string(R.string.user_bc2), string(R.string.user_bc3)};
        assertEquals(rows(0, left), text(R.id.tvPopupMenuLeft));
        assertTrue(text(R.id.tvPopupMenuRight).startsWith("  \n  " + string(R.string.bc_range)));

        // Opera/left wheel (MS 201, id 6A) one step down
        play("2000 MS 201 3 08 6A 01", LAST);
        AppHarness.waitFor(() -> text(R.id.tvPopupMenuLeft).equals(rows(1, left)), 10000);
        assertTrue(text(R.id.tvPopupMenuRight).contains(string(R.string.bc_speed)));
        assertTrue(text(R.id.tvPopupMenuRight).contains(string(R.string.bc_voltage) + " 14.1\n"));
    }

    @Test
    public void withoutAStockBoardComputerTheStockMenuFollowsTheWheelOnlyPastTrip() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit().putBoolean("stock_bc_present", false).commit();
        start(true);
        play(NORMAL, BC);
        String[] left = {string(R.string.trip_bc), string(R.string.instant_bc), string(R.string.user_bc1),
                string(R.string.user_bc2), string(R.string.user_bc3)};
        AppHarness.waitFor(() -> text(R.id.tvPopupMenuLeft).equals(rows(0, left)), 10000);
        LogConfig.setLevel(BoardComputerMenu.class, LogLevel.VERBOSE);
        LogConfig.setEnabled(true);

        // Opera wheel up onto Return, down onto Trip (neither moves the stock menu), down onto Instant (one up)
        play("2000 MS 201 3 08 6A FF", "2000 MS 201 3 08 6A 01", "2000 MS 201 3 08 6A 01", LAST);
        AppHarness.waitFor(() -> text(R.id.tvPopupMenuLeft).equals(rows(1, left)), 10000);
        AppHarness.waitFor(() -> stockMenuMoves() > 0, 10000);
        Thread.sleep(500);
        assertEquals(1, stockMenuMoves());
    }

    /** How often the board computer menu moved the car's own menu by a step, as it logs. */
    private static long stockMenuMoves() {
        return ShadowLog.getLogsForTag("CARSRV").stream().filter(item -> item.msg.contains("moving stock menu 1 item")).count();
    }

    @Test
    public void audioMenuOpensInItsSubmenuWithTheLeftListHidden() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit().putString("ehu_type", "cd30_mp3").commit();
        start(true);
        play(NORMAL, "1000 MS 2B0 7 46 0C 00 BE 00 00 00");
        AppHarness.waitFor(() -> menuShown() && text(R.id.tvPopupMenuRight).equals(rows(-1, "EHU")), 10000);
        assertEquals(string(R.string.audio_settings), text(R.id.tvPopupMenuTitle));
        assertEquals(View.GONE, main.get().findViewById(R.id.tvPopupMenuLeft).getVisibility());
    }

    @Test
    public void climateMenuFrom6C8ShowsItsItemsAndTheSubmenuThePanelOpens() throws Exception {
        start(true);
        // Blocks 10 (left: "Flow", "AC" checked), 12 (right of Flow: up, centre checked, down) and
        // 40 (title "Climate"); blocks 10 and 12 end in an entry cut short after its 3 bytes
        play("1000 MS 6C8 77 10 00 1C 0A 00 00 00 00 01 80 00 04 00 46 00 6C 00 6F 00 77 02 80 0A 02 00 41 00 43 03 80 00"
                + " 12 00 17 0A 00 01 60 01 00 00 00 0A 80 02 00 0B 80 0A 00 0C 80 02 00 0D 80 02"
                + " 40 00 11 00 01 07 00 43 00 6C 00 69 00 6D 00 61 00 74 00 65");
        AppHarness.waitFor(() -> text(R.id.tvPopupMenuRight).contains(string(R.string.stock_msg_spec_climate_down)), 10000);
        assertEquals(string(R.string.stock_msg_climate_control), text(R.id.tvPopupMenuTitle));
        String up = "\uE360 " + string(R.string.stock_msg_spec_climate_up);
        String centre = "\uE334 " + string(R.string.stock_msg_spec_climate_center);
        String down = "\uE360 " + string(R.string.stock_msg_spec_climate_down);
        assertEquals(rows(0, "Flow", "\uE334 " + string(R.string.stock_msg_conditioner)), text(R.id.tvPopupMenuLeft));
        // The first right row is the empty one the climate adds for the flow settings
        assertEquals(rows(-1, "", up, centre, down), text(R.id.tvPopupMenuRight));

        // Before any click came from the display, the panel unchecks AC (block 11) and opens the
        // submenu of Flow on "up" (block 13)
        play("1000 MS 6C8 11 11 00 08 0A 00 00 00 00 02 00 02", "1000 MS 6C8 11 13 00 08 0A 00 01 00 00 00 00 0A");
        AppHarness.waitFor(() -> text(R.id.tvPopupMenuRight).contains("> "), 10000);
        assertEquals(rows(0, "Flow", "\uE360 " + string(R.string.stock_msg_conditioner)), text(R.id.tvPopupMenuLeft));
        assertEquals(View.GONE, main.get().findViewById(R.id.tvPopupMenuLeft).getVisibility());
        assertEquals(rows(1, "", up, centre, down), text(R.id.tvPopupMenuRight));
    }

    @Test
    public void settingsMenuServiceItemOpensSettingsScreen() throws Exception {
        start(true);
        play(NORMAL, "1000 MS 2B0 7 46 0D 08 00 00 00 00");
        AppHarness.waitFor(() -> menuShown() && text(R.id.tvPopupMenuLeft).startsWith("> "), 10000);
        assertEquals(string(R.string.settings), text(R.id.tvPopupMenuTitle));
        assertEquals(rows(0, string(R.string.service)), text(R.id.tvPopupMenuLeft));

        // OK pressed and released (MS 201, id 6E)
        play("1000 MS 201 3 01 6E 00", "1000 MS 201 3 00 6E 01", LAST);
        AppHarness.waitFor(() -> AppHarness.startedActivity(SettingsActivity.class) != null, 10000);
    }

    @Test
    public void menuClosesOnGoBackAndClosesTheScreenOpenedOnlyForIt() throws Exception {
        start(false);
        play(NORMAL, BC);
        Intent[] opened = new Intent[1];
        AppHarness.waitFor(() -> {
            for (Intent i = shadowOf(AppHarness.app()).getNextStartedActivity(); i != null && opened[0] == null;
                    i = shadowOf(AppHarness.app()).getNextStartedActivity()) {
                opened[0] = i.getBooleanExtra("show_popup_menu", false) ? i : null;
            }
            return opened[0] != null;
        }, 10000);
        assertEquals("com.fentevik.carservice.mainactivity", opened[0].getAction());
        assertFalse(opened[0].getBooleanExtra("gui_active", true));
        main = Robolectric.buildActivity(MainActivity.class, opened[0]).setup();
        AppHarness.waitFor(() -> menuShown() && !service.get().isGuiInteractive(), 10000);
        assertEquals(string(R.string.board_computer), text(R.id.tvPopupMenuTitle));

        // Back to the normal display
        play(NORMAL);
        AppHarness.waitFor(() -> !menuShown() && service.get().isGuiInteractive(), 10000);
        assertTrue(main.get().isFinishing());
    }
}
