// Stand-in for the channel network mod's help screen com.daltedex.client.screen.AFNHelpScreen: a plain
// screen opened over another screen at a page anchor; closing it returns to that screen.
package com.daltedex.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AFNHelpScreen extends Screen {
    private final Screen parent;
    private final String anchor;

    public AFNHelpScreen(Screen parent, String anchor) {
        super(Component.literal("AFN Help"));
        this.parent = parent;
        this.anchor = anchor;
    }

    /** Shows the syntax help at the anchor over the parent screen. */
    public static void openSyntax(Screen parent, String anchor) {
        Minecraft.getInstance().setScreen(new AFNHelpScreen(parent, anchor));
    }

    public Screen parentScreen() {
        return parent;
    }

    public String anchor() {
        return anchor;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
