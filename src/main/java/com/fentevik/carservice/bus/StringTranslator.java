/*
 * Maps fixed English texts to localized strings from Android resources. translate looks for an
 * exact match first, then for a key that the text starts with, and otherwise returns the text
 * unchanged. Both tables are static, shared by all callers and start empty, so until init runs,
 * translate returns every input as it is. init clears and refills them from the given
 * ContextWrapper, so calling it again rebuilds them.
 */
package com.fentevik.carservice.bus;

import android.content.ContextWrapper;

import com.droidoncar.core.R;

import java.util.HashMap;
import java.util.Map;

public class StringTranslator {
    /**
     * Whole-text lookups: the key is the exact incoming text and the value is its localized
     * replacement.
     */
    private static Map<String, String> translations;
    /**
     * Keys matched against the start of a text; the rest of the text is kept.
     */
    private static Map<String, String> prefixTranslations;

    static {
        translations = new HashMap<>();
        prefixTranslations = new HashMap<>();
    }

    public static String translate(final String str) {
        // HashMap accepts a null key, so a null str gets past this lookup. It then throws
        // NullPointerException at startsWith if the prefix table has entries, or comes back as
        // null if that table is empty.
        String result = translations.get(str);
        if (result != null) {
            return result;
        }
        // HashMap iteration order is unspecified, so if two keys were both prefixes of one text,
        // which one wins would not be fixed. The keys loaded below never overlap that way.
        for (String k: prefixTranslations.keySet()) {
            if (str.startsWith(k)) {
                // String.replace swaps every occurrence of the key, not only the leading one. With
                // the text "Track 5" and key "Track", the result is the localized label followed
                // by " 5".
                return str.replace(k, prefixTranslations.get(k));
            }
        }
        return str;
    }

    /**
     * Needs a ContextWrapper that can resolve the app's string resources. The strings are read
     * once here, not on each translate call.
     */
    public static void init(ContextWrapper context) {
        // Clearing first means a repeated init replaces the tables instead of mixing old and new
        // entries. Otherwise keys no longer loaded would remain.
        translations.clear();
        prefixTranslations.clear();
        loadStrings(context);
    }

