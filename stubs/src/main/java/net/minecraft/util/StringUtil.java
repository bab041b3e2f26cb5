// Stand-in for Minecraft's net.minecraft.util.StringUtil: chat character checks.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}
