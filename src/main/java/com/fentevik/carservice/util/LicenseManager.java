/*
 * Checks a stored license key against one derived from the username and the device serial number.
 * Both public methods read "license_key" and "license_username" from the default preferences. They
 * hash the username and the serial, each with a fixed suffix, into key1 and key2, then hash key1,
 * a third suffix and key2, and compare the lowercase hex result with the stored key.
 * startDevManagerIfLicensed posts a dev-manager start event on success and opens the activation
 * screen on any failure; isLicenseValid only reports the outcome.
 */
package com.fentevik.carservice.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fentevik.carservice.ActivateActivity;
import com.fentevik.carservice.CANService;
import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.event.ButtonEvent;
import com.fentevik.carservice.bus.EventBus;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Handles the license key of the software product
 */
public class LicenseManager {

    /**
     * Starts the development manager if the license-key is valid.
     * 
     * This method only launches the {@link ActivateActivity} if the app is not activated yet.
     * 
     * @param context
     *            - the service of the app
     * @param deviceSerialNumber
     *            - the serial number of the device
     */
    public static void startDevManagerIfLicensed(final CANService context, final String deviceSerialNumber) {
        // Retrieve values from preferences
        final SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String licenseKey = sharedprefs.getString("license_key", "");
        final String username = sharedprefs.getString("license_username", "");

        // Any empty input counts as unlicensed and is not hashed.
        if ((!"".equals(licenseKey)) && (!"".equals(username)) && (!"".equals(deviceSerialNumber))) {
            final String key1 = sha256Hex(username + "USERNAME_SALT_PLACEHOLDER");
            final String key2 = sha256Hex(deviceSerialNumber + "SERIAL_SALT_PLACEHOLDER");

            // An empty hash means SHA-256 or UTF-8 was unavailable, so the key cannot be derived.
            if ((!"".equals(key1)) && (!"".equals(key2))) {
                final String calculatedLicenseKey = sha256Hex(key1 + "LICENSE_SALT_PLACEHOLDER" + key2);

                // The comparison is exact and case-sensitive, so the stored key must be lowercase
                // hex as sha256Hex produces it.
                if (calculatedLicenseKey.equals(licenseKey)) {
                    final ButtonEvent event = new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_START");
                    EventBus.getInstance().post(event);

                } else {
                    launchActivation(context);
                }
            } else {
                launchActivation(context);
            }
        } else {
            launchActivation(context);
        }
    }

    public static boolean isLicenseValid(final ActivateActivity context) {
        final SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String licenseKey = sharedprefs.getString("license_key", "");
        final String username = sharedprefs.getString("license_username", "");
        // Here the serial comes from DeviceState rather than from a parameter.
        final String deviceSerialNumber = DeviceState.getInstance().getSerialNumber();

        boolean result = false;

        if ((!"".equals(licenseKey)) && (!"".equals(username)) && (!"".equals(deviceSerialNumber))) {
            final String key1 = sha256Hex(username + "USERNAME_SALT_PLACEHOLDER");
            final String key2 = sha256Hex(deviceSerialNumber + "SERIAL_SALT_PLACEHOLDER");

            if ((!"".equals(key1)) && (!"".equals(key2))) {
                final String calculatedLicenseKey = sha256Hex(key1 + "LICENSE_SALT_PLACEHOLDER" + key2);
                result = calculatedLicenseKey.equals(licenseKey);
            }
        }

        return result;
    }

    private static void launchActivation(final CANService context) {
        final Intent intent = new Intent(context, ActivateActivity.class);
        // Keeps the existing flags and adds NEW_TASK, which Android requires when an activity is
        // started from a context that is not an Activity.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String sha256Hex(final String original) {
        if (original == null) {
            // Callers treat "" as failure, so a null input never yields a matching key.
            return "";
        }

        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();

            final byte[] buffer = original.getBytes("UTF-8");
            final byte[] digest = md.digest(buffer);

            final StringBuilder sb = new StringBuilder();
            for (final byte b : digest) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // every byte gives exactly two digits: 0x0A becomes "10a" then "0a", and -1
                // becomes 0x1ff then "ff".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            while (sb.length() < 64) {
                sb.insert(0, '0');
            }
            return sb.toString();

        } catch (final NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Failures return "" instead of throwing, and both callers check for that.
            return "";
        }
    }

}
