// Stand-in for Minecraft's net.minecraft.util.StringUtil: chat character checks.
package net.minecraft.util;

import net.minecraft.ChatFormatting;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isAllowedChatCharacter(char c) {
        return c != ChatFormatting.PREFIX_CODE && c >= ' ' && c != 127;
    }
}
