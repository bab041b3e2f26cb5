/*
 * Registers the client side on the mod event bus: when menu screens are registered, it adds
 * game-bus listeners, installs the snapshot receiver and binds the housekeeper menu type to
 * StewardOverviewScreen.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.menu.AfnHousekeeperMenus;
import com.daltedex.maid.network.AfnHousekeeperPackets;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "touhou_little_maid_afn", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AfnHousekeeperClientRegistration {
    /**
     * Guards the game-bus listeners so a repeated screen-registration event does not add them
     * twice.
     */
    private static boolean gameEventsRegistered;

    private AfnHousekeeperClientRegistration() {
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        if (!gameEventsRegistered) {
            gameEventsRegistered = true;
            NeoForge.EVENT_BUS.addListener(StewardMaidGuiEntry::addEntry);
            NeoForge.EVENT_BUS.addListener(AfnHousekeeperClientHooks::tickHelpParent);
        }
        // This sits outside the guard, so the receiver is installed again each time the event
        // fires.
        AfnHousekeeperPackets.installClientReceiver(AfnHousekeeperClientHooks::accept);
        event.register(
                AfnHousekeeperMenus.AFN_HOUSEKEEPER.get(),
                (menu, inventory, title) -> new StewardOverviewScreen(menu, inventory, title));
    }
}
