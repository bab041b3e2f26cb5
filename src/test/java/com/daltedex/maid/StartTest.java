/*
 * Boots the mod and then a world through Launcher, and checks that startup registered each piece
 * with its host. It covers the server config, the menu type, five network payloads, the command,
 * the runtime listener, the maid task data key, the task, the six tools, the JEI plugin and screen
 * handler, and the client menu screen. All checks run in one test, so a single boot covers them.
 * The @AfterEach method stops the host even when an assertion fails partway.
 */
package com.daltedex.maid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.maid.client.AfnHousekeeperScreen;
import com.daltedex.maid.compat.jei.StewardJeiPlugin;
import com.daltedex.maid.data.AfnMaidConfigRecord;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.data.MaidAfnReference;
import com.daltedex.maid.data.MaidAfnReferenceKey;
import com.daltedex.maid.menu.AfnHousekeeperMenus;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.network.AfnHousekeeperPackets;
import com.daltedex.maid.service.MaidAfnRuntimeManager;
import com.daltedex.maid.task.AfnHousekeeperTask;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.data.TaskDataRegister;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mezz.jei.api.JeiHost;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class StartTest {
    @TempDir
    Path tempDir;
    /**
     * Kept in a field so stop() can shut the world down after the test, whether it passed or
     * failed.
     */
    private Launcher host;

    @AfterEach
    void stop() {
        // Still null when bootMod or start threw before the assignment, so there is nothing to
        // stop.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void startRegistersEverythingWithTheHosts() {
        // bootMod runs before start; the returned record gives both the mod instance and its
        // container, whose configs are checked below.
        Launcher.Booted booted = Launcher.bootMod();
        host = Launcher.start(tempDir.resolve("world"));

        // The constructor: server config, menu type, the five payloads, the command, the runtime listeners.
        assertInstanceOf(TouhouLittleMaidAfn.class, booted.mod());
        // Exactly one registered config, of type SERVER; any extra config, or a different type,
        // makes the list differ.
        assertEquals(List.of(ModConfig.Type.SERVER),
                booted.container().getConfigs().stream().map(ModConfig::getType).toList());
        assertSame(AfnHousekeeperMenus.AFN_HOUSEKEEPER.get(), BuiltInRegistries.MENU.get(
                ResourceLocation.fromNamespaceAndPath("touhou_little_maid_afn", "afn_steward")));
        // The payloads are built only so NetworkRegistry.find can look up their registration;
        // their field values and this empty draft do not matter.
        AfnHousekeeperDraft draft = new AfnHousekeeperDraft();
        assertNotNull(NetworkRegistry.find(new AfnHousekeeperPackets.OpenStewardMenuPayload(1), true));
        assertNotNull(NetworkRegistry.find(new AfnHousekeeperPackets.RequestPayload(1, 1, 1L), true));
        assertNotNull(NetworkRegistry.find(new AfnHousekeeperPackets.SavePayload(1, 1, 1L, 0L, draft, 1L), true));
        assertNotNull(NetworkRegistry.find(new AfnHousekeeperPackets.SelectFrequencyPayload(1, 1, 1L, "k"), true));
        assertNotNull(NetworkRegistry.find(new AfnHousekeeperPackets.SnapshotPayload(1, 1, 1L, 1L, 0L, true, true,
                false, draft, "ok"), false));
        // Rejecting a random, never-proposed id returns 0 and sends the missing-or-expired
        // message. That shows the tlm_afn command is registered and reaches the pending-proposal
        // handling.
        assertEquals(0, host.runCommand("/tlm_afn reject " + UUID.randomUUID()));
        assertEquals(List.of("AFN: proposal_missing_or_expired"), host.messages());
        // A saved config record is created for this player and maid, and the maid is pointed at it
        // by config id and lifecycle generation. One tick later the runtime manager must have
        // built a runtime, which shows the tick listener is hooked in.
        AfnMaidConfigRecord record = AfnMaidConfigSavedData.get(host.server())
                .create(host.player().getUUID(), host.maid().getUUID(), 0L).record().orElseThrow();
        host.maid().setAndSyncData(MaidAfnReferenceKey.INSTANCE,
                MaidAfnReference.configured(record.configId(), record.identityLease().lifecycleGeneration()));
        host.tick(1);
        assertTrue(MaidAfnRuntimeManager.activeRuntime(host.maid()).isPresent(), "the maid tick built a runtime");

        // TLM: task data key, the task, the six tools.
        assertSame(MaidAfnReferenceKey.INSTANCE, TaskDataRegister.getKeys().get(MaidAfnReferenceKey.INSTANCE.getKey()));
        assertSame(AfnHousekeeperTask.INSTANCE, TaskManager.findTask(AfnHousekeeperTask.ID).orElseThrow());
        // containsAll rather than equals, so tools registered by anything else do not fail the
        // check.
        assertTrue(ToolRegister.getTools().keySet().containsAll(Set.of("tlm_afn_read_channels",
                "tlm_afn_send_channel", "tlm_afn_clear_channel", "tlm_afn_dispatch_logistics_channel",
                "tlm_afn_dispatch_logistics", "tlm_afn_query_stock")));

        // JEI got the plugin and its editor handler; the client bound the menu screen.
        assertTrue(JeiHost.plugins().stream().anyMatch(StewardJeiPlugin.class::isInstance));
        assertTrue(JeiHost.screenHandlers().containsKey(AfnHousekeeperScreen.class));
        assertTrue(MenuScreens.hasScreen(AfnHousekeeperMenus.AFN_HOUSEKEEPER.get()));
    }
}
