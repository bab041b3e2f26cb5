/*
 * Owns every AFN binding of one maid on the Minecraft server thread, keyed by a stripped,
 * lower-cased alias. The constructor validates the descriptors (shared deviceId, unique alias and
 * channelId, at most 128) before creating any binding, and detaches the ones already created if a
 * later creation fails. attach, detach, clearOutputsAndDetach and closePermanently fan out to
 * every binding, carry on past failures and rethrow the first with later ones suppressed. tick
 * advances outputs on every call, then on this maid's staggered poll ticks, or for fast-poll
 * aliases, syncs position via moveTo and collects reception changes into a TickResult. A pending
 * flag tracks long signals that are registered but not yet effective; moveTo and the long-signal
 * methods retry or recompute it.
 */
package com.daltedex.maid.runtime;

import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.api.channel.LongSignalStatus;
import com.daltedex.maid.afn.AfnBindingDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-thread lifecycle for one maid's AFN bindings, all of which share the
 * maid's deviceId.
 */
public final class MaidAfnRuntime {
    /**
     * Reception poll period used by the constructors without an explicit interval.
     */
    public static final int DEFAULT_POLL_INTERVAL_TICKS = 4;
    /**
     * Upper bound on descriptors per runtime, checked before any binding is created.
     */
    public static final int MAX_RUNTIME_BINDINGS = 128;

    private static final UUID NIL = new UUID(0L, 0L);

    private final UUID maidId;
    private final UUID deviceId;
    /**
     * Keys are aliasKey forms; insertion order follows the descriptor collection, and each
     * descriptor keeps its alias as given.
     */
    private final LinkedHashMap<String, BindingRuntime> bindings;
    /**
     * Holds aliasKey forms, so it is matched against aliasKey of a binding's alias.
     */
    private final Set<String> fastPollAliases;
    private final int pollIntervalTicks;
    /**
     * Shifts this maid's poll ticks by its id hash so maids sharing an interval do not all poll on
     * the same tick.
     */
    private final int pollOffset;
    private ServerLevel level;
    private BlockPos position;
    private boolean attachmentRequested;
    /**
     * True while some binding's long signal is registered but not effective and still needs a
     * restore attempt.
     */
    private boolean longSignalReconcilePending;

    public MaidAfnRuntime(
            UUID maidId,
            UUID deviceId,
            ServerLevel level,
            BlockPos position,
            Collection<AfnBindingDescriptor> descriptors) {
        this(maidId, deviceId, level, position, descriptors,
            DEFAULT_POLL_INTERVAL_TICKS, java.util.Set.of());
    }

    public MaidAfnRuntime(
            UUID maidId,
            UUID deviceId,
            ServerLevel level,
            BlockPos position,
            Collection<AfnBindingDescriptor> descriptors,
            int pollIntervalTicks) {
        this(maidId, deviceId, level, position, descriptors, pollIntervalTicks, java.util.Set.of());
    }

