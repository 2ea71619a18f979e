/*
 * Gives typed, lenient reads over the plugin's menu YAML document, fetched from the plugin on
 * every call. Each getter reads the raw object and converts it, accepting numbers, booleans or
 * their text forms. A missing or unparseable value returns the fallback rather than throwing. Slot
 * readers turn configured slots into zero-based indexes according to Settings.SlotIndexing, which
 * defaults to one-based.
 */
package me.meltalia.beastmcmmoiredeem.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.lib.boostedyaml.block.implementation.Section;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

final class GuiMenuConfig {

    private final BeastMcMMORedeemPlugin pl;

    GuiMenuConfig(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    /**
     * A key holding an empty list or empty string still counts as existing; only a missing key or
     * null value does not.
     */
    boolean exists(String path) {
        return path != null && menu().get(path) != null;
    }

    boolean isSection(String path) {
        return path != null && menu().isSection(path);
    }

    Section section(String path) {
        return isSection(path) ? menu().getSection(path) : null;
    }

    /**
     * Any non-null value is stringified, so numbers and lists come back as their toString text.
     */
    String rawString(String path, String fallback) {
        Object rawValue = menu().get(path);
        if (rawValue == null) {
            return fallback;
        }
        return String.valueOf(rawValue);
    }

    String string(String path, String fallback, String... replacements) {
        return pl.getMessenger().format(rawString(path, fallback), replacements);
    }

    boolean bool(String path, boolean fallback) {
        Object rawValue = menu().get(path);
        if (rawValue instanceof Boolean) {
            return (Boolean) rawValue;
        }
        if (rawValue == null) {
            return fallback;
        }
        // Text other than "true" in any case, such as "yes", reads as false rather than as the
        // fallback.
        return Boolean.parseBoolean(String.valueOf(rawValue));
    }

    int integer(String path, int fallback) {
        Object rawValue = menu().get(path);
        if (rawValue instanceof Number) {
            // Decimals are truncated, e.g. 2.9 gives 2. Text with spaces, such as " 5", fails to
            // parse and gives the fallback.
            return ((Number) rawValue).intValue();
        }
        if (rawValue == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(String.valueOf(rawValue));
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }

    double decimal(String path, double fallback) {
        Object rawValue = menu().get(path);
        if (rawValue instanceof Number) {
            return ((Number) rawValue).doubleValue();
        }
        if (rawValue == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(String.valueOf(rawValue));
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }

    List<String> rawStringList(String path) {
        Object rawValue = menu().get(path);
        List<String> values = new ArrayList<>();
        // A list yields one string per element, with nulls as empty strings. A scalar becomes a
        // one-element list, and a missing key gives a new empty list, never null.
        if (rawValue instanceof List) {
            for (Object value : (List<?>) rawValue) {
                values.add(value == null ? "" : String.valueOf(value));
            }
            return values;
        }
        if (rawValue != null) {
            values.add(String.valueOf(rawValue));
        }
        return values;
    }

    List<String> stringList(String path, String... replacements) {
        List<String> lines = rawStringList(path);
        List<String> formatted = new ArrayList<>();
        for (String line : lines) {
            formatted.add(pl.getMessenger().format(line, replacements));
        }
        return formatted;
    }

    List<Integer> intList(String path, List<Integer> fallback) {
        Object rawValue = menu().get(path);
        // Any non-list value, even a single number, gives a copy of the fallback.
        if (!(rawValue instanceof List)) {
            return fallback == null ? new ArrayList<>() : new ArrayList<>(fallback);
        }

        List<Integer> values = new ArrayList<>();
        for (Object value : (List<?>) rawValue) {
            Integer parsed = parseInteger(value, null);
            if (parsed != null) {
                values.add(parsed);
            }
        }
        // Unparseable elements are dropped. If none survive, the fallback is copied instead, e.g.
        // [a, b] with fallback [0] gives [0].
        return values.isEmpty() && fallback != null ? new ArrayList<>(fallback) : values;
    }

    /**
     * Only parsed config values are converted; the fallback is already zero-based and returned as
     * is. E.g. under one-based indexing a configured 1 gives 0.
     */
    int slot(String path, int fallbackZeroBased) {
        Object rawValue = menu().get(path);
        Integer parsed = parseInteger(rawValue, null);
        if (parsed == null) {
            return fallbackZeroBased;
        }
        return convertSlot(parsed);
    }

    List<Integer> slots(String path, List<Integer> fallbackZeroBased) {
        // The Slots list wins; a lone Slot is used only when the list is absent or yields nothing.
        List<Integer> configured = intList(path + ".Slots", null);
        if (configured.isEmpty() && exists(path + ".Slot")) {
            configured.add(integer(path + ".Slot", 0));
        }
        if (configured.isEmpty()) {
            return fallbackZeroBased == null ? new ArrayList<>() : new ArrayList<>(fallbackZeroBased);
        }

        List<Integer> converted = new ArrayList<>();
        for (Integer slot : configured) {
            if (slot != null) {
                // No nulls reach this point, since intList only adds parsed values.
                converted.add(convertSlot(slot));
            }
        }
        return converted;
    }

    List<String> keys(String path) {
        Section section = section(path);
        if (section == null) {
            // Returns an immutable empty list when the path is not a section, so callers must not
            // add to it.
            return Collections.emptyList();
        }

        List<String> keys = new ArrayList<>();
        for (Object key : section.getKeys()) {
            if (key != null) {
                keys.add(String.valueOf(key));
            }
        }
        return keys;
    }

    String applyPlaceholders(String value, String... replacements) {
        String formatted = value == null ? "" : value;
        if (replacements == null) {
            return formatted;
        }
        // Replacements are key/value pairs applied in order, and an odd trailing key is ignored.
        // E.g. ("%a%", "1", "%b%") replaces only %a%.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            formatted = formatted.replace(replacements[i], replacements[i + 1]);
        }
        return formatted;
    }

    private int convertSlot(int configuredSlot) {
        return isOneBasedSlots() ? configuredSlot - 1 : configuredSlot;
    }

    private boolean isOneBasedSlots() {
        // Anything other than ZERO_BASED, ZERO or 0 (any case) counts as one-based, including a
        // missing setting.
        String value = rawString("Settings.SlotIndexing", "ONE_BASED");
        return value == null || (!value.equalsIgnoreCase("ZERO_BASED")
                && !value.equalsIgnoreCase("ZERO")
                && !value.equalsIgnoreCase("0"));
    }

    private Integer parseInteger(Object rawValue, Integer fallback) {
        if (rawValue instanceof Number) {
            return ((Number) rawValue).intValue();
        }
        if (rawValue == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(String.valueOf(rawValue));
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }

    private YamlDocument menu() {
        return pl.getMenuConfig();
    }
}
