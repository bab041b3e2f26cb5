/*
 * Wraps one AFN endpoint facade together with an output arbiter built over the same endpoint, and
 * keeps a descriptor in step with the mode and frequency pair last applied to that endpoint.
 * Output calls (write, clear, pulse, tick) go to the arbiter and are refused unless the current
 * mode can send. Reception is read from the endpoint on demand and reported only when its change
 * version or strength differs from the cached copy. Mode, frequency and attach changes trigger
 * output clears or resubmits in a fixed order around the endpoint call. The teardown methods run
 * every step even after a failure and rethrow the first error with later ones suppressed.
 */
package com.daltedex.maid.runtime;

import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.api.channel.LongSignalStatus;
import com.daltedex.maid.afn.AfnBindingDescriptor;
import com.daltedex.maid.afn.AfnEndpointFacade;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Runtime for one declarative AFN endpoint. */
public final class BindingRuntime {
    /**
     * Not final: replaced with withMode/withPair only after the endpoint accepted the change, so
     * it always reflects the last mode and pair that applied without throwing.
     */
    private AfnBindingDescriptor descriptor;
    private final AfnEndpointFacade endpoint;
    private final OutputArbiter output;
    /**
     * Placeholder reading with zero strength, no value and change version 0; receptionObserved
     * tells it apart from a real reading that happens to look the same.
     */
    private ChannelReception cachedReception = new ChannelReception(0, Optional.empty(), 0L);
    /**
     * While false, the next pollReception reports a change even if the endpoint's reading equals
     * the placeholder.
     */
    private boolean receptionObserved;

    public BindingRuntime(
            ServerLevel level,
            BlockPos position,
            AfnBindingDescriptor descriptor) {
        this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
        this.endpoint = AfnEndpointFacade.create(level, position, descriptor);
        this.output = new OutputArbiter(endpoint);
    }

    public AfnBindingDescriptor descriptor() {
        return this.descriptor;
    }

    public OutputArbiter output() {
        return this.output;
    }

    public boolean configured() {
        return this.endpoint.configured();
    }

    public boolean attachmentRequested() {
        return this.endpoint.attachmentRequested();
    }

    public boolean attached() {
        return this.endpoint.attached();
    }

    public boolean closed() {
        return this.endpoint.closed();
    }

    public void attach() {
        this.endpoint.attach();
        // A freshly attached endpoint gets the arbiter's current entries pushed again, but only
        // when the mode is able to send.
        if (this.descriptor.mode().canSend()) {
            this.output.forceResubmit();
        }
    }

    public void detach() {
        // Forget any active pulse without applying it before releasing the endpoint.
        this.output.cancelPulseWithoutApplying();
        this.endpoint.detach();
    }

    /**
     * Clears every managed output entry and then releases the endpoint even when
     * the clear fails. The first failure is rethrown with later ones suppressed.
     */
    public void clearAndDetach() {
        Throwable failure = null;
        try {
            // Sending modes clear through the endpoint; otherwise the entries are dropped from the
            // arbiter without being applied.
            if (this.descriptor.mode().canSend()) {
                this.output.clearAll();
            } else {
                this.output.clearAllWithoutApplying();
            }
        } catch (RuntimeException | LinkageError throwable) {
            failure = throwable;
        }
        try {
            this.endpoint.detach();
        } catch (RuntimeException | LinkageError throwable) {
            if (failure == null) {
                failure = throwable;
            } else {
                failure.addSuppressed(throwable);
            }
        }
        // Throws nothing when both steps succeeded.
        rethrow(failure);
    }

    public void moveTo(ServerLevel level, BlockPos position) {
        this.endpoint.moveTo(level, position);
    }

    public void setMode(ChannelMode mode) {
        ChannelMode next = Objects.requireNonNull(mode, "mode");
        ChannelMode previous = this.descriptor.mode();
        if (previous == next) return;
        // If clearAll throws here, the endpoint and descriptor still hold the previous mode
        // because the later steps never run.
        if (previous.canSend() && !next.canSend()) {
            // Clear outputs while the mode can still send.
            this.output.clearAll();
        }
        this.endpoint.setMode(next);
        // The descriptor is updated only after endpoint.setMode returns, so a throwing endpoint
        // leaves the old mode recorded.
        this.descriptor = this.descriptor.withMode(next);
        // Gaining the ability to send replays the arbiter's entries so the endpoint catches up
        // with outputs written before.
        if (!previous.canSend() && next.canSend()) {
            this.output.forceResubmit();
        }
        // Dropping receive ability discards the cached reading, so re-enabling it later reports
        // the first new reading as a change.
        if (!next.canReceive()) {
            resetReception();
        }
    }

