/*
 * Exercises the maid runtime that MaidAfnRuntimeManager builds from a saved housekeeper config,
 * driven tick by tick through a launched host. Each test saves a draft through
 * AfnHousekeeperSavedDataBackend, ticks once, then looks the runtime up with activeRuntime. The
 * first test pairs the maid's door binding with a separately attached endpoint on the same
 * frequency pair and checks receiving, steady writes, a timed pulse, and that the last steady
 * value stays after the maid is discarded. The second test covers pending clean-up after a binding
 * is removed, stopping on disable, server stop, leaving and owner change, and rebuilding on
 * re-enable, restart and rejoin.
 */
package com.daltedex.maid.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.maid.afn.AfnBindingDescriptor;
import com.daltedex.maid.afn.AfnEndpointFacade;
import com.daltedex.maid.data.AfnMaidConfigRecord;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.data.LeaseState;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.network.AfnHousekeeperPackets;
import com.daltedex.maid.network.AfnHousekeeperSavedDataBackend;
import com.daltedex.maid.service.MaidAfnRuntimeManager;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTamedEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class MaidRuntimeTest {
    private static final long SESSION = 7L;
    /**
     * Same board in the first slot that addBinding sets, with an empty second slot, so endpoints
     * built on this pair share a channel with the maid's door binding.
     */
    private static final ChannelFrequencyPair DOOR =
            ChannelFrequencyPair.of(new ItemStack(Items.FREQUENCY_BOARD), ItemStack.EMPTY);

    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** A maid's binding hears another endpoint and sends steady, pulse and long signals. */
    @Test
    void maidBindingReceivesAndSendsOnItsChannel() {
        host = Launcher.start(tempDir.resolve("world"));
        AfnHousekeeperDraft draft = load();
        draft.setEnabled(true);
        addBinding(draft, "door").setLongSignalEnabled(true);
        assertEquals("saved", save(draft).status());
        // The runtime is looked up only after a tick; the second test shows that a save alone
        // leaves no active runtime.
        host.tick(1);
        MaidAfnRuntime runtime = MaidAfnRuntimeManager.activeRuntime(host.maid()).orElseThrow();
        assertTrue(runtime.findBinding("door").orElseThrow().attached());
        // Baseline change version, so the later check proves the cached reception really changed
        // and not just that it holds the expected value.
        long versionBefore = runtime.cachedReception("door").changeVersion();

        // A second endpoint at its own position with a random device id, in transceive mode on the
        // door pair, both sends to the maid and receives the maid's writes.
        AfnEndpointFacade other = AfnEndpointFacade.create(host.level(), new BlockPos(9, 64, 9),
                AfnBindingDescriptor.named("gate", DOOR, UUID.randomUUID(), "gate", ChannelMode.TRANSCEIVE));
        other.attach();
        other.setTransmission(9, ChannelValue.text("open"));
        // The cached reception is read only after one full poll interval of ticks has passed since
        // the other endpoint began sending.
        host.tick(runtime.pollIntervalTicks());
        ChannelReception heard = runtime.cachedReception("door");
        assertEquals(9, heard.strength());
        assertEquals(ChannelValue.text("open"), heard.value().orElseThrow().value());
        assertTrue(heard.changeVersion() > versionBefore);

        // A steady write of strength 5 and real 2 is visible on the other endpoint at once, with
        // no tick in between.
        runtime.write("door", 5, ChannelValue.real(2));
        assertEquals(5, other.reception().strength());
        // The pulse of strength 12 lasts 3 ticks from the current game time; after tick(3) the
        // other endpoint reads the steady 5 and real 2 again.
        runtime.pulse("door", 12, ChannelValue.bool(true), host.level().getGameTime(), 3);
        assertEquals(12, other.reception().strength());
        assertEquals(ChannelValue.bool(true), other.reception().value().orElseThrow().value());
        host.tick(3);
        assertEquals(5, other.reception().strength());
        assertEquals(ChannelValue.real(2), other.reception().value().orElseThrow().value());

        // Discarding the maid drops its runtime and detaches the binding at once, yet five ticks
        // later the other endpoint still reads the last steady write.
        host.maid().discard();
        assertTrue(MaidAfnRuntimeManager.activeRuntime(host.maid()).isEmpty());
        assertFalse(runtime.findBinding("door").orElseThrow().attached());
        host.tick(5);
        assertEquals(5, other.reception().strength());
        assertEquals(ChannelValue.real(2), other.reception().value().orElseThrow().value());
    }

    /** Clean-up after a binding is removed; stop, leave and owner change stop the runtime; it rebuilds. */
    @Test
    void runtimeCleansUpStopsAndRebuilds() {
        Path world = tempDir.resolve("world");
        host = Launcher.start(world);
        UUID maidId = host.maid().getUUID();
        AfnHousekeeperDraft draft = load();
        draft.setEnabled(true);
        addBinding(draft, "door").setLongSignalEnabled(true);
        addBinding(draft, "lamp");
        assertEquals("saved", save(draft).status());
        host.tick(1);
        assertEquals(2, MaidAfnRuntimeManager.activeRuntime(host.maid()).orElseThrow().bindings().size());

        AfnHousekeeperDraft withoutLamp = load();
        // A fresh load is used so the save carries the current revision rather than the one from
        // before the first save.
        withoutLamp.bindings().removeIf(binding -> binding.alias().equals("lamp"));
        assertEquals("saved", save(withoutLamp).status());
        // Saving the removal queues one clean-up entry and leaves no runtime; the next tick
        // empties the queue and the tick after rebuilds the runtime with only the door binding.
        assertEquals(1, record().pendingCleanup().size());
        assertTrue(MaidAfnRuntimeManager.activeRuntime(host.maid()).isEmpty());
        host.tick(1);
        assertTrue(record().pendingCleanup().isEmpty());
        host.tick(1);
        assertEquals(1, MaidAfnRuntimeManager.activeRuntime(host.maid()).orElseThrow().bindings().size());

        AfnHousekeeperDraft retired = load();
        retired.setEnabled(false);
        assertEquals("saved", save(retired).status());
        host.tick(1);
        assertTrue(MaidAfnRuntimeManager.activeRuntime(host.maid()).isEmpty());
        // Disabling unregisters the door's long signal on the network while the stored binding
        // keeps longSignalEnabled true, so re-enabling registers it again.
        assertFalse(doorLongSignalRegistered());
        assertTrue(record().config().bindings().getFirst().longSignalEnabled());
        AfnHousekeeperDraft enabledAgain = load();
        enabledAgain.setEnabled(true);
        assertEquals("saved", save(enabledAgain).status());
        host.tick(1);
        MaidAfnRuntime beforeStop = MaidAfnRuntimeManager.activeRuntime(host.maid()).orElseThrow();
        assertTrue(doorLongSignalRegistered());

        // Stopping the host detaches the old runtime's binding; the restarted host needs one tick
        // before its runtime is rebuilt from disk with the long signal registered.
        host.stop();
        assertFalse(beforeStop.findBinding("door").orElseThrow().attached());
        host = Launcher.start(world);
        host.tick(1);
        MaidAfnRuntime restarted = MaidAfnRuntimeManager.activeRuntime(host.maid()).orElseThrow();
        assertTrue(restarted.findBinding("door").orElseThrow().attached());
        assertTrue(record().config().bindings().getFirst().longSignalEnabled());
        assertTrue(restarted.longSignalStatus("door").registered());

        EntityMaid leaving = host.maid();
        // Leaving drops the runtime; the maid's save data is then read into a new entity with the
        // same UUID, which after one tick gets a new runtime with the door attached.
        leaving.discard();
        assertTrue(MaidAfnRuntimeManager.activeRuntime(leaving).isEmpty());
        assertFalse(restarted.findBinding("door").orElseThrow().attached());
        CompoundTag saved = new CompoundTag();
        leaving.addAdditionalSaveData(saved);
        EntityMaid reloaded = new EntityMaid(host.level());
        reloaded.setUUID(maidId);
        reloaded.readAdditionalSaveData(saved);
        host.level().addFreshEntity(reloaded);
        host.tick(1);
        MaidAfnRuntime rejoined = MaidAfnRuntimeManager.activeRuntime(reloaded).orElseThrow();
        assertTrue(rejoined.findBinding("door").orElseThrow().attached());

        // After a new owner UUID and a tamed event, the binding detaches and the long signal
        // unregisters at once; one tick later the runtime is gone, the lease is OWNER_MISMATCH and
        // stored longSignalEnabled is cleared.
        reloaded.setOwnerUUID(UUID.randomUUID());
        NeoForge.EVENT_BUS.post(new MaidTamedEvent(reloaded, true));
        assertFalse(rejoined.findBinding("door").orElseThrow().attached());
        assertFalse(rejoined.longSignalStatus("door").registered());
        host.tick(1);
        assertTrue(MaidAfnRuntimeManager.activeRuntime(reloaded).isEmpty());
        assertEquals(LeaseState.OWNER_MISMATCH, record().identityLease().state());
        assertFalse(record().config().bindings().getFirst().longSignalEnabled());
    }

    private AfnHousekeeperDraft load() {
        return AfnHousekeeperSavedDataBackend.INSTANCE.load(host.player(), host.maid(), SESSION).draft();
    }

    /**
     * Passes the draft's own revision as the expected one; each test loads a fresh draft before
     * every save.
     */
    private AfnHousekeeperPackets.Result save(AfnHousekeeperDraft draft) {
        return AfnHousekeeperSavedDataBackend.INSTANCE.save(host.player(), host.maid(), SESSION,
                draft.revision(), draft);
    }

    /**
     * Sets only the alias and the first frequency; the binding is returned so a caller can switch
     * on more options such as long signal.
     */
    private static AfnHousekeeperDraft.Binding addBinding(AfnHousekeeperDraft draft, String alias) {
        AfnHousekeeperDraft.Binding binding = draft.addBinding();
        binding.setAlias(alias);
        binding.firstFrequency().setDisplay(new ItemStack(Items.FREQUENCY_BOARD));
        return binding;
    }

    /** Asks the network, through an endpoint of the door binding's own identity, whether its long signal is registered. */
    private boolean doorLongSignalRegistered() {
        AfnMaidConfigRecord record = record();
        // Pairs the record's device id with the first stored binding's channel id, which is the
        // door binding because it was added first and is the one kept.
        ChannelIdentity door = new ChannelIdentity(record.deviceId(), record.config().bindings().getFirst().channelId());
        return AFNChannelApi.createEndpoint(host.level(), BlockPos.ZERO, DOOR, ChannelMode.TRANSCEIVE, door)
                .longSignalStatus().registered();
    }

    /**
     * Looks the record up by the maid's UUID, which the rejoined entity keeps because it is set
     * before the saved data is read back.
     */
    private AfnMaidConfigRecord record() {
        return AfnMaidConfigSavedData.get(host.server()).getByMaid(host.maid().getUUID()).orElseThrow();
    }
}
