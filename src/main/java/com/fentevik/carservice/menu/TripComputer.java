/*
 * Keeps a car's trip-computer figures in one shared instance. Counter readings passed to
 * setMileage and setConsumption become deltas that are added to eight mileage and eight
 * consumption totals, and average consumption, average speed and instantaneous consumption are
 * derived from them, while setFuelLevel smooths the tank reading over windows of 600 samples.
 * Engine start and stop are inferred from rpm changes and ignition-key events: a start loads the
 * saved totals, resets the trip part if the car stood longer than the configured downtime, and
 * starts a one-second timer that advances trip time. A stop zeroes the instant values, halts the
 * timer and saves the totals to the bc_values shared preferences, which the timer also does twice
 * a minute. Changes go out through the dispatcher's event and send helpers, and the sender methods
 * defined here also broadcast an Intent when service is set.
 */
package com.fentevik.carservice.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.event.CarInfoEvent;
import com.fentevik.carservice.event.SensorEvent;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends EventDispatcher, which supplies service, preferences, toList and the event and send
 * helpers used below; getLogger and newEvent override its hooks.
 */
public final class TripComputer extends EventDispatcher {

    private final static Logger log = new Logger(TripComputer.class);

    /**
     * Written once under lock by getInstance; volatile so a thread that sees it non-null outside
     * the lock also sees the constructed object.
     */
    private static volatile TripComputer instance = null;
    /**
     * Guards both the creation of the single instance and the replacement or cancellation of timer
     * and timerTick.
     */
    private static final Object lock = new Object();

    private TimerTick timerTick;
    /**
     * Non-null only between startTimer and stopTimer.
     */
    private Timer timer;
    /**
     * Last accepted reading divided by 64; -1 means no baseline, so the next reading only sets it
     * and adds no distance.
     */
    private long sourceMileage = -1;
    /**
     * Last unscaled reading, kept so that exact repeats are ignored.
     */
    private long rawMileage = -1;
    /**
     * Scaled mileage at the last instantaneous-consumption update; the distance passed to
     * updateInstConsumption is measured from here.
     */
    private long prevSourceMileage;
    /**
     * Last reading divided by 32768; -1 marks no baseline, as with sourceMileage.
     */
    private double sourceConsumption = -1;
    private long rawConsumption = -1;
    /**
     * Index 0 is the trip, 1 to 3 the user counters, 4 the system counter and 5 to 7 the user
     * counters feeding average consumption, as the preference keys in loadData show; every
     * accepted delta is added to all eight.
     */
    private long[] mileages = new long[8];
    /**
     * Same layout as mileages, filled by setConsumption.
     */
    private double[] consumptions = new double[8];
    /**
     * Entry i is derived from the totals at index 0, 5, 6, 7 or 4 for i from 0 to 4; see
     * updateAvgConsumption.
     */
    private double[] avgConsumptions = new double[5];
    /**
     * Per trip and user counter: the sum of speed samples, their count and the resulting mean.
     */
    private double[] sumAvgSpeeds = new double[4];
    private long[] numAvgSpeeds = new long[4];
    private double[] avgSpeeds = new double[4];
    /**
     * While true, updateInstConsumption reports 0 instead of the computed rate; set on engine stop
     * and while fuel saving is on.
     */
    private boolean zeroInstConsumption = true;
    private double instConsumption;
    /**
     * Consumption delta of the first reading of each pair, added to the second one's delta before
     * an instantaneous rate is computed.
     */
    private double consumptionDifference;
    /**
     * True after the first reading of a pair; each accepted setConsumption call toggles it.
     */
    private boolean consumptionEven;
    /**
     * Compared with the current time in updateTripTime before a second is counted.
     */
    private long tripSystemTime;
    /**
     * Fuel counted since the last fuel-level decision, summed by updateInstConsumption and cleared
     * by setFuelLevel after each window and on engine start.
     */
    private double consumptionForFuelLevel;

    // datasource properties
    private double speed;
    private int rpm;
    private int range;
    private int rawFuelLevel;
    /**
     * Level seen at the previous window decision, or the seed level on the first sample;
     * changeRate is measured against it.
     */
    private double prevFuelLevel;
    private double fuelLevel;
    /**
     * Samples in the current window: 0 means the next sample seeds fuelLevel, 1 to 599 add to
     * fuelSum, and 600 triggers a decision.
     */
    private int fuelIteration;
    /**
     * Sum of the 599 samples between decisions; their mean is fuelAvg.
     */
    private double fuelSum;
    private boolean fuelSaving;
    private double voltage;
    private int engineCoolantTemp;
    /**
     * Key position from IGNITION_KEY_POSITION events; 3 and 4 count as on for start detection and
     * isEngineRunning.
     */
    private int ignitionKeyPosition;

    // other properties
    private boolean engineRunning;
    /**
     * True only while handleEngineStopped runs, so that its own setRpm(0) call does not re-enter
     * the stop handling.
     */
    private boolean engineStopping;
    /**
     * Wall-clock milliseconds of the last stop; saved and reloaded so that the next start can
     * measure downtime.
     */
    private long lastEngineStopDate;
    private int tripSeconds;
    private int tripMinutes;
    private int tripHours;
    /**
     * Set by loadData; saveData writes nothing until it is true, so zeroed in-memory totals cannot
     * overwrite stored ones before they were read.
     */
    private boolean dataLoaded;

    /**
     * Private; the only instance comes from getInstance.
     */
    private TripComputer() {

    }

    /**
     * Clears only the trip entries at index 0 and the trip time, leaving system and user counters,
     * then rebroadcasts every figure including trip time.
     */
    private void resetTrip() {
        log.start("resetTripBC");
        tripHours = 0;
        tripMinutes = 0;
        tripSeconds = 0;
        mileages[0] = 0L;
        consumptions[0] = 0D;
        avgConsumptions[0] = 0D;
        sumAvgSpeeds[0] = 0D;
        numAvgSpeeds[0] = 0L;
        avgSpeeds[0] = 0D;
        sendInitialIntents(true);
        log.end();
    }

    /**
     * Fires an event and broadcasts the trip and three user mileages under value_bc_trip and
     * value_bc_user_1 to 3; indexes 4 to 7 are not sent. With no service, only the event goes out
     * and an error is logged.
     */
    private void sendMileageIntent() {
        log.start("sendMileageIntent");
        fireVarargsEvent("com.fentevik.intent.canmessage.BC_MILEAGE", false, mileages[0], mileages[1], mileages[2], mileages[3]);
        if (service != null) {
            final Intent intent = new Intent("com.fentevik.intent.canmessage.BC_MILEAGE").
                    putExtra("value_bc_trip", mileages[0]).
                    putExtra("value_bc_user_1", mileages[1]).
                    putExtra("value_bc_user_2", mileages[2]).
                    putExtra("value_bc_user_3", mileages[3]);
            service.sendBroadcast(intent);
        } else {
            log.error("service is null");
        }
        log.end();
    }

