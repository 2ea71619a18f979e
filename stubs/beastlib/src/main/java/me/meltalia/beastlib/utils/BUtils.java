// Stand-in for BeastLib's me.meltalia.beastlib.utils.BUtils: the base of a plug-in's Utils and its colour helper.
package me.meltalia.beastlib.utils;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.regex.Pattern;

public class BUtils<T> {
    private static final Pattern LEGACY = Pattern.compile("[&\u00a7]([0-9a-fk-or])", Pattern.CASE_INSENSITIVE);
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
            "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
            "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};

    protected final T plugin;

    public BUtils(T plugin) {
        this.plugin = plugin;
    }

    // '&' (and '§') codes become MiniMessage tags, a colour resetting formats as in legacy text; then all become '§' codes.
    public static String setColor(String message) {
        if (message == null) {
            return null;
        }
        String tagged = LEGACY.matcher(message).replaceAll(match -> {
            int code = CODES.indexOf(Character.toLowerCase(match.group(1).charAt(0)));
            return (code < 16 ? "<reset>" : "") + "<" + TAGS[code] + ">";
        });
        return LegacyComponentSerializer.legacySection().serialize(MiniMessage.miniMessage().deserialize(tagged));
    }
}
