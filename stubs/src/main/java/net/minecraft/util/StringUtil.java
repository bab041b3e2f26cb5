// Stand-in for Minecraft's net.minecraft.util.StringUtil: chat character and blank checks.
package net.minecraft.util;

import javax.annotation.Nullable;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    public static boolean isAllowedChatCharacter(int codePoint) {
        return codePoint != 0xA7 && codePoint >= ' ' && codePoint != 127;
    }

    public static boolean isNullOrEmpty(@Nullable String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(@Nullable String text) {
        return text == null || text.isBlank();
    }

    public static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().filter(StringUtil::isAllowedChatCharacter).forEach(out::appendCodePoint);
        return out.toString();
    }
}