    /**
     * Sends hours and minutes only; seconds stay internal and are only persisted.
     */
    private void sendTripTimeIntent() {
        log.start("sendTripTimeIntent");
        fireVarargsEvent("com.fentevik.intent.canmessage.BC_TRIP_TIME", false, tripHours, tripMinutes);
        if (service != null) {
            final Intent intent = new Intent("com.fentevik.intent.canmessage.BC_TRIP_TIME").
                    putExtra("hours", tripHours).
                    putExtra("minutes", tripMinutes);
            service.sendBroadcast(intent);
        } else {
            log.error("service is null");
        }
        log.end();
    }

    /**
     * Broadcasts a fuel level of 0 without touching fuelLevel, so getFuelLevel still returns the
     * last smoothed value after a stop.
     */
    private void setZeroFuelLevel() {
        log.start("setZeroFuelLevel");
        sendDoubleIntent("com.fentevik.intent.canmessage.BC_FUEL_LEVEL", 0D, false, true);
        log.end();
    }

    /**
     * Any existing timer is cancelled first so only one tick source runs; the new one ticks at
     * once and then every 1000 ms on the Timer's own thread, so updateTripTime and saveData run
     * off the caller's thread.
     */
    private void startTimer() {
        log.start("startTimer");
        if (timer != null) {
            stopTimer();
        }
        synchronized (lock) {
            timer = new Timer();
            timerTick = new TimerTick();
            timer.scheduleAtFixedRate(timerTick, 0, 1000);
        }
        log.end();
    }

    private void updateAvgConsumption() {
        log.start("updateAvgConsumption");
        for (int i = 0; i < 5; i++) {
            // Maps i = 0 to 0, i = 1, 2, 3 to 5, 6, 7 and i = 4 to 4, pairing each average with
            // its trip, user-for-average or system totals.
            int j = i == 0 || i == 4 ? i : i + 4;
            // At 500 or less an entry keeps its previous value, so a zero mileage is never divided
            // by. Example: consumption 2.0 over mileage 25000 gives 2.0 * 100000 / 25000 = 8.0.
            if (mileages[j] > 500) {
                avgConsumptions[i] = consumptions[j] * 100000 / mileages[j];
                log.verbose("New avgConsumption[", i, "] is: ", avgConsumptions[i]);
            }
        }
        // Only indexes 0 to 3 are broadcast, because sendMultiDoubleIntent reads four entries.
        sendMultiDoubleIntent("com.fentevik.intent.canmessage.BC_AVG_CONSUMPT", avgConsumptions);
        log.end();
    }

    private void updateAvgSpeed() {
        log.start("updateAvgSpeed");
        for (int i = 0; i < 4; i++) {
            // Each call adds one speed sample per counter whose mileage exceeds 500, so the mean
            // is taken over setSpeed calls, not over time or distance; samples 40 and 60 give 50.
            if (mileages[i] > 500) {
                sumAvgSpeeds[i] += speed;
                numAvgSpeeds[i] += 1;
                avgSpeeds[i] = sumAvgSpeeds[i] / numAvgSpeeds[i];
                log.verbose("New sumAvgSpeed[", i, "] is: ", sumAvgSpeeds[i], ", numAvgSpeed: ", numAvgSpeeds[i], ", result: ", avgSpeeds[i]);
            }
        }
        sendMultiDoubleIntent("com.fentevik.intent.canmessage.BC_AVG_SPEED", avgSpeeds);
        log.end();
    }

    /**
     * Runs once per timer tick. Seconds roll over at 60 into minutes and minutes at 60 into hours;
     * each full minute broadcasts the trip time and saves, and the half minute saves as well, so
     * data is persisted twice a minute while the timer runs.
     */
    private void updateTripTime() {
        log.start("updateTripTime");
        long currentSystemTime = System.currentTimeMillis();
        log.verbose("tripSeconds: ", tripSeconds, ", tripSystemTime: ", tripSystemTime, ", currentSystemTime: ", currentSystemTime);
        if (Math.abs(currentSystemTime - tripSystemTime) >= 1000) {
            tripSeconds++;
            if (tripSeconds == 60) {
                log.verbose("One minute has passed");
                tripSeconds = 0;
                tripMinutes++;
                if (tripMinutes == 60) {
                    log.verbose("One hour has passed");
                    tripMinutes = 0;
                    tripHours++;
                }
                log.verbose("Updating trip time and saving BC data");
                sendTripTimeIntent();
                saveData();
            } else if (tripSeconds == 30) {
                saveData();
            }
        }
        log.end();
    }

