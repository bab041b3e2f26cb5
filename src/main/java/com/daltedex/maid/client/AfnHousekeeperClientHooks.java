/*
 * Delivers client events to the housekeeper screens even while the AFN help screen covers them,
 * using AfnSyntaxHelp.parent to see through the help screen to the screen it was opened from.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.network.AfnHousekeeperPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class AfnHousekeeperClientHooks {
    private AfnHousekeeperClientHooks() {
    }

    public static void accept(AfnHousekeeperPackets.SnapshotPayload payload) {
        Screen receivingScreen =
                AfnSyntaxHelp.parent(Minecraft.getInstance().screen);
        // Snapshots reach whichever of the two screen types is current or sits under the help
        // screen; any other screen drops the payload.
        if (receivingScreen instanceof AfnHousekeeperScreen screen) {
            screen.acceptSnapshot(payload);
        } else if (receivingScreen instanceof StewardOverviewScreen overviewScreen) {
            overviewScreen.acceptSnapshot(payload);
        }
    }

    public static void tickHelpParent(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        Screen parent = AfnSyntaxHelp.parent(client.screen);
        // A parent that differs from the current screen means help is open on top. The game ticks
        // only the current screen, so the covered screen is ticked here, and only while its menu
        // is still the player's open container.
        if (parent != client.screen && parent instanceof AfnHousekeeperScreen screen
                && client.player != null && client.player.containerMenu == screen.getMenu()) {
            screen.tick();
        }
    }
}
