// Stand-in for the channel network mod's help screen com.daltedex.client.screen.AFNHelpScreen: a plain
// screen opened over another screen; closing it returns to that screen.
package com.daltedex.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AFNHelpScreen extends Screen {
    private final Screen parent;

    public AFNHelpScreen(Screen parent) {
        super(Component.literal("AFN Help"));
        this.parent = parent;
    }

    /** Shows the syntax help over the parent screen (the page anchor is not used here). */
    public static void openSyntax(Screen parent, String anchor) {
        Minecraft.getInstance().setScreen(new AFNHelpScreen(parent));
    }

    public Screen parentScreen() {
        return parent;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