    /**
     * Double-checked creation: the unlocked check skips the lock once the instance exists, and the
     * second check under the lock stops two threads from each creating one.
     */
    public static TripComputer getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TripComputer();
                }
            }
        }
        return instance;
    }

    /**
     * Acts only when isEngineRunning is false. It sets the four counter baselines to -1, so the
     * first readings after the next power-on become new baselines instead of deltas from old
     * values, and it clears the key position.
     */
    private void handleAccOff() {
        log.start(LogLevel.INFO, "accOff");
        if (!isEngineRunning()) {
            log.debug("accOff called - resetting counter values");
            sourceMileage = -1;
            rawMileage = -1;
            sourceConsumption = -1;
            rawConsumption = -1;
            ignitionKeyPosition = 0;
            log.end(LogLevel.INFO);
        } else {
            log.end(LogLevel.WARN, "engine is running");
        }
    }

    /**
     * Asks CommandSender for fresh counter values; an InterruptedException passes on to
     * onEventRunningThread's caller.
     */
    private void handleAccOn() throws InterruptedException {
        log.start(LogLevel.INFO, "accOn", "requesting counters");
        CommandSender.requestCounters();
        log.end(LogLevel.INFO);
    }

    private void handleEngineStarted() {
        log.start(LogLevel.INFO, "engineStarted");
        if (!engineRunning) {
            log.debug("Loading saved BC data");
            // Loaded first because it supplies lastEngineStopDate for the downtime check and the
            // totals that the reset or the initial broadcast then use.
            loadData();
            long engineStartDate = System.currentTimeMillis();
            log.debug("engineStartDate: ", engineStartDate);
            log.debug("Counting engineDowntime");
            // Fallback of 1800 seconds, equal to the default setting 00:30.
            long engineDowntime = 1800;
            if (service != null) {
                String engineDowntimeStr = preferences.getString("engine_downtime", "00:30");
                log.debug("Got engineDowntime from setting: ", engineDowntimeStr);
                try {
                    // Turns HH:MM into seconds: 01:15 gives 1 * 3600 + 15 * 60 = 4500. A value
                    // without a colon or with non-numbers throws and leaves 1800.
                    String[] segments = engineDowntimeStr.split(":");
                    engineDowntime = Integer.parseInt(segments[0]) * 3600 + Integer.parseInt(segments[1]) * 60;
                } catch (Exception e) {
                    log.warn("Error while parsing engine downtime from settings, settings default one.");
                }
                log.debug("Resulting engineDowntime: ", engineDowntime);
            } else {
                // Without a service the handler returns before the timer starts and engineRunning
                // stays false.
                log.end(LogLevel.ERROR, "service is null");
                return;
            }
            // Compares whole seconds of standstill with the threshold: a start 2000 s after the
            // stop with 1800 allowed resets the trip. A lastEngineStopDate of 0 from empty
            // preferences gives a very large gap, so the trip is reset.
            if ((engineStartDate - lastEngineStopDate) / 1000 > engineDowntime) {
                log.debug("Threshold exceeded - resetting trip bc");
                this.resetTrip();
            } else {
                log.debug("Threshold not exceeded - sending old values");
                sendInitialIntents(true);
            }
            log.debug("Executing other tasks on engine start");
            setZeroInstConsumption(false);
            startTimer();
            // Restarts the fuel filter: fuelIteration 0 makes the next setFuelLevel call seed the
            // level.
            consumptionForFuelLevel = 0D;
            prevFuelLevel = 0D;
            fuelIteration = 0;
            fuelSum = 0D;
            // Set only after the timer has started and the figures have been sent; the status
            // broadcast follows.
            engineRunning = true;
            sendBooleanIntent("com.fentevik.intent.canmessage.ENGINE_STATUS", true, true, false);
            log.end(LogLevel.INFO);
        } else {
            log.end(LogLevel.WARN, "engine is already running");
        }
    }

    private void handleEngineStopped() {
        log.start(LogLevel.INFO, "engineStopped");
        if (engineRunning) {
            // Raised before setRpm(0) below, which would otherwise see rpm fall to 0 and call this
            // handler again.
            engineStopping = true;
            // Recorded before saveData so the stop time is persisted for the next downtime check.
            lastEngineStopDate = System.currentTimeMillis();
            log.debug("lastEngineStopDate: ", lastEngineStopDate, "; setting to zero instant values");
            setEngineCoolantTemp(0);
            setSpeed(0);
            setRpm(0);
            setZeroInstConsumption(true);
            setZeroFuelLevel();
            // Stopped so trip time no longer advances while the engine is off.
            stopTimer();
            engineRunning = false;
            log.debug("Saving BC data");
            // Writes only if data was loaded during this run.
            saveData();
            sendBooleanIntent("com.fentevik.intent.canmessage.ENGINE_STATUS", false, true, false);
            engineStopping = false;
            log.end(LogLevel.INFO);
        } else {
            log.end(LogLevel.WARN, "engine is not running");
        }
    }

    /**
     * Doubles are kept as strings, since SharedPreferences has no double type, and missing keys
     * give 0. The averages themselves are not stored and are recomputed by updateAvgConsumption
     * and updateAvgSpeed.
     */
    private void loadData() {
        log.start(LogLevel.DEBUG, "loadData");
        if (service != null) {
            final SharedPreferences prefs = service.getSharedPreferences("bc_values", Context.MODE_PRIVATE);
            lastEngineStopDate = prefs.getLong("lastEngineStopDate", 0L);
            tripHours = prefs.getInt("tripHours", 0);
            tripMinutes = prefs.getInt("tripMinutes", 0);
            tripSeconds = prefs.getInt("tripSeconds", 0);
            mileages[0] = prefs.getLong("tripMileage", 0L);
            mileages[1] = prefs.getLong("userMileage1", 0L);
            mileages[2] = prefs.getLong("userMileage2", 0L);
            mileages[3] = prefs.getLong("userMileage3", 0L);
            mileages[4] = prefs.getLong("systemMileage", 0L);
            mileages[5] = prefs.getLong("userMileageForAvg1", 0L);
            mileages[6] = prefs.getLong("userMileageForAvg2", 0L);
            mileages[7] = prefs.getLong("userMileageForAvg3", 0L);
            consumptions[0] = Double.valueOf(prefs.getString("tripConsumption", "0"));
            consumptions[1] = Double.valueOf(prefs.getString("userConsumption1", "0"));
            consumptions[2] = Double.valueOf(prefs.getString("userConsumption2", "0"));
            consumptions[3] = Double.valueOf(prefs.getString("userConsumption3", "0"));
            consumptions[4] = Double.valueOf(prefs.getString("systemConsumption", "0"));
            consumptions[5] = Double.valueOf(prefs.getString("userConsumptionForAvg1", "0"));
            consumptions[6] = Double.valueOf(prefs.getString("userConsumptionForAvg2", "0"));
            consumptions[7] = Double.valueOf(prefs.getString("userConsumptionForAvg3", "0"));
            sumAvgSpeeds[0] = Double.valueOf(prefs.getString("tripSumAvgSpeed", "0"));
            sumAvgSpeeds[1] = Double.valueOf(prefs.getString("userSumAvgSpeed1", "0"));
            sumAvgSpeeds[2] = Double.valueOf(prefs.getString("userSumAvgSpeed2", "0"));
            sumAvgSpeeds[3] = Double.valueOf(prefs.getString("userSumAvgSpeed3", "0"));
            numAvgSpeeds[0] = prefs.getLong("tripNumAvgSpeed", 0L);
            numAvgSpeeds[1] = prefs.getLong("userNumAvgSpeed1", 0L);
            numAvgSpeeds[2] = prefs.getLong("userNumAvgSpeed2", 0L);
            numAvgSpeeds[3] = prefs.getLong("userNumAvgSpeed3", 0L);
            log.debug(
                    buildDataString(new StringBuilder("Loaded data:\n"), lastEngineStopDate, tripHours, tripMinutes, tripSeconds, mileages[0], mileages[1], mileages[2], mileages[3],
                            mileages[4], mileages[5], mileages[6], mileages[7], consumptions[0], consumptions[1], consumptions[2], consumptions[3], consumptions[4], consumptions[5],
                            consumptions[6], consumptions[7], sumAvgSpeeds[0], sumAvgSpeeds[1], sumAvgSpeeds[2], sumAvgSpeeds[3], numAvgSpeeds[0], numAvgSpeeds[1], numAvgSpeeds[2], numAvgSpeeds[3]));
            // From here on saveData is allowed to write.
            dataLoaded = true;
            log.end(LogLevel.DEBUG);
        } else {
            log.end(LogLevel.ERROR, "service is null");
        }
    }

    /**
     * Clears user counter i together with its average-consumption pair at i + 4, matching the
     * mapping in updateAvgConsumption; for example i = 2 clears mileages[2] and mileages[6]. i
     * must be 0 to 3 or an ArrayIndexOutOfBoundsException is thrown, and i = 0 clears the trip and
     * system totals. Trip time is not rebroadcast.
     */
    public void resetUserBc(int i) {
        log.start("resetUserBC", "index: ", i);
        mileages[i] = 0L;
        mileages[i + 4] = 0L;
        consumptions[i] = 0D;
        consumptions[i + 4] = 0D;
        avgConsumptions[i] = 0D;
        sumAvgSpeeds[i] = 0D;
        numAvgSpeeds[i] = 0L;
        avgSpeeds[i] = 0D;
        sendInitialIntents(false);
        log.end();
    }

    /**
     * Only the trip and three user averages; the entry at index 4 is left out.
     */
    public List getAvgConsumptions() {
        return toList(avgConsumptions[0], avgConsumptions[1], avgConsumptions[2], avgConsumptions[3]);
    }

    public List getAvgSpeeds() {
        return toList(avgSpeeds[0], avgSpeeds[1], avgSpeeds[2], avgSpeeds[3]);
    }

    public List getConsumptions() {
        return toList(consumptions[0], consumptions[1], consumptions[2], consumptions[3]);
    }

    public void setFuelLevel(int newRawFuelLevel) {
        log.start(LogLevel.DEBUG, "setFuelLevel", "newFuelLevel: ", newRawFuelLevel);
        rawFuelLevel = newRawFuelLevel;
        log.verbose("rawFuelLevel is now: ", rawFuelLevel);
        // The raw reading maps linearly and falls as it rises: 50 gives 100 - 30 = 70, and from
        // 167 up the result is clamped to 0.
        double newLevel = 100 + -0.6 * newRawFuelLevel;
        if (newLevel <= 0) newLevel = 0;
        // Sample 0 seeds fuelLevel and prevFuelLevel directly so a value is shown at once.
        if (fuelIteration == 0) {
            log.debug("Very first iteration, newLevel: ", newLevel);
            prevFuelLevel = newLevel;
            fuelLevel = newLevel;
            fuelIteration++;
            fuelSum = 0D;
        } else if (fuelIteration < 10 * 60) {
            fuelSum += newLevel;
            fuelIteration++;
        } else {
            // Each 600th sample decides. A change that is small relative to the fuel counted in
            // the window (ratio below 0.05) is accepted; with no fuel counted, a nonzero delta
            // divides to infinity and a zero one to NaN, and both fail this test.
            final double delta = Math.abs(fuelLevel - newLevel);
            log.debug("fuelIteration: ", 600.0, ", newLevel: ", newLevel, ", delta: ", delta, ", consumptionForFuelLevel: ", consumptionForFuelLevel);
            if (delta / consumptionForFuelLevel < 0.05) {
                log.debug("delta / consumptionForFuelLevel < ", 0.05, " - settings fuelLevel to newLevel: ", newLevel);
                fuelLevel = newLevel;
            } else {
                log.debug("delta / consumptionForFuelLevel >= ", 0.05);
                // Otherwise the new level is accepted only if it is within 5 % of both the
                // previous decision's level and the window mean; for example, previous 50, mean
                // 49.5 and new 49 give 0.02 and about 0.0101. If not, the counted fuel is
                // subtracted from the current level instead.
                final double changeRate = Math.abs(newLevel / prevFuelLevel - 1);
                // Divides by 599 because fuelSum holds samples 1 to 599 and not the deciding
                // sample.
                final double fuelAvg = fuelSum / (10 * 60 - 1);
                final double avgChangeRate = Math.abs(newLevel / fuelAvg - 1);
                log.debug("prevFuelLevel: ", prevFuelLevel, ", changeRate: ", changeRate, ", fuelAvg: ", fuelAvg, ", avgChangeRate: ", avgChangeRate);
                if (changeRate < 0.05 && avgChangeRate < 0.05) {
                    log.debug("changeRate and avgChangeRate are < ", 0.05, " - settings fuelLevel to newLevel: ", newLevel);
                    this.fuelLevel = newLevel;
                } else {
                    log.debug("changeRate or avgChangeRate are >= ", 0.05, " - settings fuelLevel to previous fuelLevel: ", fuelLevel, " minus consumptionForFuelLevel: ", consumptionForFuelLevel);
                    this.fuelLevel -= consumptionForFuelLevel;
                }
            }
            log.debug("fuelLevel was set to: ", fuelLevel, ", initializing next cycle...");
            // The next window starts at 1, not 0, so the level is not reseeded.
            consumptionForFuelLevel = 0D;
            prevFuelLevel = newLevel;
            fuelIteration = 1;
            fuelSum = 0D;
        }
        log.verbose("fuelLevel is: ", fuelLevel);
        // Broadcast on every sample, even when the level did not change; the last flag passed is
        // whether the trip mileage exceeds 500.
        sendDoubleIntent("com.fentevik.intent.canmessage.BC_FUEL_LEVEL", fuelLevel, false, mileages[0] > 500);
        log.end(LogLevel.DEBUG);
    }

    public void setRpm(int newRpm) {
        log.start("setRPM", "newRPM: ", newRpm);
        if (engineRunning) {
            // A fall from a positive rpm to 0 while running counts as a stop. The stop handler
            // itself calls setRpm(0) with engineStopping set, which skips this branch and
            // broadcasts the 0.
            if (rpm > 0 && newRpm == 0 && !engineStopping) {
                log.verbose("Engine has just stopped - calling engineStopped and returning");
                handleEngineStopped();
                log.end();
                return;
            }
        } else {
            log.verbose("Engine is not running");
            // While stopped, only a rise from 0 with the key at 3 or 4 starts the engine and then
            // records the rpm; every other reading is dropped, so rpm is not updated while the
            // engine is off.
            if (rpm == 0 && newRpm > 0 && (3 == ignitionKeyPosition ||
                    4 == ignitionKeyPosition)) {
                log.verbose("Engine has just started - calling engineStarted");
                handleEngineStarted();
            } else {
                log.end("engine is not running - returning");
                return;
            }
        }
        // Unchanged readings are not rebroadcast.
        if (rpm == newRpm) {
            log.end("rpm = newRPM - returning");
            return;
        }
        rpm = newRpm;
        log.verbose("rpm is now: ", rpm);
        sendIntIntent("com.fentevik.intent.canmessage.BC_RPM", newRpm, false, true);
        log.end();
    }

    public void setRange(int newRangeDoubled) {
        log.start("setRange", "newRange: ", newRangeDoubled);
        // The input is twice the range; integer division drops the half, so 101 gives 50.
        final int newRange = newRangeDoubled / 2;
        if (range == newRange) {
            log.verbose("range = newRange - returning");
            log.end();
            return;
        }
        range = newRange;
        log.verbose("range is now: ", range);
        sendIntIntent("com.fentevik.intent.canmessage.BC_RANGE", newRange, false, true);
        log.end();
    }

    public double getInstConsumption() {
        return instConsumption;
    }

    public List getMileages() {
        return toList(mileages[0], mileages[1], mileages[2], mileages[3]);
    }

    public int getRpm() {
        return rpm;
    }

    public int getRange() {
        return range;
    }

    public double getSpeed() {
        return speed;
    }

    /**
     * Handles accessory and ignition-key sensor events; other actions only get logged.
     */
    public void onEventRunningThread(SensorEvent event) throws InterruptedException {
        log.start("onEventRunningThread", "event: ", event);
        if ("com.fentevik.intent.canmessage.ACC_STATUS".equals(event.getAction())) {
            log.verbose("acc status event received");
            if (event.getBooleanValue()) {
                handleAccOn();
            } else {
                handleAccOff();
            }
        } else if ("com.fentevik.intent.canmessage.IGNITION_KEY_POSITION".equals(event.getAction())) {
            log.verbose("ignition key position event received");
            // Compared with the previous key position before it is overwritten: a move from 3 or
            // above to below 3 stops the engine, and handleEngineStopped does nothing if the
            // engine was not flagged running.
            if (event.getIntValue() < 3 && ignitionKeyPosition >= 3) {
                log.debug("Key position was IGN and now is not - engine stopped");
                handleEngineStopped();
            }
            ignitionKeyPosition = event.getIntValue();
        }
        log.end();
    }

    public int[] getTripTime() {
        // A new array on each call, so callers cannot change the fields through it.
        return new int[]{tripHours, tripMinutes};
    }

    public double getVoltage() {
        return voltage;
    }

    public boolean isEngineRunning() {
        // Needs both the running flag and the key at 3 or 4, so handleAccOff can clear the
        // baselines once the key has left those positions even while engineRunning is still set.
        return engineRunning && (3 == ignitionKeyPosition || 4 == ignitionKeyPosition);
    }

    /**
     * Returns every field to its initial value and allocates fresh arrays; dataLoaded becomes
     * false, so saveData does nothing until the next engine start loads again.
     */
    public void reset() {
        log.start("reset");
        speed = 0;
        rpm = 0;
        range = 0;
        rawFuelLevel = 0;
        prevFuelLevel = 0D;
        fuelLevel = 0D;
        fuelIteration = 0;
        fuelSum = 0D;
        fuelSaving = false;
        voltage = 0D;
        engineCoolantTemp = 0;
        ignitionKeyPosition = 0;
        engineRunning = false;
        engineStopping = false;
        lastEngineStopDate = 0L;
        tripHours = 0;
        tripMinutes = 0;
        tripSeconds = 0;
        tripSystemTime = 0L;
        // A running timer is cancelled, so that it stops ticking and a later start has it alone.
        stopTimer();
        sourceMileage = -1;
        rawMileage = -1;
        prevSourceMileage = 0L;
        sourceConsumption = -1;
        rawConsumption = -1;
        mileages = new long[8];
        consumptions = new double[8];
        avgConsumptions = new double[5];
        sumAvgSpeeds = new double[4];
        numAvgSpeeds = new long[4];
        avgSpeeds = new double[4];
        zeroInstConsumption = true;
        instConsumption = 0D;
        consumptionDifference = 0D;
        consumptionEven = false;
        consumptionForFuelLevel = 0D;
        dataLoaded = false;
        log.end();
    }

    /**
     * Writes the current totals through saveDataInternal; it is reached from the timer thread and
     * from the stop handler.
     */
    public void saveData() {
        log.start("saveData");
        if (dataLoaded) {
            saveDataInternal(lastEngineStopDate, tripHours, tripMinutes, tripSeconds, mileages[0], mileages[1], mileages[2], mileages[3],
                    mileages[4], mileages[5], mileages[6], mileages[7], consumptions[0], consumptions[1], consumptions[2], consumptions[3],
                    consumptions[4], consumptions[5], consumptions[6], consumptions[7], sumAvgSpeeds[0], sumAvgSpeeds[1], sumAvgSpeeds[2],
                    sumAvgSpeeds[3], numAvgSpeeds[0], numAvgSpeeds[1], numAvgSpeeds[2], numAvgSpeeds[3]);
        } else {
            log.info("saveData ignored because data was not loaded");
        }
        log.end();
    }

    /**
     * Cancelling stops further ticks; the fields are cleared so that the null checks here and in
     * startTimer see no timer.
     */
    public void stopTimer() {
        log.start("stopTimer");
        if (timer != null) {
            synchronized (lock) {
                timer.cancel();
                timer = null;
                timerTick = null;
            }
        }
        log.end();
    }

    /**
     * The unit code chosen by updateInstConsumption goes out both in the event and as the unit
     * extra.
     */
    private void sendInstConsumptionIntent(int unit) {
        log.start("sendInstConsumptionIntent", "unit: ", unit);
        fireVarargsEvent("com.fentevik.intent.canmessage.BC_INST_CONSUMPT", false, instConsumption, unit);
        if (service != null) {
            final Intent intent = new Intent("com.fentevik.intent.canmessage.BC_INST_CONSUMPT").
                    putExtra("value", instConsumption).
                    putExtra("unit", unit);
            service.sendBroadcast(intent);
        } else {
            log.error("service is null");
        }
        log.end();
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    protected CarInfoEvent newEvent(String action) {
        return new CarInfoEvent(action);
    }

    /**
     * Clears only mileages[i]; the average-consumption pair at i + 4 is kept, unlike in
     * resetUserBc.
     */
    public void resetUserMileage(int i) {
        log.start("resetUserMileage", "index: ", i);
        mileages[i] = 0L;
        sendInitialIntents(false);
        log.end();
    }

    public void setEngineCoolantTemp(int newCoolantTemp) {
        log.start("setEngineCoolantTemp", "newCoolantTemp: ", newCoolantTemp);
        if (engineCoolantTemp == newCoolantTemp) {
            log.end("engineCoolantTemp = newCoolantTemp - returning");
            return;
        }
        engineCoolantTemp = newCoolantTemp;
        log.verbose("engineCoolantTemp is now: ", engineCoolantTemp);
        sendIntIntent("com.fentevik.intent.canmessage.COOLANT_TEMP", newCoolantTemp, false, true);
        log.end();
    }

    public void setConsumption(long newConsumption) {
        log.start("setConsumption", "newConsumption: ", newConsumption, "; rawConsumption: ", rawConsumption, "; sourceConsumption: ",
                sourceConsumption, "; tripConsumption: ", consumptions[0]);
        // Exact repeats of the raw counter are ignored before any arithmetic.
        if (rawConsumption == newConsumption) {
            log.end("rawConsumption = newConsumption - returning");
            return;
        }
        rawConsumption = newConsumption;
        log.verbose("rawConsumption is now: ", rawConsumption);
        // Scaled by 1/32768: a raw 65536 gives 2.0, and a following 65600 gives 2.001953125, a
        // delta of 0.001953125.
        double cons = (double) newConsumption / 32768.0D;
        log.verbose("cons is: ", cons);
        final double delta = cons - sourceConsumption;
        log.verbose("delta is: ", delta);
        // With no baseline (-1 after construction, reset or accessory off) or a counter that went
        // backwards, the reading only becomes the new baseline and nothing is added.
        if (sourceConsumption == -1 || delta < 0) {
            log.verbose("sourceConsumption = -1 or delta < 0 - returning");
            sourceConsumption = cons;
            log.end("sourceConsumption is now: ", sourceConsumption);
            return;
        }
        double prevSourceConsumpt = sourceConsumption;
        log.verbose("prevSourceConsumpt is now: ", prevSourceConsumpt);
        sourceConsumption = cons;
        log.verbose("sourceConsumption is now: ", sourceConsumption);
        // All eight totals grow by the same delta; only the resets of single entries make them
        // differ.
        for (int i = 0; i < 8; i++) {
            consumptions[i] = consumptions[i] + delta;
        }
        log.verbose("tripConsumption is now: ", consumptions[0]);
        sendMultiDoubleIntent("com.fentevik.intent.canmessage.BC_CONSUMPT", consumptions);
        updateAvgConsumption();
        log.verbose("consumptionEven: ", consumptionEven);
        // Readings are taken in pairs: the first stores its delta, and the second passes both
        // deltas with the scaled mileage gained since the previous pair to updateInstConsumption.
        // Example: deltas 0.002 and 0.003 with 100 mileage units give 0.005 over 100.
        if (consumptionEven) {
            updateInstConsumption(consumptionDifference + sourceConsumption - prevSourceConsumpt, sourceMileage - prevSourceMileage);
            prevSourceMileage = sourceMileage;
            log.verbose("prevSourceMileage is now: ", prevSourceMileage);
            consumptionEven = false;
        } else {
            consumptionDifference = sourceConsumption - prevSourceConsumpt;
            log.verbose("consumptionDifference is now: ", consumptionDifference);
            consumptionEven = true;
        }
        log.end();
    }

    public void setMileage(long newMileage) {
        log.start("setMileage", "newMileage: ", newMileage, "; rawMileage: ", rawMileage, "; sourceMileage: ", sourceMileage,
                "; tripMileage: ", mileages[0]);
        if (rawMileage == newMileage) {
            log.end("rawMileage = newMileage - returning");
            return;
        }
        rawMileage = newMileage;
        log.verbose("rawMileage is now: ", rawMileage);
        // Long division by 64 drops the remainder: raw 640 and raw 700 both give 10, so a new raw
        // value can still yield a delta of 0, which is added and broadcast.
        newMileage /= 64;
        log.verbose("newMileage is now: ", newMileage);
        final long delta = newMileage - sourceMileage;
        log.verbose("delta is: ", delta);
        // Same baseline rule as in setConsumption: no baseline or a backwards counter only
        // rebases.
        if (sourceMileage == -1 || delta < 0) {
            log.verbose("sourceMileage = -1 or delta < 0 - returning");
            sourceMileage = newMileage;
            log.end("sourceMileage is now: ", sourceMileage);
            return;
        }
        sourceMileage = newMileage;
        log.verbose("sourceMileage is now: ", sourceMileage);
        for (int i = 0; i < 8; i++) {
            mileages[i] = mileages[i] + delta;
        }
        sendMileageIntent();
        log.end();
    }

    /**
     * Clears only consumptions[i]; mileage and averages are left as they are.
     */
    public void resetUserConsumption(int i) {
        log.start("resetUserConsumption", "index: ", i);
        consumptions[i] = 0D;
        sendInitialIntents(false);
        log.end();
    }

    public boolean isFuelSaving() {
        return fuelSaving;
    }

    /**
     * When set, a 0 reading goes through updateInstConsumption at once; when cleared, the next
     * computed value appears only after the next full pair in setConsumption.
     */
    private void setZeroInstConsumption(boolean newZeroInstConsumption) {
        log.start("setZeroInstConsumption", "zeroConsumption: ", newZeroInstConsumption);
        zeroInstConsumption = newZeroInstConsumption;
        if (zeroInstConsumption) {
            updateInstConsumption(0D, 0);
        }
        log.end();
    }

    public double getFuelLevel() {
        return fuelLevel;
    }

    public void setVoltage(double newVoltage) {
        log.start("setVoltage", "newVoltage: ", newVoltage);
        // Exact double comparison; any different value is stored and broadcast.
        if (voltage == newVoltage) {
            log.verbose("voltage = newVoltage - returning");
            log.end();
            return;
        }
        voltage = newVoltage;
        log.verbose("voltage is now: ", voltage);
        sendDoubleIntent("com.fentevik.intent.canmessage.BC_VOLTAGE", newVoltage, false, true);
        log.end();
    }

    /**
     * Clears the sum, count and mean for counter i; new samples start a fresh mean once
     * mileages[i] exceeds 500.
     */
    public void resetUserAvgSpeed(int i) {
        log.start("resetUserAvgSpeed", "index: ", i);
        sumAvgSpeeds[i] = 0D;
        numAvgSpeeds[i] = 0L;
        avgSpeeds[i] = 0D;
        sendInitialIntents(false);
        log.end();
    }

    public void setSpeed(double newSpeed) {
        log.start("setSpeed", "newSpeed: ", newSpeed);
        // An unchanged speed is not rebroadcast but still counts as an average-speed sample, so
        // every call weighs the same.
        if (speed == newSpeed) {
            log.verbose("speed = newSpeed - updating avg speed and returning");
            updateAvgSpeed();
            log.end();
            return;
        }
        speed = newSpeed;
        log.verbose("speed is now: ", speed);
        sendDoubleIntent("com.fentevik.intent.canmessage.BC_SPEED", newSpeed, false, true);
        updateAvgSpeed();
        log.end();
    }

    /**
     * Rebroadcasts all counter figures so listeners match the current totals after a load or
     * reset; trip time is included only when asked, as resetTrip and engine start do and the user
     * resets do not.
     */
    private void sendInitialIntents(boolean sendTripTimeIntent) {
        log.start("sendInitialIntents", "sendTripTimeIntent: ", sendTripTimeIntent);
        if (sendTripTimeIntent) {
            sendTripTimeIntent();
        }
        sendMileageIntent();
        sendMultiDoubleIntent("com.fentevik.intent.canmessage.BC_CONSUMPT", consumptions);
        sendMultiDoubleIntent("com.fentevik.intent.canmessage.BC_AVG_CONSUMPT", avgConsumptions);
        sendMultiDoubleIntent("com.fentevik.intent.canmessage.BC_AVG_SPEED", avgSpeeds);
        log.end();
    }

    public void setFuelSaving(boolean newFuelSaving) {
        log.start("setFuelSaving", "newFuelSaving: ", newFuelSaving);
        if (fuelSaving == newFuelSaving) {
            log.end("fuelSaving = newFuelSaving - returning");
            return;
        }
        fuelSaving = newFuelSaving;
        log.verbose("fuelSaving is now: ", fuelSaving);
        // While fuel saving is on, the instantaneous reading is forced to 0; switching it off lets
        // computed values through again.
        setZeroInstConsumption(fuelSaving);
        sendBooleanIntent("com.fentevik.intent.canmessage.BC_FUEL_SAVING", newFuelSaving, false, true);
        log.end();
    }

    public int getEngineCoolantTemp() {
        return engineCoolantTemp;
    }

    /**
     * Clears the totals at i + 4 and avgConsumptions[i]; the user mileage and consumption at i
     * remain. i must be 0 to 3, and i = 0 clears the system totals at index 4 together with
     * avgConsumptions[0].
     */
    public void resetUserAvgConsumption(int i) {
        log.start("resetUserAvgConsumption", "index: ", i);
        mileages[i + 4] = 0L;
        consumptions[i + 4] = 0D;
        avgConsumptions[i] = 0D;
        sendInitialIntents(false);
        log.end();
    }

    private void saveDataInternal(long lastEngineStopTime, int tripHours, int tripMinutes, int tripSeconds, long tripMileage, long bcUserMileage1, long bcUserMileage2, long bcUserMileage3,
            long bcSystemMileage, long bcUserMileageForAvg1, long bcUserMileageForAvg2,
            long bcUserMileageForAvg3, double tripConsumption, double bcUserConsumption1,
            double bcUserConsumption2, double bcUserConsumption3, double bcSystemConsumption,
            double bcUserConsumptionForAvg1, double bcUserConsumptionForAvg2, double bcUserConsumptionForAvg3,
            double bcTripSumAvgSpeed, double bcUserSumAvgSpeed1, double bcUserSumAvgSpeed2,
            double bcUserSumAvgSpeed3, long bcTripNumAvgSpeed, long bcUserNumAvgSpeed1,
            long bcUserNumAvgSpeed2, long bcUserNumAvgSpeed3) {
        // Doubles are written as strings to match loadData; apply() queues the write without
        // waiting for it.
        log.start(LogLevel.DEBUG, "saveDataInternal");
        log.debug(
                buildDataString(new StringBuilder("Data to save:\n"), lastEngineStopTime, tripHours, tripMinutes, tripSeconds, tripMileage, bcUserMileage1, bcUserMileage2, bcUserMileage3,
                        bcSystemMileage, bcUserMileageForAvg1, bcUserMileageForAvg2, bcUserMileageForAvg3, tripConsumption, bcUserConsumption1, bcUserConsumption2, bcUserConsumption3,
                        bcSystemConsumption, bcUserConsumptionForAvg1, bcUserConsumptionForAvg2, bcUserConsumptionForAvg3, bcTripSumAvgSpeed, bcUserSumAvgSpeed1,
                        bcUserSumAvgSpeed2, bcUserSumAvgSpeed3, bcTripNumAvgSpeed, bcUserNumAvgSpeed1, bcUserNumAvgSpeed2, bcUserNumAvgSpeed3));
        if (service != null) {
            final SharedPreferences.Editor editor = service.getSharedPreferences("bc_values", Context.MODE_PRIVATE).edit();
            editor.putLong("lastEngineStopDate", lastEngineStopTime);
            editor.putInt("tripHours", tripHours);
            editor.putInt("tripMinutes", tripMinutes);
            editor.putInt("tripSeconds", tripSeconds);
            editor.putLong("tripMileage", tripMileage);
            editor.putLong("userMileage1", bcUserMileage1);
            editor.putLong("userMileage2", bcUserMileage2);
            editor.putLong("userMileage3", bcUserMileage3);
            editor.putLong("systemMileage", bcSystemMileage);
            editor.putLong("userMileageForAvg1", bcUserMileageForAvg1);
            editor.putLong("userMileageForAvg2", bcUserMileageForAvg2);
            editor.putLong("userMileageForAvg3", bcUserMileageForAvg3);
            editor.putString("tripConsumption", String.valueOf(tripConsumption));
            editor.putString("userConsumption1", String.valueOf(bcUserConsumption1));
            editor.putString("userConsumption2", String.valueOf(bcUserConsumption2));
            editor.putString("userConsumption3", String.valueOf(bcUserConsumption3));
            editor.putString("systemConsumption", String.valueOf(bcSystemConsumption));
            editor.putString("userConsumptionForAvg1", String.valueOf(bcUserConsumptionForAvg1));
            editor.putString("userConsumptionForAvg2", String.valueOf(bcUserConsumptionForAvg2));
            editor.putString("userConsumptionForAvg3", String.valueOf(bcUserConsumptionForAvg3));
            editor.putString("tripSumAvgSpeed", String.valueOf(bcTripSumAvgSpeed));
            editor.putString("userSumAvgSpeed1", String.valueOf(bcUserSumAvgSpeed1));
            editor.putString("userSumAvgSpeed2", String.valueOf(bcUserSumAvgSpeed2));
            editor.putString("userSumAvgSpeed3", String.valueOf(bcUserSumAvgSpeed3));
            editor.putLong("tripNumAvgSpeed", bcTripNumAvgSpeed);
            editor.putLong("userNumAvgSpeed1", bcUserNumAvgSpeed1);
            editor.putLong("userNumAvgSpeed2", bcUserNumAvgSpeed2);
            editor.putLong("userNumAvgSpeed3", bcUserNumAvgSpeed3);
            editor.apply();
            log.end(LogLevel.DEBUG);
        } else {
            log.end(LogLevel.ERROR, "service is null");
        }
    }

    private void updateInstConsumption(double consumpt, long milesPassed) {
        log.start("updateInstConsumption", "consumpt: ", consumpt, ", mileage: ", milesPassed);
        // All fuel passed here counts toward the fuel-level check in setFuelLevel, even while the
        // displayed value is forced to 0.
        consumptionForFuelLevel += consumpt;
        int unit;
        // At a speed of 13 or below the value is consumpt * 3600, so 0.001 gives 3.6 with unit 0.
        // Above it, the value is per distance: 0.01 over 100 gives 0.01 / 100 * 100000 = 10 with
        // unit 1, and with no distance the previous value is kept.
        if (speed <= 13D) {
            unit = 0;
            log.verbose("unit: ", unit, ", zeroInstConsumption: ", zeroInstConsumption);
            instConsumption = zeroInstConsumption ? 0D : consumpt * 3600;
        } else {
            unit = 1;
            log.verbose("unit: ", unit, ", zeroInstConsumption: ", zeroInstConsumption);
            if (zeroInstConsumption) {
                instConsumption = 0D;
            } else if (milesPassed > 0) {
                instConsumption = consumpt / milesPassed * 100000;
            }
        }
        log.verbose("instConsumption is now: ", instConsumption);
        // Sent even when the value did not change.
        sendInstConsumptionIntent(unit);
        log.end();
    }

    private void sendMultiDoubleIntent(String action, double[] array) {
        log.start("sendMultiDoubleIntent", "action: ", action);
        // Reads array[0] to array[3], so the array needs at least four entries and entries past
        // index 3 are never sent.
        fireVarargsEvent(action, false, array[0], array[1], array[2], array[3]);
        if (service != null) {
            final Intent intent = new Intent(action).
                    putExtra("value_bc_trip", array[0]).
                    putExtra("value_bc_user_1", array[1]).
                    putExtra("value_bc_user_2", array[2]).
                    putExtra("value_bc_user_3", array[3]);
            service.sendBroadcast(intent);
        } else {
            log.error("service is null");
        }
        log.end();
    }

    private StringBuilder buildDataString(StringBuilder stringBuilder, long lastEngineStopTime, int tripHours, int tripMinutes, int tripSeconds, long tripMileage,
            long bcUserMileage1, long bcUserMileage2, long bcUserMileage3, long bcSystemMileage, long bcUserMileageForAvg1,
            long bcUserMileageForAvg2, long bcUserMileageForAvg3, double tripConsumption, double bcUserConsumption1,
            double bcUserConsumption2, double bcUserConsumption3, double bcSystemConsumption, double bcUserConsumptionForAvg1,
            double bcUserConsumptionForAvg2, double bcUserConsumptionForAvg3, double bcTripSumAvgSpeed, double bcUserSumAvgSpeed1,
            double bcUserSumAvgSpeed2, double bcUserSumAvgSpeed3, long bcTripNumAvgSpeed, long bcUserNumAvgSpeed1,
            long bcUserNumAvgSpeed2, long bcUserNumAvgSpeed3) {
        // Writes one key=value line per value, using the same keys as the preferences, and returns
        // the same builder for the log call.
        stringBuilder.append("lastEngineStopDate=").append(lastEngineStopTime).append("\n");
        stringBuilder.append("tripHours=").append(tripHours).append("\n");
        stringBuilder.append("tripMinutes=").append(tripMinutes).append("\n");
        stringBuilder.append("tripSeconds=").append(tripSeconds).append("\n");
        stringBuilder.append("tripMileage=").append(tripMileage).append("\n");
        stringBuilder.append("userMileage1=").append(bcUserMileage1).append("\n");
        stringBuilder.append("userMileage2=").append(bcUserMileage2).append("\n");
        stringBuilder.append("userMileage3=").append(bcUserMileage3).append("\n");
        stringBuilder.append("systemMileage=").append(bcSystemMileage).append("\n");
        stringBuilder.append("userMileageForAvg1=").append(bcUserMileageForAvg1).append("\n");
        stringBuilder.append("userMileageForAvg2=").append(bcUserMileageForAvg2).append("\n");
        stringBuilder.append("userMileageForAvg3=").append(bcUserMileageForAvg3).append("\n");
        stringBuilder.append("tripConsumption=").append(tripConsumption).append("\n");
        stringBuilder.append("userConsumption1=").append(bcUserConsumption1).append("\n");
        stringBuilder.append("userConsumption2=").append(bcUserConsumption2).append("\n");
        stringBuilder.append("userConsumption3=").append(bcUserConsumption3).append("\n");
        stringBuilder.append("systemConsumption=").append(bcSystemConsumption).append("\n");
        stringBuilder.append("userConsumptionForAvg1=").append(bcUserConsumptionForAvg1).append("\n");
        stringBuilder.append("userConsumptionForAvg2=").append(bcUserConsumptionForAvg2).append("\n");
        stringBuilder.append("userConsumptionForAvg3=").append(bcUserConsumptionForAvg3).append("\n");
        stringBuilder.append("tripSumAvgSpeed=").append(bcTripSumAvgSpeed).append("\n");
        stringBuilder.append("userSumAvgSpeed1=").append(bcUserSumAvgSpeed1).append("\n");
        stringBuilder.append("userSumAvgSpeed2=").append(bcUserSumAvgSpeed2).append("\n");
        stringBuilder.append("userSumAvgSpeed3=").append(bcUserSumAvgSpeed3).append("\n");
        stringBuilder.append("tripNumAvgSpeed=").append(bcTripNumAvgSpeed).append("\n");
        stringBuilder.append("userNumAvgSpeed1=").append(bcUserNumAvgSpeed1).append("\n");
        stringBuilder.append("userNumAvgSpeed2=").append(bcUserNumAvgSpeed2).append("\n");
        stringBuilder.append("userNumAvgSpeed3=").append(bcUserNumAvgSpeed3).append("\n");
        return stringBuilder;
    }

    /**
     * Runs on the Timer's thread once per second and advances trip time through updateTripTime.
     */
    private class TimerTick extends TimerTask {

        @Override
        public void run() {
            updateTripTime();
        }
    }
}
