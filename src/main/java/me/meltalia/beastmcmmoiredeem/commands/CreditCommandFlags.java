/*
 * Reads the trailing arguments of a credit change command into a silent switch, a confirm switch
 * and a list of unrecognised tokens. Flag spellings come from the settings on each call, with "-s"
 * and "--confirm" as defaults. `AdminCommand` uses one parse both to reject bad input and, through
 * `remainingSuggestions`, to offer only the flags not yet typed.
 */
package me.meltalia.beastmcmmoiredeem.commands;

import java.util.ArrayList;
import java.util.List;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

final class CreditCommandFlags {

    private final boolean silent;
    private final boolean confirmed;
    private final List<String> invalidFlags;

    private CreditCommandFlags(boolean silent, boolean confirmed, List<String> invalidFlags) {
        this.silent = silent;
        this.confirmed = confirmed;
        this.invalidFlags = invalidFlags;
    }

    /**
     * Matching ignores case and repeats are allowed. Every other token, including an empty string,
     * is kept in order as invalid. For example, tokens "-S", "x" set silent and leave "x" invalid.
     */
    static CreditCommandFlags parse(BeastMcMMORedeemPlugin pl, String[] args, int startIndex) {
        boolean silent = false;
        boolean confirmed = false;
        List<String> invalidFlags = new ArrayList<String>();
        String silentFlag = silentFlag(pl);
        String confirmFlag = confirmFlag(pl);

        for (int index = startIndex; index < args.length; index++) {
            String value = args[index];
            if (value.equalsIgnoreCase(silentFlag)) {
                silent = true;
            } else if (value.equalsIgnoreCase(confirmFlag)) {
                confirmed = true;
            } else {
                invalidFlags.add(value);
            }
        }

        return new CreditCommandFlags(silent, confirmed, invalidFlags);
    }

    /**
     * Invalid tokens are ignored here; only flags already present are left out of the suggestions.
     */
    static List<String> remainingSuggestions(BeastMcMMORedeemPlugin pl, String[] args, int startIndex) {
        CreditCommandFlags parsed = parse(pl, args, startIndex);
        List<String> suggestions = new ArrayList<String>();
        if (!parsed.isSilent()) {
            suggestions.add(silentFlag(pl));
        }
        if (!parsed.isConfirmed()) {
            suggestions.add(confirmFlag(pl));
        }
        return suggestions;
    }

    static String silentFlag(BeastMcMMORedeemPlugin pl) {
        return pl.getSettings().getString("Settings.Commands.SilentFlag", "-s");
    }

    static String confirmFlag(BeastMcMMORedeemPlugin pl) {
        return pl.getSettings().getString("Settings.Commands.Confirmations.ConfirmFlag", "--confirm");
    }

    boolean isSilent() {
        return silent;
    }

    boolean isConfirmed() {
        return confirmed;
    }

    boolean isValid() {
        return invalidFlags.isEmpty();
    }

    String invalidFlagsText() {
        // Tokens are joined with ", ", so "a" and "b" become "a, b"; with no invalid tokens the
        // text is empty.
        if (invalidFlags.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String flag : invalidFlags) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(flag);
        }
        return builder.toString();
    }
}
