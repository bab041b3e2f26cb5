/*
 * Fills notification templates by replacing placeholders for channel name, channel value and
 * signal strength, each of which also has an alternative name.
 */
package com.daltedex.maid.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NotificationText {
    private static final Pattern FIELD = Pattern.compile(
            "\\$\\{(channel_name|channel_value|signal_strength|"
                    + "\u5f53\u524d\u4fe1\u9053\u540d"
                    + "|\u4fe1\u9053\u5185\u5bb9"
                    + "|\u4fe1\u53f7\u5f3a\u5ea6)}");

    private NotificationText() {
    }

    public static String render(String template, String channelName,
            String value, int signalStrength) {
        // Replacement strings are quoted so a $ or backslash in a value appears literally;
        // unrecognized placeholders are left unchanged.
        return FIELD.matcher(template).replaceAll(match -> {
            String replacement = switch (match.group(1)) {
                case "channel_name", "\u5f53\u524d\u4fe1\u9053\u540d" -> channelName;
                case "channel_value", "\u4fe1\u9053\u5185\u5bb9" -> value;
                // Only signal-strength placeholders reach the default branch.
                default -> Integer.toString(signalStrength);
            };
            return Matcher.quoteReplacement(replacement);
        });
    }
}