    public void setFrequencies(ChannelFrequencyPair pair) {
        ChannelFrequencyPair next = Objects.requireNonNull(pair, "pair");
        // An equal pair is a no-op: no reset and no resubmit.
        if (this.descriptor.pair().equals(next)) return;
        this.endpoint.setFrequencies(next);
        this.descriptor = this.descriptor.withPair(next);
        // Readings taken on the old frequencies no longer apply, so the cache goes back to the
        // placeholder before outputs are resubmitted.
        resetReception();
        if (this.descriptor.mode().canSend()) this.output.forceResubmit();
    }

    public boolean write(int strength, ChannelValue value) {
        // Throws IllegalStateException when the mode cannot send; the arbiter is never reached.
        requireCanSend();
        return this.output.write(strength, value);
    }

    public boolean clear() {
        requireCanSend();
        return this.output.clear();
    }

    public OutputArbiter.Pulse pulse(
            int strength,
            ChannelValue value,
            long gameTime,
            int durationTicks) {
        requireCanSend();
        return this.output.pulse(strength, value, gameTime, durationTicks);
    }

    public boolean tickOutput(long gameTime) {
        return this.output.tick(gameTime);
    }

    public Optional<ReceptionChange> pollReception() {
        // Non-receiving modes never poll the endpoint and never report changes.
        if (!this.descriptor.mode().canReceive()) return Optional.empty();
        ChannelReception next = this.endpoint.reception();
        // Only change version and strength are compared. Example: cached version 5 strength 3,
        // next version 5 strength 3 gives empty; next version 6 strength 3 gives a change holding
        // both readings.
        if (this.receptionObserved
                && next.changeVersion() == this.cachedReception.changeVersion()
                && next.strength() == this.cachedReception.strength()) {
            return Optional.empty();
        }
        ChannelReception previous = this.cachedReception;
        this.cachedReception = next;
        this.receptionObserved = true;
        return Optional.of(new ReceptionChange(previous, next));
    }

    public ChannelReception cachedReception() {
        return this.cachedReception;
    }

    public boolean receptionObserved() {
        return this.receptionObserved;
    }

    public LongSignalStatus requestLongSignal(ServerPlayer requester) {
        return this.endpoint.requestLongSignal(requester);
    }

    public LongSignalStatus restoreLongSignal() {
        return this.endpoint.restoreLongSignal();
    }

    public LongSignalStatus disableLongSignal() {
        return this.endpoint.disableLongSignal();
    }

    public LongSignalStatus longSignalStatus() {
        return this.endpoint.longSignalStatus();
    }

    /**
     * Clears every managed output, detaches and permanently closes the endpoint.
     * Every step runs even if an earlier one fails; the first failure is rethrown
     * with later ones suppressed.
     */
    public void closePermanently() {
        Throwable failure = null;
        try {
            // Same clear choice as clearAndDetach; closing then happens even when the clear or
            // detach threw.
            if (this.descriptor.mode().canSend()) {
                this.output.clearAll();
            } else {
                this.output.clearAllWithoutApplying();
            }
        } catch (RuntimeException | LinkageError throwable) {
            failure = throwable;
        }
        try {
            this.endpoint.detach();
        } catch (RuntimeException | LinkageError throwable) {
            if (failure == null) {
                failure = throwable;
            } else {
                failure.addSuppressed(throwable);
            }
        }
        try {
            this.endpoint.closePermanently();
        } catch (RuntimeException | LinkageError throwable) {
            if (failure == null) {
                failure = throwable;
            } else {
                failure.addSuppressed(throwable);
            }
        }
        rethrow(failure);
    }

    private void resetReception() {
        // Same placeholder as the initial field value.
        this.cachedReception = new ChannelReception(0, Optional.empty(), 0L);
        this.receptionObserved = false;
    }

    private void requireCanSend() {
        if (!this.descriptor.mode().canSend()) {
            throw new IllegalStateException("AFN binding '" + this.descriptor.alias()
                    + "' is not configured to send");
        }
    }

    /**
     * failure can only hold a RuntimeException or LinkageError because the callers catch only
     * those, so the cast cannot fail.
     */
    private static void rethrow(Throwable failure) {
        if (failure == null) return;
        if (failure instanceof RuntimeException runtime) throw runtime;
        throw (LinkageError) failure;
    }

    /**
     * Pairs the reading cached before a poll with the one that replaced it; both are required
     * non-null.
     */
    public record ReceptionChange(ChannelReception previous, ChannelReception current) {
        public ReceptionChange {
            Objects.requireNonNull(previous, "previous");
            Objects.requireNonNull(current, "current");
        }
    }

}