    /**
     * Creates a runtime whose fast-poll aliases are polled for reception on every
     * tick instead of only on regular poll ticks.
     */
    public MaidAfnRuntime(
            UUID maidId,
            UUID deviceId,
            ServerLevel level,
            BlockPos position,
            Collection<AfnBindingDescriptor> descriptors,
            int pollIntervalTicks,
            Collection<String> fastPollAliases) {
        this.maidId = requireId(maidId, "maid");
        this.deviceId = requireId(deviceId, "device");
        this.level = Objects.requireNonNull(level, "level");
        this.position = Objects.requireNonNull(position, "position").immutable();
        // Interval must be within 1 to 200 ticks inclusive.
        if (pollIntervalTicks < 1 || pollIntervalTicks > 200) {
            throw new IllegalArgumentException("pollIntervalTicks must contain 1 to 200 ticks");
        }
        this.pollIntervalTicks = pollIntervalTicks;
        // floorMod keeps the offset within 0 to interval-1 even for negative hashes; e.g. interval
        // 4 and hash -7 give offset 1.
        this.pollOffset = Math.floorMod(maidId.hashCode(), pollIntervalTicks);
        LinkedHashSet<String> fast = new LinkedHashSet<>();
        if (fastPollAliases != null) {
            for (String alias : fastPollAliases) {
                // Null and blank aliases are skipped; the rest are normalized so lookups ignore
                // case and surrounding whitespace.
                if (alias != null && !alias.isBlank()) fast.add(aliasKey(alias));
            }
        }
        this.fastPollAliases = Set.copyOf(fast);
        // Checked before any binding exists, so a call off the server thread creates nothing.
        requireServerThread(level);

        // Every descriptor is validated before the first BindingRuntime is constructed, so invalid
        // input never attaches anything.
        List<AfnBindingDescriptor> checked = validateDescriptors(descriptors, this.deviceId);
        LinkedHashMap<String, BindingRuntime> created = new LinkedHashMap<>();
        try {
            for (AfnBindingDescriptor descriptor : checked) {
                created.put(aliasKey(descriptor.alias()),
                        new BindingRuntime(level, this.position, descriptor));
            }
        } catch (RuntimeException failure) {
            // Release the bindings created so far before rethrowing.
            for (BindingRuntime binding : created.values()) {
                try {
                    binding.detach();
                } catch (RuntimeException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            // The creation error is rethrown with any detach errors attached as suppressed
            // exceptions.
            throw failure;
        }
        // The map is assigned only after every binding was created.
        this.bindings = created;
    }

    public UUID maidId() {
        return this.maidId;
    }

    public UUID deviceId() {
        return this.deviceId;
    }

    public ServerLevel level() {
        return this.level;
    }

    public BlockPos position() {
        return this.position;
    }

    public int pollIntervalTicks() {
        return this.pollIntervalTicks;
    }

    public boolean attachmentRequested() {
        return this.attachmentRequested;
    }

    public Collection<BindingRuntime> bindings() {
        // Read-only view that still follows the live map.
        return java.util.Collections.unmodifiableCollection(this.bindings.values());
    }

    public Optional<BindingRuntime> findBinding(String alias) {
        if (alias == null) return Optional.empty();
        // Lookup uses the normalized key, so " Foo " and "foo" find the same binding; null returns
        // empty.
        return Optional.ofNullable(this.bindings.get(aliasKey(alias)));
    }

    /** Returns the deterministic namespaced alias used for one behavior job. */
    public static String behaviorAlias(UUID behaviorId) {
        // Rejects null and all-zero ids, then prefixes the id's string form.
        return "#behavior:" + requireId(behaviorId, "behavior");
    }

    public void attach() {
        requireCurrentServerThread();
        // A second attach while attachment is requested does nothing.
        if (this.attachmentRequested) return;
        RuntimeException failure = null;
        for (BindingRuntime binding : this.bindings.values()) {
            try {
                binding.attach();
            } catch (RuntimeException exception) {
                // Remaining bindings are still attached after a failure; later errors are
                // suppressed into the first.
                failure = accumulate(failure, exception);
            }
        }
        if (failure != null) {
            // Roll back every binding so no half-attached state remains. If the
            // rollback also fails, the runtime stays marked as attachment requested.
            boolean rollbackFailed = false;
            for (BindingRuntime binding : this.bindings.values()) {
                try {
                    binding.detach();
                } catch (RuntimeException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                    rollbackFailed = true;
                }
            }
            // Left true only when some rollback detach failed, so a later detach call will still
            // try to release the endpoints.
            this.attachmentRequested = rollbackFailed;
            throw failure;
        }
        this.attachmentRequested = true;
    }

    public void detach() {
        requireCurrentServerThread();
        RuntimeException failure = null;
        for (BindingRuntime binding : this.bindings.values()) {
            try {
                binding.detach();
            } catch (RuntimeException exception) {
                failure = accumulate(failure, exception);
            }
        }
        // Stays requested when any detach failed; the long-signal pending flag is cleared only
        // after a fully successful detach.
        this.attachmentRequested = failure != null;
        if (failure == null) this.longSignalReconcilePending = false;
        if (failure != null) throw failure;
    }

    /**
     * Clears every binding's outputs and detaches it while its current level is
     * still accessible.
     */
    public void clearOutputsAndDetach() {
        requireCurrentServerThread();
        RuntimeException failure = null;
        for (BindingRuntime binding : this.bindings.values()) {
            try {
                binding.clearAndDetach();
            } catch (RuntimeException exception) {
                failure = accumulate(failure, exception);
            }
        }
        this.attachmentRequested = failure != null;
        if (failure == null) this.longSignalReconcilePending = false;
        if (failure != null) throw failure;
    }

    public boolean moveTo(ServerLevel nextLevel, BlockPos nextPosition) {
        Objects.requireNonNull(nextLevel, "nextLevel");
        BlockPos safePosition = Objects.requireNonNull(nextPosition, "nextPosition").immutable();
        requireServerThread(nextLevel);
        // Compares server instances by identity; moving between servers is refused before any
        // binding moves.
        if (this.level.getServer() != nextLevel.getServer()) {
            throw new IllegalArgumentException(
                    "AFN maid runtime cannot move between Minecraft servers");
        }
        // Not a move: returns false, but still retries a pending long-signal restore while
        // attached.
        if (this.level == nextLevel && this.position.equals(safePosition)) {
            if (this.attachmentRequested && this.longSignalReconcilePending) reconcileLongSignals();
            return false;
        }
        RuntimeException failure = null;
        for (BindingRuntime binding : this.bindings.values()) {
            try {
                binding.moveTo(nextLevel, safePosition);
            } catch (RuntimeException exception) {
                failure = accumulate(failure, exception);
            }
        }
        // level and position are updated only when every binding moved without error.
        if (failure != null) throw failure;
        this.level = nextLevel;
        this.position = safePosition;
        // Record the new position before retrying long-signal registrations,
        // which may throw.
        if (this.attachmentRequested) {
            // Set before reconciling so the retry is remembered if reconcileLongSignals throws
            // partway.
            this.longSignalReconcilePending = true;
            reconcileLongSignals();
        }
        return true;
    }

    public TickResult tick(ServerLevel currentLevel, BlockPos currentPosition, long gameTime) {
        Objects.requireNonNull(currentLevel, "currentLevel");
        Objects.requireNonNull(currentPosition, "currentPosition");
        requireServerThread(currentLevel);
        if (this.level.getServer() != currentLevel.getServer()) {
            throw new IllegalArgumentException(
                    "AFN maid runtime tick came from another Minecraft server");
        }
        // Outputs advance on every call, attached or not and whether or not this is a poll tick.
        for (BindingRuntime binding : this.bindings.values()) binding.tickOutput(gameTime);

        // Outputs tick every game tick; reception is polled only on regular poll
        // ticks or for fast-poll aliases.
        boolean regularPoll = isPollTick(gameTime);
        // Returns early without calling moveTo, so the stored position is only synced on ticks
        // that poll.
        if (!this.attachmentRequested || (!regularPoll && this.fastPollAliases.isEmpty())) {
            return TickResult.idle(this.longSignalReconcilePending);
        }

        // May throw for a failed binding move; also retries pending long signals.
        boolean moved = moveTo(currentLevel, currentPosition);
        LinkedHashMap<String, ChannelReception> changes = null;
        LinkedHashMap<String, ChannelReception> previous = null;
        for (BindingRuntime binding : this.bindings.values()) {
            boolean fastPoll = this.fastPollAliases.contains(
                    aliasKey(binding.descriptor().alias()));
            // On a non-poll tick only fast-poll aliases are read; the rest keep their cached
            // reading.
            if (!regularPoll && !fastPoll) continue;
            Optional<BindingRuntime.ReceptionChange> change = binding.pollReception();
            if (change.isEmpty()) continue;
            // Maps are created only on the first change, so a quiet tick allocates none.
            if (changes == null) {
                changes = new LinkedHashMap<>();
                previous = new LinkedHashMap<>();
            }
            // Keys use the descriptor's alias as written, not the normalized key.
            changes.put(binding.descriptor().alias(), change.get().current());
            previous.put(binding.descriptor().alias(), change.get().previous());
        }
        Map<String, ChannelReception> immutableChanges = changes == null
                ? Map.of()
                : Collections.unmodifiableMap(changes);
        Map<String, ChannelReception> immutablePrevious = previous == null
                ? Map.of()
                : Collections.unmodifiableMap(previous);
        // polled is true whenever polling ran, even if no binding reported a change.
        return new TickResult(true, moved, immutableChanges, immutablePrevious,
                this.longSignalReconcilePending);
    }

    public boolean write(String alias, int strength, ChannelValue value) {
        requireCurrentServerThread();
        return requireBinding(alias).write(strength, value);
    }

    public boolean clear(String alias) {
        requireCurrentServerThread();
        return requireBinding(alias).clear();
    }

    public OutputArbiter.Pulse pulse(
            String alias,
            int strength,
            ChannelValue value,
            long gameTime,
            int durationTicks) {
        requireCurrentServerThread();
        return requireBinding(alias).pulse(strength, value, gameTime, durationTicks);
    }

    public ChannelReception cachedReception(String alias) {
        return requireBinding(alias).cachedReception();
    }

    /**
     * Only receiving bindings are listed; an unpolled one shows the zero-strength placeholder.
     */
    public Map<String, ChannelReception> cachedReceptions() {
        LinkedHashMap<String, ChannelReception> result = new LinkedHashMap<>();
        for (BindingRuntime binding : this.bindings.values()) {
            if (binding.descriptor().mode().canReceive()) {
                result.put(binding.descriptor().alias(), binding.cachedReception());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public void setMode(String alias, ChannelMode mode) {
        requireCurrentServerThread();
        requireBinding(alias).setMode(mode);
    }

    public void setFrequencies(String alias, ChannelFrequencyPair pair) {
        requireCurrentServerThread();
        requireBinding(alias).setFrequencies(pair);
    }

    public LongSignalStatus requestLongSignal(String alias, ServerPlayer requester) {
        requireCurrentServerThread();
        LongSignalStatus status = requireBinding(alias).requestLongSignal(requester);
        // A registered but not yet effective long signal is retried on the next reconcile.
        this.longSignalReconcilePending |= status.registered() && !status.effective();
        return status;
    }

    public LongSignalStatus restoreLongSignal(String alias) {
        requireCurrentServerThread();
        LongSignalStatus status = requireBinding(alias).restoreLongSignal();
        // Same rule as requestLongSignal: a registered but ineffective result schedules a retry.
        this.longSignalReconcilePending |= status.registered() && !status.effective();
        return status;
    }

    public LongSignalStatus disableLongSignal(String alias) {
        requireCurrentServerThread();
        LongSignalStatus status = requireBinding(alias).disableLongSignal();
        // Disabling may have removed the last pending signal, so the flag is recomputed across all
        // bindings; if still registered the flag is left as it was.
        if (!status.registered()) refreshLongSignalPendingFlag();
        return status;
    }

    public LongSignalStatus longSignalStatus(String alias) {
        requireCurrentServerThread();
        return requireBinding(alias).longSignalStatus();
    }

    /**
     * Clears outputs, detaches and permanently closes every binding, continuing
     * past failures and rethrowing the first one afterwards.
     */
    public void closePermanently() {
        requireCurrentServerThread();
        RuntimeException failure = null;
        for (BindingRuntime binding : this.bindings.values()) {
            try {
                binding.closePermanently();
            } catch (RuntimeException exception) {
                failure = accumulate(failure, exception);
            }
        }
        // Both flags are cleared even when some binding failed to close, unlike detach.
        this.attachmentRequested = false;
        this.longSignalReconcilePending = false;
        if (failure != null) throw failure;
    }

    public boolean closed() {
        // True only when every binding is closed; with no bindings it is true.
        for (BindingRuntime binding : this.bindings.values()) {
            if (!binding.closed()) return false;
        }
        return true;
    }

    /**
     * Restores only bindings whose long signal is registered but not effective, then sets the flag
     * from whether any of them is still ineffective afterwards.
     */
    private void reconcileLongSignals() {
        boolean stillPending = false;
        for (BindingRuntime binding : this.bindings.values()) {
            LongSignalStatus before = binding.longSignalStatus();
            if (!before.registered() || before.effective()) continue;
            LongSignalStatus after = binding.restoreLongSignal();
            stillPending |= after.registered() && !after.effective();
        }
        this.longSignalReconcilePending = stillPending;
    }

    private void refreshLongSignalPendingFlag() {
        boolean pending = false;
        for (BindingRuntime binding : this.bindings.values()) {
            LongSignalStatus status = binding.longSignalStatus();
            pending |= status.registered() && !status.effective();
        }
        this.longSignalReconcilePending = pending;
    }

    private boolean isPollTick(long gameTime) {
        // Example: interval 4, offset 1: gameTime 7 gives remainder 3, and 3+1 is divisible by 4,
        // so it polls; gameTime 8 gives 0+1 and does not.
        long tickRemainder = Math.floorMod(gameTime, (long) this.pollIntervalTicks);
        return (tickRemainder + this.pollOffset) % this.pollIntervalTicks == 0L;
    }

    /**
     * Throws IllegalArgumentException for a null or unknown alias.
     */
    private BindingRuntime requireBinding(String alias) {
        BindingRuntime binding = alias == null ? null : this.bindings.get(aliasKey(alias));
        if (binding == null) {
            throw new IllegalArgumentException("Unknown AFN binding alias: " + alias);
        }
        return binding;
    }

    private void requireCurrentServerThread() {
        requireServerThread(this.level);
    }

    private static void requireServerThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException(
                    "AFN maid runtime must be used on the Minecraft server thread");
        }
    }

    /**
     * Checks count first, then per descriptor: non-null, matching deviceId, unique normalized
     * alias, unique channelId; the first violation throws.
     */
    private static List<AfnBindingDescriptor> validateDescriptors(
            Collection<AfnBindingDescriptor> descriptors,
            UUID deviceId) {
        Objects.requireNonNull(descriptors, "descriptors");
        if (descriptors.size() > MAX_RUNTIME_BINDINGS) {
            throw new IllegalArgumentException("AFN maid runtime supports at most "
                    + MAX_RUNTIME_BINDINGS + " bindings");
        }
        ArrayList<AfnBindingDescriptor> checked = new ArrayList<>(descriptors.size());
        Set<String> aliases = new LinkedHashSet<>();
        Set<UUID> channelIds = new LinkedHashSet<>();
        for (AfnBindingDescriptor descriptor : descriptors) {
            AfnBindingDescriptor safe = Objects.requireNonNull(descriptor, "descriptor");
            if (!deviceId.equals(safe.identity().deviceId())) {
                throw new IllegalArgumentException("AFN binding '" + safe.alias()
                        + "' does not share the maid deviceId");
            }
            // Aliases collide after normalization, so "Door" and " door" count as duplicates.
            if (!aliases.add(aliasKey(safe.alias()))) {
                throw new IllegalArgumentException("Duplicate AFN binding alias: "
                        + safe.alias());
            }
            if (!channelIds.add(safe.identity().channelId())) {
                throw new IllegalArgumentException(
                        "Duplicate AFN binding channelId: " + safe.identity().channelId());
            }
            checked.add(safe);
        }
        // Returns an unmodifiable copy in the original order.
        return List.copyOf(checked);
    }

    private static UUID requireId(UUID value, String label) {
        // Rejects null and the NIL constant, with the label naming which id was wrong.
        if (value == null || NIL.equals(value)) {
            throw new IllegalArgumentException(label + " id must be a non-zero UUID");
        }
        return value;
    }

    private static String aliasKey(String alias) {
        // Strips then lower-cases with Locale.ROOT so the key does not depend on the server's
        // default locale; null alias throws NullPointerException.
        return Objects.requireNonNull(alias, "alias").strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the first exception and attaches later ones as suppressed.
     */
    private static RuntimeException accumulate(
            RuntimeException aggregate,
            RuntimeException next) {
        if (aggregate == null) return next;
        aggregate.addSuppressed(next);
        return aggregate;
    }

    public record TickResult(
            boolean polled,
            boolean moved,
            Map<String, ChannelReception> receptionChanges,
            Map<String, ChannelReception> receptionPrevious,
            boolean longSignalReconcilePending) {
        public TickResult {
            // Map.copyOf rejects null keys and values and does not keep the insertion order of the
            // maps passed in.
            receptionChanges = Map.copyOf(Objects.requireNonNull(receptionChanges, "receptionChanges"));
            receptionPrevious = Map.copyOf(Objects.requireNonNull(receptionPrevious, "receptionPrevious"));
        }

        public TickResult(
                boolean polled,
                boolean moved,
                Map<String, ChannelReception> receptionChanges,
                boolean longSignalReconcilePending) {
            // For callers without previous readings; receptionPrevious becomes empty.
            this(polled, moved, receptionChanges, Map.of(), longSignalReconcilePending);
        }

        private static TickResult idle(boolean reconcilePending) {
            // Non-polling result: no move reported and no changes, only the pending long-signal
            // flag passed through.
            return new TickResult(false, false, Map.of(), Map.of(), reconcilePending);
        }

        public boolean hasReceptionChanges() {
            return !this.receptionChanges.isEmpty();
        }
    }
}
