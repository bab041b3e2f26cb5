/*
 * Keeps, for each running server, a map from loaded maid entities to live AFN runtimes built from
 * their saved config records, and shuts those runtimes down when authorization lapses. Event
 * listeners are registered once and send each server-side maid tick into reconcileMaid. That
 * method checks the resolved record, owner and eligibility, then ticks, rebuilds, detaches or
 * deactivates the runtime. Deactivation clears outputs and disables long signals. Any disable that
 * cannot finish at once is saved in the record as a cleanup intent, queued, and retried a few per
 * server tick. Record writes use a compare-on-revision update that is retried up to three times
 * when the revision is stale.
 */
package com.daltedex.maid.service;

import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.LongSignalStatus;
import com.daltedex.maid.TouhouLittleMaidAfn;
import com.daltedex.maid.afn.AfnBindingDescriptor;
import com.daltedex.maid.afn.AfnEndpointFacade;
import com.daltedex.maid.agent.AfnMaidToolBroker;
import com.daltedex.maid.config.AfnHousekeeperConfig;
import com.daltedex.maid.config.ChannelBinding;
import com.daltedex.maid.config.TriggerRule;
import com.daltedex.maid.config.TriggerValueCondition;
import com.daltedex.maid.data.AfnMaidConfigRecord;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.data.CleanupAction;
import com.daltedex.maid.data.CleanupContinuation;
import com.daltedex.maid.data.EndpointCleanupIntent;
import com.daltedex.maid.data.IdentityLease;
import com.daltedex.maid.data.LeaseState;
import com.daltedex.maid.data.MaidAfnReference;
import com.daltedex.maid.data.MaidAfnReferenceKey;
import com.daltedex.maid.data.PendingOwnerTransfer;
import com.daltedex.maid.data.RetiredEndpointIdentity;
import com.daltedex.maid.runtime.BindingRuntime;
import com.daltedex.maid.runtime.MaidAfnRuntime;
import com.daltedex.maid.server.SfnServerConfig;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTamedEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Main-thread lifecycle owner for maid-backed AFN runtimes.
public final class MaidAfnRuntimeManager {
    /**
     * One ManagerState per server, keyed by object identity. Compound operations lock on the map
     * itself (see stateFor and snapshotStates), and the ServerStopped handler removes the entry.
     */
    private static final Map<MinecraftServer, ManagerState> STATES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static final UUID NIL = new UUID(0L, 0L);
    /**
     * Upper bound on cleanup keys taken off the queue per server tick. Keys that are not yet due
     * or that fail are re-appended, so this caps work per tick, not the number of successes.
     */
    private static final int CLEANUP_ATTEMPTS_PER_TICK = 4;
    /**
     * Read and written only inside the synchronized register, so repeated calls add each listener
     * once.
     */
    private static boolean registered;

