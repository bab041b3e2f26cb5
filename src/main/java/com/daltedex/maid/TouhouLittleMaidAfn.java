/*
 * Mod entry point that wires the mod into NeoForge at load time. It registers a server-side config
 * spec and menus, installs a saved-data packet backend, hooks packet registration onto the mod
 * event bus, puts command registration on the game event bus, and registers the runtime manager.
 */
package com.daltedex.maid;

import com.daltedex.maid.command.AfnCommands;
import com.daltedex.maid.menu.AfnHousekeeperMenus;
import com.daltedex.maid.network.AfnHousekeeperPackets;
import com.daltedex.maid.network.AfnHousekeeperSavedDataBackend;
import com.daltedex.maid.server.SfnServerConfig;
import com.daltedex.maid.service.MaidAfnRuntimeManager;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AFN Steward integration layer for Touhou Little Maid.
 */
@Mod(TouhouLittleMaidAfn.MOD_ID)
public final class TouhouLittleMaidAfn {
    public static final String MOD_ID = "touhou_little_maid_afn";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public TouhouLittleMaidAfn(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, SfnServerConfig.SPEC);
        AfnHousekeeperMenus.register(modEventBus);
        // The backend is installed during construction, before the packet registration listener
        // added on the next line can fire.
        AfnHousekeeperPackets.installBackend(AfnHousekeeperSavedDataBackend.INSTANCE);
        modEventBus.addListener(AfnHousekeeperPackets::register);
        // Commands go on the global NeoForge bus rather than the mod bus, because command
        // registration is a game event.
        NeoForge.EVENT_BUS.addListener(AfnCommands::register);
        MaidAfnRuntimeManager.register();
        LOGGER.info("Loading Touhou Maid: Steward");
    }
}
