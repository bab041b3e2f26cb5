// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a language key
// and its arguments, formatted through Language with %s, %d and %1$s.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * Looks the key up in Language on each append, then fills the pattern with the arguments.
 */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    @Override
    public void appendTo(StringBuilder out) {
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        out.append(format(pattern, args));
    }

    /** Replaces %s/%d (next argument), %n$s/%n$d (argument n) and %% in the pattern. */
    public static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
                continue;
            }
            // %d is filled like %s here; Minecraft accepts only s after the percent sign and shows
            // the unformatted pattern instead.
            if (d == 's' || d == 'd') {
                out.append(argText(args, next++));
                i += 2;
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                j++;
            }
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$'
                    && (pattern.charAt(j + 1) == 's' || pattern.charAt(j + 1) == 'd')) {
                int index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                out.append(argText(args, index));
                i = j + 2;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String argText(Object[] args, int index) {
        // An out-of-range index gives an empty string here, where Minecraft fails the format and
        // shows the unformatted pattern.
        if (index < 0 || index >= args.length) {
            return "";
        }
        Object arg = args[index];
        if (arg instanceof Component component) {
            return component.getString();
        }
        return String.valueOf(arg);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents contents && key.equals(contents.key)
                && Objects.equals(fallback, contents.fallback) && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