    private MaidAfnRuntimeManager() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // The true argument asks the bus to deliver maid ticks even when another listener has
        // canceled them, so reconciliation still runs.
        NeoForge.EVENT_BUS.addListener(true, MaidTickEvent.class, MaidAfnRuntimeManager::onMaidTick);
        // HIGHEST priority puts owner-change handling ahead of listeners registered at normal
        // priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, MaidTamedEvent.class,
                MaidAfnRuntimeManager::onMaidTamed);
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, MaidAfnRuntimeManager::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, MaidAfnRuntimeManager::onEntityLeave);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, MaidAfnRuntimeManager::onEntityTickPost);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, MaidAfnRuntimeManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, MaidAfnRuntimeManager::onServerStarted);
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, MaidAfnRuntimeManager::onServerStopping);
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, MaidAfnRuntimeManager::onServerStopped);
        // The owner-damage trigger listener is registered here so it goes on the bus once,
        // together with the others.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, MaidAfnTriggerManager::onOwnerDamaged);
    }

    /// Returns the maid-backed runtime if the saved configuration still
    /// authorizes it, so a cached entity cannot survive owner mismatch or
    /// configuration mutation.
    public static Optional<MaidAfnRuntime> activeRuntime(EntityMaid maid) {
        // Client levels, null maids and servers with no state yield empty. validLive then rechecks
        // revision, lifecycle generation, owner and eligibility against the current saved data.
        if (maid == null || !(maid.level() instanceof ServerLevel level)) return Optional.empty();
        ManagerState state = STATES.get(level.getServer());
        if (state == null) return Optional.empty();
        return state.validLive(maid).map(live -> live.runtime);
    }

    /// Returns the persisted caveat record that authorizes the currently live
    /// runtime. Callers should still validate their specific operation against
    /// a fresh live maid/runtime pair before using the result.
    public static Optional<AfnMaidConfigRecord> activeRecord(EntityMaid maid) {
        if (maid == null || !(maid.level() instanceof ServerLevel level)) return Optional.empty();
        ManagerState state = STATES.get(level.getServer());
        if (state == null) return Optional.empty();
        // The record returned is the one validLive has just refreshed from saved data, not the one
        // cached when the runtime attached.
        return state.validLive(maid).map(live -> live.record);
    }

    /// Enqueues the given cleanup intents on the server thread.
    public static void scheduleCleanup(MinecraftServer server, AfnMaidConfigRecord record,
            Collection<EndpointCleanupIntent> intents) {
        if (server == null || record == null || intents == null || intents.isEmpty()) return;
        // The lambda captures the caller's collection and reads it later, possibly on another
        // thread. stateFor creates the server's state if no maid has ticked yet.
        Runnable action = () -> {
            ManagerState state = stateFor(server);
            for (EndpointCleanupIntent intent : intents) {
                if (intent != null) state.enqueueCleanup(record, intent);
            }
        };
        // Runs inline on the server thread; otherwise server.execute queues it for that thread.
        if (server.isSameThread()) action.run();
        else server.execute(action);
    }

    /// Clears outputs and detaches the live maid runtime before a
    /// configuration mutation.
    public static void prepareForConfigurationMutation(EntityMaid maid) {
        if (maid == null || !(maid.level() instanceof ServerLevel level) || level.isClientSide()) return;
        MinecraftServer server = level.getServer();
        // Re-dispatches itself so every map access below happens on the server thread.
        if (!server.isSameThread()) {
            server.execute(() -> prepareForConfigurationMutation(maid));
            return;
        }
        ManagerState state = STATES.get(server);
        if (state == null) return;
        // The entry is removed first and put back only if it belongs to a different entity
        // instance with the same UUID. That other instance's runtime is left untouched.
        LiveRuntime live = state.runtimes.remove(maid.getUUID());
        if (live == null || live.maid != maid) {
            if (live != null) state.runtimes.putIfAbsent(maid.getUUID(), live);
            return;
        }
        AfnMaidToolBroker.cancelForMaid(maid, "configuration_mutation");
        // Outputs are cleared and the runtime detached, but long signals are not disabled.
        // Removing the dormant marker makes the next tick evaluate the changed record from
        // scratch.
        state.clearAndDetachForConfiguration(live);
        state.dormant.remove(maid.getUUID());
        MaidAfnTriggerManager.clearForMaid(maid);
    }

    /// Revokes the live runtime for the UUID on each server's own thread.
    public static void invalidate(UUID maidId) {
        // Null or NIL ids are ignored. Each server's state is invalidated on that server's own
        // thread, inline when already there.
        if (maidId == null || NIL.equals(maidId)) return;
        for (ManagerState state : snapshotStates()) {
            if (state.server.isSameThread()) state.invalidate(maidId);
            else state.server.execute(() -> state.invalidate(maidId));
        }
    }

    private static List<ManagerState> snapshotStates() {
        // Iterating a synchronized map's view needs the map's lock, so a copy is taken under it
        // and work is dispatched outside the lock.
        synchronized (STATES) {
            return List.copyOf(STATES.values());
        }
    }

    private static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid == null || !(maid.level() instanceof ServerLevel level) || level.isClientSide()) return;
        MinecraftServer server = level.getServer();
        ManagerState state = stateFor(server);
        // Any failure in reconciliation leads to invalidate, which deactivates the runtime with
        // long signals disabled and clears triggers, so a failing maid does not keep a half-valid
        // runtime.
        try {
            state.reconcileMaid(maid);
        } catch (RuntimeException | LinkageError failure) {
            TouhouLittleMaidAfn.LOGGER.warn("AFN maid runtime reconciliation failed for {}",
                    maid.getUUID(), failure);
            state.invalidate(maid.getUUID());
        }
    }

    private static void onMaidTamed(MaidTamedEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid == null || !(maid.level() instanceof ServerLevel level) || level.isClientSide()) return;
        ManagerState state = stateFor(level.getServer());
        // The record is found through the maid index, not through the reference attached to the
        // entity as resolveRecord does.
        AfnMaidConfigRecord record = AfnMaidConfigSavedData.get(level.getServer())
                .getByMaid(maid.getUUID()).orElse(null);
        // Acts only when a record exists and either the event is an owner conversion or the new
        // owner differs from the record's configOwner.
        if (record == null || !(event.isOwnerConversion() || state.ownerMismatch(record, maid))) return;
        LiveRuntime live = state.runtimes.remove(maid.getUUID());
        // A live runtime is deactivated directly. Without one, an endpoint set is rebuilt from the
        // record just to disable its long signals.
        if (live != null) state.deactivate(live, true, true);
        else state.deactivatePersistedOnce(maid, record, true);
        MaidAfnTriggerManager.clearForMaid(maid);
        // Moves an ACTIVE lease to OWNER_MISMATCH, so eligibility denies the runtime until the
        // record changes.
        state.markOwnerMismatch(maid);
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)
                || !(event.getLevel() instanceof ServerLevel level) || level.isClientSide()) return;
        // Only makes sure the server's state exists. The runtime itself is attached by the next
        // maid tick.
        stateFor(level.getServer());
    }

    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)
                || !(event.getLevel() instanceof ServerLevel level) || level.isClientSide()) return;
        ManagerState state = STATES.get(level.getServer());
        if (state == null) return;
        LiveRuntime live = state.runtimes.get(maid.getUUID());
        // remove(key, value) succeeds only if the map still holds this exact LiveRuntime. A
        // temporary detach keeps long signals and the saved config, so the runtime can be rebuilt
        // when the maid loads again.
        if (live != null && live.maid == maid && state.runtimes.remove(maid.getUUID(), live)) {
            AfnMaidToolBroker.cancelForMaid(maid, "maid_unloaded");
            state.detachTemporarily(live);
            MaidAfnTriggerManager.clearForMaid(maid);
        }
    }

    private static void onEntityTickPost(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof EntityMaid maid
                && maid.level() instanceof ServerLevel level && !level.isClientSide()) {
            MaidIncomingReminderManager.finishMaidTick(maid);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        ManagerState state = STATES.get(event.getServer());
        // Cleanup runs only once some event has created the state. The tool broker is ticked with
        // overworld game time either way.
        if (state != null) state.processCleanup(CLEANUP_ATTEMPTS_PER_TICK);
        AfnMaidToolBroker.tick(event.getServer(), event.getServer().overworld().getGameTime());
    }

    private static void onServerStarted(ServerStartedEvent event) {
        ManagerState state = stateFor(event.getServer());
        // Rebuilds the in-memory cleanup queue from intents saved in every record, so cleanup left
        // unfinished before a restart resumes.
        state.collectCleanupIntents();
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        ManagerState state = STATES.get(event.getServer());
        // Stopping only detaches. Long signals and saved preferences are left in place so they can
        // be restored on the next start, and both the live and dormant maps are emptied.
        if (state != null) state.detachAllForStop();
        MaidAfnTriggerManager.clear(event.getServer());
        AfnMaidToolBroker.close(event.getServer());
    }

    /**
     * Trigger and broker shutdown is repeated here as well as in the stopping handler. Dropping
     * the state releases the server key.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        MaidAfnTriggerManager.clear(event.getServer());
        AfnMaidToolBroker.close(event.getServer());
        STATES.remove(event.getServer());
    }

    private static ManagerState stateFor(MinecraftServer server) {
        synchronized (STATES) {
            // computeIfAbsent runs under the map lock, so two threads cannot each create a state
            // for the same server.
            return STATES.computeIfAbsent(server, ManagerState::new);
        }
    }

    /**
     * Per-server bookkeeping. Its maps are plain HashMaps, and the entry points that change them
     * run on the server thread or re-dispatch to it.
     */
    private static final class ManagerState {
        private final MinecraftServer server;
        /**
         * Keyed by maid UUID. Each value also holds the entity instance, which is compared by
         * identity so a stale or duplicate entity with the same UUID is not treated as owner.
         */
        private final Map<UUID, LiveRuntime> runtimes = new HashMap<>();
        /**
         * Marks records already deactivated from saved state at a given configId, revision and
         * generation, so the runtime is not rebuilt to deactivate them every tick.
         */
        private final Map<UUID, DormantMarker> dormant = new HashMap<>();
        /**
         * FIFO of cleanup keys. queuedCleanup mirrors its contents so a key is never queued twice.
         */
        private final ArrayDeque<CleanupKey> cleanupQueue = new ArrayDeque<>();
        private final Set<CleanupKey> queuedCleanup = new HashSet<>();
        /**
         * Game time before which a key must not be retried. Keys with no entry are due at once.
         */
        private final Map<CleanupKey, Long> cleanupRetryAfter = new HashMap<>();

        private ManagerState(MinecraftServer server) {
            this.server = Objects.requireNonNull(server, "server");
        }

        private void reconcileMaid(EntityMaid maid) {
            // Returns without doing anything off the server thread or on the client.
            if (!server.isSameThread() || maid.level().isClientSide()) return;
            UUID maidId = maid.getUUID();
            LiveRuntime existing = runtimes.get(maidId);
            AfnMaidConfigSavedData data = AfnMaidConfigSavedData.get(server);
            // Null unless the entity's attached reference, the record's lease and the maid index
            // all agree on this maid and config.
            AfnMaidConfigRecord record = resolveRecord(maid, data);
            // An owner mismatch takes priority over eligibility. Long signals are disabled and the
            // saved preference is cleared, whether or not a runtime is live.
            if (record != null && ownerMismatch(record, maid)) {
                AfnMaidToolBroker.cancelForMaid(maid, "owner_mismatch");
                boolean cleanupPersisted;
                if (existing != null) {
                    runtimes.remove(maidId);
                    cleanupPersisted = deactivate(existing, true, true);
                    MaidAfnTriggerManager.clearForMaid(maid);
                } else {
                    cleanupPersisted = deactivatePersistedOnce(maid, record, true);
                }
                // Deactivation may have written a newer revision, so the latest record is re-read
                // before the lease is marked.
                AfnMaidConfigRecord latest = data.get(record.configId()).orElse(record);
                markOwnerMismatch(latest);
                // The marker is taken after markOwnerMismatch has raised the revision. On the next
                // tick deactivatePersistedOnce then finds a match and returns without rebuilding
                // endpoints.
                if (cleanupPersisted) {
                    data.get(record.configId())
                            .ifPresent(updated -> dormant.put(maidId, DormantMarker.of(updated)));
                } else {
                    dormant.remove(maidId);
                }
                return;
            }
            Eligibility eligibility = eligibility(maid, record);
            if (!eligibility.allowed()) {
                // When the record exists but its config is switched off, endpoint long signals are
                // still disabled but the bindings' long-signal flags are kept in the saved config.
                boolean preserveLongSignalPreference = record != null && !record.config().enabled();
                if (existing != null) {
                    AfnMaidToolBroker.cancelForMaid(maid, "runtime_inactive");
                    runtimes.remove(maidId);
                    boolean cleanupPersisted = deactivate(existing, true,
                            !preserveLongSignalPreference);
                    MaidAfnTriggerManager.clearForMaid(maid);
                    if (cleanupPersisted && record != null) {
                        data.get(record.configId()).ifPresentOrElse(
                                updated -> dormant.put(maidId, DormantMarker.of(updated)),
                                () -> dormant.remove(maidId));
                    } else {
                        dormant.remove(maidId);
                    }
                } else if (record != null && !record.blocksRuntime()
                        && record.identityLease().state() == LeaseState.ACTIVE) {
                    deactivatePersistedOnce(maid, record, !preserveLongSignalPreference);
                }
                return;
            }
            // The maid is eligible, so any old dormant marker is dropped and a later denial runs
            // deactivation again.
            dormant.remove(maidId);
            // The fast path needs the same entity instance, config id, revision and lifecycle
            // generation. Any difference means the runtime was built from an outdated record.
            if (existing != null && existing.maid == maid
                    && existing.configId.equals(record.configId())
                    && existing.revision == record.revision()
                    && existing.lifecycleGeneration == record.identityLease().lifecycleGeneration()) {
                // Refreshes the cached record and ticks in place; the revision still matches, so
                // the record has not changed.
                existing.record = record;
                MaidAfnRuntime.TickResult tick = existing.runtime.tick(
                        (ServerLevel) maid.level(), maid.blockPosition(), maid.level().getGameTime());
                MaidAfnTriggerManager.process(maid, existing.record, existing.runtime, tick);
                return;
            }
            // A stale runtime is only detached here. The next tick finds no entry and builds a
            // fresh runtime, which restores long signals when it attaches.
            if (existing != null) {
                AfnMaidToolBroker.cancelForMaid(maid, "configuration_changed");
                runtimes.remove(maidId);
                detachTemporarily(existing);
                MaidAfnTriggerManager.clearForMaid(maid);
                return;
            }
            MaidAfnRuntime runtime = createRuntime(maid, record);
            if (runtime == null) return;
            try {
                runtime.attach();
                // Bindings whose long signal could not be re-registered have their saved flags
                // cleared. If that write fails, the runtime is dropped and a later tick tries
                // again.
                Set<BindingGeneration> missingLongSignals = restoreLongSignals(runtime, record);
                if (!clearLongSignalFlags(record.configId(), missingLongSignals)) {
                    safeDetach(runtime);
                    return;
                }
                // clearLongSignalFlags may have raised the revision. Storing the older one would
                // fail the next tick's revision check and force a rebuild.
                record = data.get(record.configId()).orElse(record);
                runtimes.put(maidId, new LiveRuntime(maid, record, runtime));
                MaidAfnRuntime.TickResult tick = runtime.tick((ServerLevel) maid.level(),
                        maid.blockPosition(), maid.level().getGameTime());
                MaidAfnTriggerManager.process(maid, record, runtime, tick);
            } catch (RuntimeException | LinkageError failure) {
                TouhouLittleMaidAfn.LOGGER.warn("Unable to attach AFN runtime for maid {}",
                        maidId, failure);
                safeDetach(runtime);
            }
        }

        private AfnMaidConfigRecord resolveRecord(EntityMaid maid, AfnMaidConfigSavedData data) {
            MaidAfnReference reference = maid.getData(MaidAfnReferenceKey.INSTANCE);
            // A reference that is missing, unconfigured, without a config id, or with a lifecycle
            // generation below 1 counts as no record.
            if (reference == null || !reference.configured()
                    || reference.configId() == null || reference.lifecycleGeneration() < 1L) return null;
            AfnMaidConfigRecord record = data.get(reference.configId()).orElse(null);
            // The record must exist, share the reference's lifecycle generation and name this maid
            // as its canonical maid.
            if (record == null
                    || reference.lifecycleGeneration() != record.identityLease().lifecycleGeneration()
                    || record.identityLease().canonicalMaidUuid()
                            .filter(maid.getUUID()::equals).isEmpty()) return null;
            AfnMaidConfigRecord indexed = data.getByMaid(maid.getUUID()).orElse(null);
            // The maid index must point back to the same config, so two records claiming one maid
            // resolve to nothing.
            return indexed == null || !indexed.configId().equals(record.configId()) ? null : record;
        }

        private Eligibility eligibility(EntityMaid maid, AfnMaidConfigRecord record) {
            // Removed or dead maids are never eligible, whatever the record says.
            if (record == null || maid.isRemoved() || !maid.isAlive()) return Eligibility.DENIED;
            IdentityLease lease = record.identityLease();
            // Denied when the config is switched off, the lease is not ACTIVE, the lease names
            // another maid, or the record blocks the runtime.
            if (!record.config().enabled() || lease.state() != LeaseState.ACTIVE
                    || lease.canonicalMaidUuid().filter(maid.getUUID()::equals).isEmpty()
                    || record.blocksRuntime()) return Eligibility.DENIED;
            return Eligibility.ALLOWED;
        }

        private boolean ownerMismatch(AfnMaidConfigRecord record, EntityMaid maid) {
            // A maid with no owner always counts as a mismatch.
            UUID owner = maid.getOwnerUUID();
            return owner == null || !owner.equals(record.configOwner());
        }

        private Optional<LiveRuntime> validLive(EntityMaid maid) {
            // Callers off the server thread, or on another server's level, always get empty,
            // because the maps below are not thread-safe.
            if (!server.isSameThread() || maid == null || !(maid.level() instanceof ServerLevel level)
                    || level.getServer() != server) return Optional.empty();
            LiveRuntime live = runtimes.get(maid.getUUID());
            // Compares entity instances, not just UUIDs.
            if (live == null || live.maid != maid) return Optional.empty();
            AfnMaidConfigRecord current = AfnMaidConfigSavedData.get(server).get(live.configId).orElse(null);
            // Re-reads the saved record on every call, so a changed config or owner is seen at
            // once, even before the next maid tick.
            if (current == null || current.revision() != live.revision
                    || current.identityLease().lifecycleGeneration() != live.lifecycleGeneration
                    || ownerMismatch(current, maid)
                    || !eligibility(maid, current).allowed()) return Optional.empty();
            // Only the record is refreshed; revision and generation already match, so the cached
            // staleness fields stay valid.
            live.record = current;
            return Optional.of(live);
        }

        private MaidAfnRuntime createRuntime(EntityMaid maid, AfnMaidConfigRecord record) {
            if (!(maid.level() instanceof ServerLevel level)) return null;
            ArrayList<AfnBindingDescriptor> descriptors = new ArrayList<>();
            // Bindings used as trigger-rule inputs (matched by binding id) or named in a compiled
            // value condition (matched by alias) are fast-polled. For example, a rule with input
            // binding "door" and a condition reading "lamp" fast-polls both aliases; all others
            // use the configured poll interval.
            Set<UUID> fastBindingIds = record.config().triggerRules().stream()
                    .map(TriggerRule::inputBindingId).collect(Collectors.toSet());
            Set<String> referencedAliases = new HashSet<>();
            for (TriggerRule rule : record.config().triggerRules()) {
                TriggerValueCondition.Compiled condition =
                        TriggerValueCondition.compile(rule.valueCondition());
                referencedAliases.addAll(condition.referencedChannels());
            }
            Set<String> fastPollAliases = new HashSet<>();
            for (ChannelBinding binding : record.config().bindings()) {
                ChannelFrequencyPair pair = ChannelFrequencyPair.of(
                        binding.firstFrequency(), binding.secondFrequency());
                // The endpoint identity joins the record's device id with the binding's channel
                // id, so only these two fields tell one maid's endpoints from another's.
                ChannelIdentity identity = new ChannelIdentity(record.deviceId(), binding.channelId());
                descriptors.add(new AfnBindingDescriptor(
                        binding.alias(), pair, identity, binding.mode()));
                if (fastBindingIds.contains(binding.bindingId())) {
                    fastPollAliases.add(binding.alias());
                }
                if (referencedAliases.contains(binding.alias())) {
                    fastPollAliases.add(binding.alias());
                }
            }
            return new MaidAfnRuntime(maid.getUUID(), record.deviceId(), level,
                    maid.blockPosition(), descriptors, SfnServerConfig.channelPollInterval(), fastPollAliases);
        }

        private Set<BindingGeneration> restoreLongSignals(
                MaidAfnRuntime runtime, AfnMaidConfigRecord record) {
            Set<BindingGeneration> missing = new HashSet<>();
            for (BindingRuntime bindingRuntime : runtime.bindings()) {
                // Runtime bindings are matched to config bindings by channel id, taking the first
                // match.
                ChannelBinding binding = record.config().bindings().stream()
                        .filter(candidate -> candidate.channelId()
                                .equals(bindingRuntime.descriptor().identity().channelId()))
                        .findFirst().orElse(null);
                // Only bindings whose saved preference asks for a long signal are restored; the
                // rest are left unregistered.
                if (binding == null || !binding.longSignalEnabled()) continue;
                LongSignalStatus status = bindingRuntime.restoreLongSignal();
                if (status.registered()) continue;
                // Keyed by binding id and generation, so a binding regenerated meanwhile keeps its
                // flag when the set is cleared.
                missing.add(new BindingGeneration(binding.bindingId(), binding.generation()));
                TouhouLittleMaidAfn.LOGGER.debug("AFN long signal not restored for {} ({})",
                        binding.alias(), status.reason());
            }
            return missing;
        }

        private boolean deactivatePersistedOnce(EntityMaid maid, AfnMaidConfigRecord record,
                boolean clearLongSignalPreference) {
            DormantMarker marker = dormant.get(maid.getUUID());
            // A marker with the same configId, revision and generation means this record was
            // already handled, so the method returns success with no side effects.
            if (marker != null && marker.matches(record)) return true;
            // Only long signals outlast a detach, so a record with none needs no endpoints rebuilt
            // and is just marked as handled.
            boolean hasPersistentEffects = record.config().bindings().stream()
                    .anyMatch(ChannelBinding::longSignalEnabled);
            if (!hasPersistentEffects || record.blocksRuntime()
                    || !(maid.level() instanceof ServerLevel level)) {
                // Nothing to reconstruct; remember this record as handled.
                dormant.put(maid.getUUID(), DormantMarker.of(record));
                return true;
            }
            boolean cleanupPersisted = true;
            try {
                // The runtime is built but never attached. It only gives deactivate access to the
                // endpoints so their outputs can be cleared and long signals disabled.
                MaidAfnRuntime runtime = createRuntime(maid, record);
                if (runtime != null) {
                    cleanupPersisted = deactivate(new LiveRuntime(maid, record, runtime), true,
                            clearLongSignalPreference);
                }
            } catch (RuntimeException | LinkageError failure) {
                TouhouLittleMaidAfn.LOGGER.warn("Unable to reconstruct AFN endpoints for deactivation of {}",
                        maid.getUUID(), failure);
                // If the endpoints cannot be rebuilt, a disable intent is saved for every enabled
                // binding at the maid's current position and the cleanup queue takes over.
                cleanupPersisted = persistAllEnabledLongSignals(record, level,
                        maid.blockPosition(), clearLongSignalPreference);
            }
            if (cleanupPersisted) {
                // The marker uses the record as stored after deactivation's writes, so the raised
                // revision matches on the next call.
                AfnMaidConfigSavedData.get(server).get(record.configId())
                        .ifPresentOrElse(updated -> dormant.put(maid.getUUID(),
                                DormantMarker.of(updated)), () -> dormant.remove(maid.getUUID()));
            } else {
                // Drop the marker so the deactivation is retried on a later tick.
                dormant.remove(maid.getUUID());
            }
            return cleanupPersisted;
        }

        private boolean deactivate(LiveRuntime live, boolean disableLongSignal,
                boolean clearLongSignalPreference) {
            // disableLongSignal false means only a temporary detach; endpoints and saved state
            // stay as they are.
            if (live == null) return true;
            AfnMaidToolBroker.cancelForMaid(live.maid, "maid_runtime_deactivated");
            MaidAfnRuntime runtime = live.runtime;
            if (!disableLongSignal) {
                detachTemporarily(live);
                return true;
            }
            // All outputs are cleared before any long signal is touched. Bindings that can send
            // apply the cleared values; the others only reset them.
            for (BindingRuntime binding : runtime.bindings()) {
                try {
                    if (binding.descriptor().mode().canSend()) {
                        binding.output().clearAll();
                    } else {
                        binding.output().clearAllWithoutApplying();
                    }
                } catch (RuntimeException failure) {
                    TouhouLittleMaidAfn.LOGGER.debug("Could not clear AFN maid output", failure);
                }
            }
            Set<BindingGeneration> disabled = new HashSet<>();
            boolean cleanupPersisted = true;
            for (BindingRuntime binding : runtime.bindings()) {
                ChannelBinding configBinding = findBinding(live.record, binding);
                try {
                    LongSignalStatus before = binding.longSignalStatus();
                    boolean persistedEnabled = configBinding != null && configBinding.longSignalEnabled();
                    // Skips bindings with no long signal requested, registered or saved as
                    // enabled, so untouched channels cause no disable call.
                    if (!before.requested() && !before.registered() && !persistedEnabled) continue;
                    LongSignalStatus after = binding.disableLongSignal();
                    // Still registered after the disable, so a saved intent lets the cleanup queue
                    // retry it later.
                    if (after.registered()) {
                        // Still registered; persist a durable disable intent
                        // so the cleanup queue retries it later.
                        cleanupPersisted &= persistDisableIntent(live, binding,
                                clearLongSignalPreference);
                        continue;
                    }
                    // A saved flag is cleared only when the preference is to be dropped and the
                    // disable succeeded at once.
                    if (configBinding != null && clearLongSignalPreference) {
                        disabled.add(new BindingGeneration(
                                configBinding.bindingId(), configBinding.generation()));
                    }
                } catch (RuntimeException | LinkageError failure) {
                    // An exception saves the same retry intent; a failure to save it makes the
                    // method return false.
                    cleanupPersisted &= persistDisableIntent(live, binding,
                            clearLongSignalPreference);
                    TouhouLittleMaidAfn.LOGGER.debug("AFN long-signal cleanup deferred", failure);
                }
            }
            safeDetach(runtime);
            // Clears all disabled bindings' flags in one record write after detaching. A false
            // result tells callers to drop their dormant marker and retry.
            cleanupPersisted &= clearLongSignalFlags(live.configId, disabled);
            return cleanupPersisted;
        }

        private void detachTemporarily(LiveRuntime live) {
            // Detach errors are logged at debug and swallowed so the caller's map and trigger
            // bookkeeping still runs.
            try {
                live.runtime.detach();
            } catch (RuntimeException | LinkageError failure) {
                TouhouLittleMaidAfn.LOGGER.debug("AFN maid temporary detach failed", failure);
            }
        }

        private void clearAndDetachForConfiguration(LiveRuntime live) {
            try {
                live.runtime.clearOutputsAndDetach();
            } catch (RuntimeException | LinkageError failure) {
                TouhouLittleMaidAfn.LOGGER.debug("AFN maid configuration detach failed", failure);
            }
        }

        private void safeDetach(MaidAfnRuntime runtime) {
            try {
                runtime.detach();
            } catch (RuntimeException | LinkageError failure) {
                TouhouLittleMaidAfn.LOGGER.debug("AFN maid runtime detach failed", failure);
            }
        }

        private void markOwnerMismatch(EntityMaid maid) {
            AfnMaidConfigSavedData data = AfnMaidConfigSavedData.get(server);
            // Looks the record up by the maid index, then runs the record-based update.
            data.getByMaid(maid.getUUID()).ifPresent(this::markOwnerMismatch);
        }

        private void markOwnerMismatch(AfnMaidConfigRecord record) {
            // Retries on stale revisions so the mismatch is not lost to
            // concurrent updates of the record.
            AfnMaidConfigSavedData data = AfnMaidConfigSavedData.get(server);
            // Up to three compare-on-revision attempts. Only a stale revision leads to another
            // try.
            for (int attempt = 0; attempt < 3; attempt++) {
                AfnMaidConfigRecord current = data.get(record.configId()).orElse(null);
                // Only an ACTIVE lease moves to OWNER_MISMATCH; other states are left as they are.
                if (current == null || current.identityLease().state() != LeaseState.ACTIVE) return;
                var result = data.updateRecord(current.configId(), current.revision(), expected -> {
                    IdentityLease old = expected.identityLease();
                    // Keeps generation, canonical maid, nonce hash and restore claim, and changes
                    // only the lease state.
                    IdentityLease next = new IdentityLease(LeaseState.OWNER_MISMATCH,
                            old.lifecycleGeneration(), old.canonicalMaidUuid().orElse(null),
                            old.itemNonceHash().orElse(null), old.restoreClaim().orElse(null));
                    // Raising the revision makes every LiveRuntime and DormantMarker built on the
                    // older revision stale.
                    return new AfnMaidConfigRecord(expected.recordVersion(), expected.configId(),
                            expected.deviceId(), expected.configOwner(), expected.revision() + 1L,
                            expected.authorizationEpoch(), expected.lastSeenGameTime(), expected.config(),
                            next, expected.pendingOwnerTransfer(), expected.pendingCleanup(),
                            expected.retiredIdentities());
                }, SfnServerConfig.configBudgets());
                if (result.updated()) return;
                if (result.status() != AfnMaidConfigSavedData.MutationStatus.STALE_REVISION) {
                    TouhouLittleMaidAfn.LOGGER.debug("Could not mark AFN config OWNER_MISMATCH: {}",
                            result.detail());
                    return;
                }
            }
        }

        private boolean persistAllEnabledLongSignals(AfnMaidConfigRecord record, ServerLevel level,
                BlockPos position, boolean clearLongSignalPreference) {
            boolean persisted = true;
            for (ChannelBinding binding : record.config().bindings()) {
                if (binding.longSignalEnabled()) {
                    // &= keeps going after a failure, so every enabled binding still gets an
                    // intent while the result records that one was lost.
                    persisted &= appendCleanupIntent(record.configId(),
                            disableIntent(record, binding, level.dimension().location(),
                                    position, clearLongSignalPreference));
                }
            }
            return persisted;
        }

        private boolean persistDisableIntent(LiveRuntime live, BindingRuntime bindingRuntime,
                boolean clearLongSignalPreference) {
            ChannelBinding configBinding = findBinding(live.record, bindingRuntime);
            // A runtime binding no longer in the config cannot become an intent, so it counts as
            // failed persistence.
            if (configBinding == null) return false;
            EndpointCleanupIntent intent = disableIntent(live.record, configBinding,
                    live.runtime.level().dimension().location(), live.runtime.position(),
                    clearLongSignalPreference);
            return appendCleanupIntent(live.record.configId(), intent);
        }

        private EndpointCleanupIntent disableIntent(AfnMaidConfigRecord record,
                ChannelBinding binding, ResourceLocation dimension, BlockPos position,
                boolean clearLongSignalPreference) {
            // Each intent gets a random id. FINISH_DISABLE clears the binding's long-signal flag
            // when cleanup completes; PRESERVE_LONG_SIGNAL_PREFERENCE leaves it set.
            return new EndpointCleanupIntent(EndpointCleanupIntent.CURRENT_VERSION, UUID.randomUUID(),
                    CleanupAction.DISABLE_LONG_SIGNAL,
                    clearLongSignalPreference ? CleanupContinuation.FINISH_DISABLE
                            : CleanupContinuation.PRESERVE_LONG_SIGNAL_PREFERENCE,
                    true, record.configId(),
                    binding.bindingId(), record.deviceId(), binding.channelId(),
                    record.authorizationEpoch(), record.identityLease().lifecycleGeneration(),
                    binding.generation(), dimension, position.asLong(), binding.firstFrequency(),
                    binding.secondFrequency(), binding.mode());
        }

        private ChannelBinding findBinding(LiveRuntime live, BindingRuntime bindingRuntime) {
            // Uses the live runtime's current cached record.
            return findBinding(live.record, bindingRuntime);
        }

        private ChannelBinding findBinding(AfnMaidConfigRecord record, BindingRuntime bindingRuntime) {
            // Matches by channel id and returns the first binding found, or null if the channel is
            // no longer configured.
            UUID channelId = bindingRuntime.descriptor().identity().channelId();
            return record.config().bindings().stream()
                    .filter(binding -> binding.channelId().equals(channelId))
                    .findFirst().orElse(null);
        }

        private boolean appendCleanupIntent(UUID configId, EndpointCleanupIntent intent) {
            AfnMaidConfigSavedData data = AfnMaidConfigSavedData.get(server);
            for (int attempt = 0; attempt < 3; attempt++) {
                AfnMaidConfigRecord current = data.get(configId).orElse(null);
                if (current == null) return false;
                // sameCleanup ignores intent id and version, so an equal pending intent is
                // re-queued instead of written again.
                EndpointCleanupIntent duplicate = current.pendingCleanup().stream()
                        .filter(existing -> sameCleanup(existing, intent)).findFirst().orElse(null);
                if (duplicate != null) {
                    enqueueCleanup(current, duplicate);
                    return true;
                }
                // Capped at HARD_MAX_CLEANUP_INTENTS; past that, the intent is not saved and the
                // caller sees failure.
                if (current.pendingCleanup().size() >= AfnMaidConfigRecord.HARD_MAX_CLEANUP_INTENTS) {
                    TouhouLittleMaidAfn.LOGGER.warn("AFN cleanup intent capacity reached for {}", configId);
                    return false;
                }
                List<EndpointCleanupIntent> nextCleanup = new ArrayList<>(current.pendingCleanup());
                nextCleanup.add(intent);
                // The lambda appends to a list built from the revision read above; a stale
                // revision makes it retry with a fresh read.
                var result = data.updateRecord(configId, current.revision(),
                        old -> copyRecord(old, old.config(), old.identityLease(),
                                nextCleanup, old.pendingOwnerTransfer(), old.retiredIdentities()),
                        SfnServerConfig.configBudgets());
                if (result.updated()) {
                    // Enqueued only after the write succeeds, using the stored record, so the
                    // queue never holds an intent that is not saved.
                    enqueueCleanup(result.record().orElseThrow(), intent);
                    return true;
                }
                if (result.status() != AfnMaidConfigSavedData.MutationStatus.STALE_REVISION) return false;
            }
            return false;
        }

        private void enqueueCleanup(AfnMaidConfigRecord record, EndpointCleanupIntent intent) {
            CleanupKey key = new CleanupKey(record.configId(), intent.intentId());
            // The set add returns false for a key already queued, which keeps the deque free of
            // duplicates.
            if (queuedCleanup.add(key)) cleanupQueue.addLast(key);
        }

        private void collectCleanupIntents() {
            // Clears queue, dedupe set and retry delays before re-reading every record, so after a
            // start all saved intents are due at once.
            cleanupQueue.clear();
            queuedCleanup.clear();
            cleanupRetryAfter.clear();
            for (AfnMaidConfigRecord record : AfnMaidConfigSavedData.get(server)
                    .recordsSnapshot().values()) {
                for (EndpointCleanupIntent intent : record.pendingCleanup()) {
                    enqueueCleanup(record, intent);
                }
            }
        }

        private void processCleanup(int budget) {
            if (!server.isSameThread()) return;
            // The budget is also capped by the queue length at entry. With budget 4 and two queued
            // keys, only two attempts run, so a re-appended key is not retried twice in one tick.
            int attempts = Math.min(Math.max(0, budget), cleanupQueue.size());
            while (attempts-- > 0 && !cleanupQueue.isEmpty()) {
                CleanupKey key = cleanupQueue.removeFirst();
                queuedCleanup.remove(key);
                long now = server.overworld().getGameTime();
                // With no retry entry the default is Long.MIN_VALUE, so the key is due at once.
                long retryAfter = cleanupRetryAfter.getOrDefault(key, Long.MIN_VALUE);
                if (now < retryAfter) {
                    // Not yet due: the key goes to the back with its deadline unchanged.
                    enqueueCleanupForRetry(key, retryAfter);
                    continue;
                }
                EndpointCleanupIntent intent = findIntent(key);
                // The intent is gone from the saved record, having completed elsewhere or lost its
                // record, so the key and its delay are dropped.
                if (intent == null) {
                    cleanupRetryAfter.remove(key);
                    continue;
                }
                // Success needs both the endpoint action and the record update. Otherwise the key
                // waits 20 game ticks, for example now 1000 gives retry after 1020.
                if (!tryCleanup(intent) || !completeCleanup(intent)) {
                    enqueueCleanupForRetry(key, now + 20L);
                } else {
                    cleanupRetryAfter.remove(key);
                }
            }
        }

        private void enqueueCleanupForRetry(CleanupKey key, long retryAfter) {
            cleanupRetryAfter.put(key, retryAfter);
            if (queuedCleanup.add(key)) cleanupQueue.addLast(key);
        }

        private EndpointCleanupIntent findIntent(CleanupKey key) {
            AfnMaidConfigRecord record = AfnMaidConfigSavedData.get(server).get(key.configId()).orElse(null);
            if (record == null) return null;
            return record.pendingCleanup().stream()
                    .filter(intent -> intent.intentId().equals(key.intentId()))
                    .findFirst().orElse(null);
        }

        private boolean tryCleanup(EndpointCleanupIntent intent) {
            // The dimension stored in the intent is resolved again; an unloaded level returns
            // false and the key is retried later.
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, intent.dimension());
            ServerLevel level = server.getLevel(dimension);
            if (level == null || !server.isSameThread()) return false;
            // A short-lived endpoint is rebuilt from the intent's saved channel, frequencies, mode
            // and position.
            AfnBindingDescriptor descriptor = new AfnBindingDescriptor("cleanup-" + intent.bindingId(),
                    ChannelFrequencyPair.of(intent.firstFrequency(), intent.secondFrequency()),
                    new ChannelIdentity(intent.deviceId(), intent.channelId()), intent.mode());
            AfnEndpointFacade endpoint = null;
            try {
                endpoint = AfnEndpointFacade.create(level, BlockPos.of(intent.packedPosition()),
                        descriptor);
                // CLOSE_ENDPOINT succeeds only when the endpoint then reports itself closed.
                if (intent.action() == CleanupAction.CLOSE_ENDPOINT) {
                    endpoint.closePermanently();
                    return endpoint.closed();
                }
                // All other actions are treated as a long-signal disable, which succeeds once the
                // signal is no longer registered.
                LongSignalStatus status = endpoint.disableLongSignal();
                if (status.registered()) return false;
                return true;
            } catch (RuntimeException | LinkageError failure) {
                TouhouLittleMaidAfn.LOGGER.debug("AFN endpoint cleanup attempt failed for {}",
                        intent.intentId(), failure);
                return false;
            } finally {
                // The temporary endpoint is detached on every path, including failures.
                if (endpoint != null) {
                    try {
                        endpoint.detach();
                    } catch (RuntimeException | LinkageError ignored) {
                        // Detach failures are ignored here.
                    }
                }
            }
        }

        private boolean completeCleanup(EndpointCleanupIntent intent) {
            AfnMaidConfigSavedData data = AfnMaidConfigSavedData.get(server);
            for (int attempt = 0; attempt < 3; attempt++) {
                AfnMaidConfigRecord current = data.get(intent.configId()).orElse(null);
                // A deleted record leaves nothing to complete, so it counts as done.
                if (current == null) return true;
                EndpointCleanupIntent stored = current.pendingCleanup().stream()
                        .filter(candidate -> candidate.intentId().equals(intent.intentId()))
                        .findFirst().orElse(null);
                // A missing stored intent means it was already removed, so the result is true. One
                // that differs in any field returns false and stays queued.
                if (stored == null || !sameCleanup(stored, intent)) return stored == null;
                List<EndpointCleanupIntent> remaining = current.pendingCleanup().stream()
                        .filter(candidate -> !candidate.intentId().equals(intent.intentId()))
                        .toList();
                AfnHousekeeperConfig nextConfig = current.config();
                // Only FINISH_DISABLE clears the long-signal flag, and only for the intent's
                // binding generation.
                if (intent.continuation() == CleanupContinuation.FINISH_DISABLE) {
                    nextConfig = clearLongSignalFlag(nextConfig, intent.bindingId(),
                            intent.bindingGeneration());
                }
                // Copied into final locals so the update lambda can capture them.
                AfnHousekeeperConfig committedConfig = nextConfig;
                List<EndpointCleanupIntent> committedCleanup = remaining;
                var result = data.updateRecord(current.configId(), current.revision(),
                        old -> copyRecord(old, committedConfig, old.identityLease(), committedCleanup,
                                old.pendingOwnerTransfer(), old.retiredIdentities()), SfnServerConfig.configBudgets());
                if (result.updated()) return true;
                if (result.status() != AfnMaidConfigSavedData.MutationStatus.STALE_REVISION) return false;
            }
            return false;
        }

        private void detachAllForStop() {
            // Temporary detach only: saved long-signal preferences and registrations survive the
            // stop.
            for (LiveRuntime live : runtimes.values()) detachTemporarily(live);
            runtimes.clear();
            dormant.clear();
        }

        private void invalidate(UUID maidId) {
            // The dormant marker is dropped too, so a later tick evaluates the record afresh.
            dormant.remove(maidId);
            LiveRuntime live = runtimes.remove(maidId);
            if (live == null) return;
            AfnMaidToolBroker.cancelForMaid(live.maid, "runtime_invalidated");
            // A full deactivation disables long signals and clears their saved preferences.
            deactivate(live, true, true);
            MaidAfnTriggerManager.clearForMaid(live.maid);
        }

        private boolean clearLongSignalFlags(UUID configId, Set<BindingGeneration> bindingGenerations) {
            // An empty set returns success without touching saved data.
            if (bindingGenerations.isEmpty()) return true;
            AfnMaidConfigSavedData data = AfnMaidConfigSavedData.get(server);
            for (int attempt = 0; attempt < 3; attempt++) {
                AfnMaidConfigRecord current = data.get(configId).orElse(null);
                // A deleted record has no flags to clear, so it counts as success.
                if (current == null) return true;
                AfnHousekeeperConfig next = current.config();
                for (BindingGeneration binding : bindingGenerations) {
                    next = clearLongSignalFlag(next, binding.bindingId(), binding.generation());
                }
                // No change means the flags are already cleared or the bindings were regenerated,
                // so the write is skipped.
                if (next.equals(current.config())) return true;
                AfnHousekeeperConfig committed = next;
                var result = data.updateRecord(configId, current.revision(),
                        old -> copyRecord(old, committed, old.identityLease(),
                                old.pendingCleanup(), old.pendingOwnerTransfer(), old.retiredIdentities()),
                        SfnServerConfig.configBudgets());
                if (result.updated()) return true;
                if (result.status() != AfnMaidConfigSavedData.MutationStatus.STALE_REVISION) return false;
            }
            return false;
        }
    }

    private static AfnMaidConfigRecord copyRecord(AfnMaidConfigRecord source,
            AfnHousekeeperConfig config, IdentityLease lease, List<EndpointCleanupIntent> cleanup,
            Optional<PendingOwnerTransfer> transfer, List<RetiredEndpointIdentity> retired) {
        // Every update raises the revision by one. Reaching Long.MAX_VALUE throws instead of
        // wrapping to a negative revision.
        if (source.revision() == Long.MAX_VALUE) {
            throw new IllegalStateException("AFN config revision exhausted");
        }
        // Keeps record version, ids, owner, authorization epoch and last-seen time, and replaces
        // config, lease, cleanup, transfer and retired identities.
        return new AfnMaidConfigRecord(source.recordVersion(), source.configId(), source.deviceId(),
                source.configOwner(), source.revision() + 1L, source.authorizationEpoch(),
                source.lastSeenGameTime(), config, lease, transfer, cleanup, retired);
    }

    private static AfnHousekeeperConfig clearLongSignalFlag(
            AfnHousekeeperConfig config, UUID bindingId, long generation) {
        List<ChannelBinding> bindings = new ArrayList<>(config.bindings().size());
        for (ChannelBinding binding : config.bindings()) {
            // Only a binding matching both id and generation, with long signal still enabled, is
            // replaced; its long-signal flag becomes false and its last field empty. All other
            // bindings are kept in order.
            if (binding.bindingId().equals(bindingId) && binding.generation() == generation
                    && binding.longSignalEnabled()) {
                bindings.add(new ChannelBinding(binding.bindingId(), binding.channelId(),
                        binding.generation(), binding.alias(), binding.description(),
                        binding.firstFrequency(), binding.secondFrequency(), binding.mode(),
                        binding.valueHint(), binding.policy(), binding.agentVisible(),
                        binding.allowValueDisclosure(), false, Optional.empty()));
            } else {
                bindings.add(binding);
            }
        }
        return new AfnHousekeeperConfig(config.configSchemaVersion(), config.enabled(),
                config.autoExecuteEnabled(), bindings, config.triggerRules(),
                config.logisticsProfiles(), config.stockQueryProfiles());
    }

    private static boolean sameCleanup(EndpointCleanupIntent a, EndpointCleanupIntent b) {
        // Compares every field except intent id and version, so two intents for the same cleanup
        // count as equal. Frequencies are compared as ChannelFrequencyPair values.
        return a.configId().equals(b.configId())
                && a.bindingId().equals(b.bindingId())
                && a.deviceId().equals(b.deviceId())
                && a.channelId().equals(b.channelId())
                && a.authorizationEpoch() == b.authorizationEpoch()
                && a.lifecycleGeneration() == b.lifecycleGeneration()
                && a.bindingGeneration() == b.bindingGeneration()
                && a.action() == b.action()
                && a.continuation() == b.continuation()
                && a.blocksRuntime() == b.blocksRuntime()
                && a.dimension().equals(b.dimension())
                && a.packedPosition() == b.packedPosition()
                && a.mode() == b.mode()
                && ChannelFrequencyPair.of(a.firstFrequency(), a.secondFrequency())
                        .equals(ChannelFrequencyPair.of(b.firstFrequency(), b.secondFrequency()));
    }

    /**
     * Identifies a queued intent by record and intent id; the intent itself is re-read from saved
     * data each time.
     */
    private record CleanupKey(UUID configId, UUID intentId) {}

    /**
     * Ties a flag clear to one binding generation so a regenerated binding is not affected.
     */
    private record BindingGeneration(UUID bindingId, long generation) {}

    /**
     * Notes a deactivated record by config id, revision and lifecycle generation. Any record write
     * raises the revision and so invalidates it.
     */
    private record DormantMarker(UUID configId, long revision, long lifecycleGeneration) {
        private static DormantMarker of(AfnMaidConfigRecord record) {
            return new DormantMarker(record.configId(), record.revision(),
                    record.identityLease().lifecycleGeneration());
        }

        private boolean matches(AfnMaidConfigRecord record) {
            return configId.equals(record.configId()) && revision == record.revision()
                    && lifecycleGeneration == record.identityLease().lifecycleGeneration();
        }
    }

    /**
     * Links one entity instance to its attached runtime. configId, revision and
     * lifecycleGeneration are fixed at construction and checked for staleness, while record is
     * refreshed on each valid access.
     */
    private static final class LiveRuntime {
        private final EntityMaid maid;
        private final UUID configId;
        private final long lifecycleGeneration;
        private long revision;
        private final MaidAfnRuntime runtime;
        private AfnMaidConfigRecord record;

        private LiveRuntime(EntityMaid maid, AfnMaidConfigRecord record, MaidAfnRuntime runtime) {
            this.maid = maid;
            this.configId = record.configId();
            this.lifecycleGeneration = record.identityLease().lifecycleGeneration();
            this.revision = record.revision();
            this.record = record;
            this.runtime = runtime;
        }
    }

    /**
     * Two shared instances stand for the allowed and denied results.
     */
    private record Eligibility(boolean allowed) {
        private static final Eligibility ALLOWED = new Eligibility(true);
        private static final Eligibility DENIED = new Eligibility(false);
    }
}