    private static void loadStrings(ContextWrapper context) {
        // Each key must equal the incoming text exactly, including case and spacing, so spelling
        // variants need their own entries pointing to one resource.
        translations.put("SPEC_MUSIC_OFF", context.getString(R.string.stock_msg_spec_music_off));
        translations.put("SPEC_CLIMATE_UP", context.getString(R.string.stock_msg_spec_climate_up));
        translations.put("SPEC_CLIMATE_CENTER", context.getString(R.string.stock_msg_spec_climate_center));
        translations.put("SPEC_CLIMATE_DOWN", context.getString(R.string.stock_msg_spec_climate_down));
        translations.put("Read CD", context.getString(R.string.stock_msg_read_cd));
        translations.put("Eject CD", context.getString(R.string.stock_msg_eject_cd));
        translations.put("Sound Off", context.getString(R.string.stock_msg_sound_off));
        translations.put("Sound Rock", context.getString(R.string.stock_msg_sound_rock));
        translations.put("Sound Disco", context.getString(R.string.stock_msg_sound_disco));
        translations.put("Sound Classic", context.getString(R.string.stock_msg_sound_classic));
        translations.put("Sound Jazz", context.getString(R.string.stock_msg_sound_jazz));
        translations.put("Sound Vocal", context.getString(R.string.stock_msg_sound_vocal));
        translations.put("<Root Album>", context.getString(R.string.stock_msg_root_album));
        translations.put("Album", context.getString(R.string.stock_msg_album));
        translations.put("CD Info", context.getString(R.string.stock_msg_cd_info));
        // Case variants such as "CD Info" and "CD info" are separate keys mapped to the same
        // string.
        translations.put("CD info", context.getString(R.string.stock_msg_cd_info));
        translations.put("Memory-FM", context.getString(R.string.stock_msg_memory_fm));
        translations.put("Random on", context.getString(R.string.stock_msg_random_on));
        translations.put("Random On", context.getString(R.string.stock_msg_random_on));
        translations.put("Random off", context.getString(R.string.stock_msg_random_off));
        translations.put("Random Off", context.getString(R.string.stock_msg_random_off));
        translations.put("Random album", context.getString(R.string.stock_msg_random_album));
        translations.put("Random Album", context.getString(R.string.stock_msg_random_album));
        translations.put("Random CD", context.getString(R.string.stock_msg_random_cd));
        translations.put("Search", context.getString(R.string.stock_msg_search));
        translations.put("Extern In", context.getString(R.string.stock_msg_external_in));
        translations.put("Aux", context.getString(R.string.stock_msg_aux));
        translations.put("AUX", context.getString(R.string.stock_msg_aux));
        translations.put("PTY", context.getString(R.string.stock_msg_pty));
        translations.put("News", context.getString(R.string.stock_msg_news));
        translations.put("Actual", context.getString(R.string.stock_msg_actual));
        translations.put("Service", context.getString(R.string.stock_msg_service));
        translations.put("Sport", context.getString(R.string.stock_msg_sport));
        translations.put("Education", context.getString(R.string.stock_msg_education));
        translations.put("Literatur", context.getString(R.string.stock_msg_literature));
        translations.put("Culture", context.getString(R.string.stock_msg_culture));
        translations.put("Science", context.getString(R.string.stock_msg_science));
        translations.put("Entertainment", context.getString(R.string.stock_msg_entertainment));
        translations.put("Pop", context.getString(R.string.stock_msg_pop));
        translations.put("Rock", context.getString(R.string.stock_msg_rock));
        translations.put("Light Music", context.getString(R.string.stock_msg_light_music));
        translations.put("Light Classic", context.getString(R.string.stock_msg_light_classic));
        translations.put("Serious Classic", context.getString(R.string.stock_msg_serious_classic));
        translations.put("Special Music", context.getString(R.string.stock_msg_special_music));
        translations.put("Weather", context.getString(R.string.stock_msg_weather));
        translations.put("Economics", context.getString(R.string.stock_msg_economics));
        translations.put("Children", context.getString(R.string.stock_msg_children));
        translations.put("Social", context.getString(R.string.stock_msg_social));
        translations.put("Religion", context.getString(R.string.stock_msg_religion));
        translations.put("Call screening", context.getString(R.string.stock_msg_call_screening));
        translations.put("Travel Info", context.getString(R.string.stock_msg_travel_info));
        translations.put("Leisure", context.getString(R.string.stock_msg_leisure));
        translations.put("Jazz", context.getString(R.string.stock_msg_jazz));
        translations.put("Country", context.getString(R.string.stock_msg_country));
        translations.put("National", context.getString(R.string.stock_msg_national));
        translations.put("Oldies", context.getString(R.string.stock_msg_oldies));
        translations.put("Folklore", context.getString(R.string.stock_msg_folklore));
        translations.put("Feature", context.getString(R.string.stock_msg_feature));
        translations.put("none", context.getString(R.string.stock_msg_no_pty));
        translations.put("Climate", context.getString(R.string.stock_msg_climate_control));
        translations.put("Air distribution", context.getString(R.string.stock_msg_air_distribution));
        translations.put("Automatic blower", context.getString(R.string.stock_msg_automatic_blower));
        translations.put("Air distribut.", context.getString(R.string.stock_msg_air_distribution));
        translations.put("AC", context.getString(R.string.stock_msg_conditioner));
        translations.put("Autom. blower", context.getString(R.string.stock_msg_automatic_blower));
        translations.put("Auto. recirc", context.getString(R.string.stock_msg_automatic_recirculation));
        // This resource holds several lines separated by |. The | is escaped because split takes a
        // regular expression, where a bare | is an empty alternation that would split between
        // every character. Each piece is keyed by the English line it replaces, and a resource
        // with fewer pieces throws ArrayIndexOutOfBoundsException during init.
        translations.put("Air conditioning", context.getString(R.string.stock_msg_air_conditioning_on_off).split("\\|")[0]);
        translations.put("on / off", context.getString(R.string.stock_msg_air_conditioning_on_off).split("\\|")[1]);
        // Same scheme with four pieces, indices 0 to 3 in order.
        translations.put("Automatic", context.getString(R.string.stock_msg_automatic_recirculation_air_control_at_bad_outside_air).split("\\|")[0]);
        translations.put("recirculation air", context.getString(R.string.stock_msg_automatic_recirculation_air_control_at_bad_outside_air).split("\\|")[1]);
        translations.put("control at bad", context.getString(R.string.stock_msg_automatic_recirculation_air_control_at_bad_outside_air).split("\\|")[2]);
        translations.put("outside air", context.getString(R.string.stock_msg_automatic_recirculation_air_control_at_bad_outside_air).split("\\|")[3]);
        translations.put("\uA504Strong", context.getString(R.string.stock_msg_strong));
        translations.put("\uA506Strong", context.getString(R.string.stock_msg_strong));
        translations.put("\uA504Normal", context.getString(R.string.stock_msg_normal));
        translations.put("\uA506Normal", context.getString(R.string.stock_msg_normal));
        translations.put("\uA504Weak", context.getString(R.string.stock_msg_weak));
        translations.put("\uA505Weak", context.getString(R.string.stock_msg_weak));

        // For prefix keys, the matched label is replaced and the remaining characters are kept as
        // they are.
        prefixTranslations.put("Fader", context.getString(R.string.stock_msg_fader));
        prefixTranslations.put("Balance", context.getString(R.string.stock_msg_balance));
        prefixTranslations.put("Bass", context.getString(R.string.stock_msg_bass));
        prefixTranslations.put("Treble", context.getString(R.string.stock_msg_treble));
        prefixTranslations.put("TA Volume", context.getString(R.string.stock_msg_ta_volume));
        prefixTranslations.put("SDVC", context.getString(R.string.stock_msg_sdvc));
        prefixTranslations.put("Ext. In Vol.", context.getString(R.string.stock_msg_external_in_volume));
        prefixTranslations.put("On Volume", context.getString(R.string.stock_msg_on_volume));
        prefixTranslations.put("Track", context.getString(R.string.stock_msg_track));
        prefixTranslations.put("SEEK", context.getString(R.string.stock_msg_seek));
        prefixTranslations.put("MAN", context.getString(R.string.stock_msg_manual));
    }
}
