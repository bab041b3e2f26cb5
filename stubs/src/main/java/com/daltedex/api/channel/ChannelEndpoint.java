// Replacement for the channel network mod's API com.daltedex.api.channel.ChannelEndpoint: one
// device's endpoint on the in-memory network of its server. It sends what setTransmission sets
// while attached (or while its identity has a long signal) and hears the other senders on an
// equal frequency pair.
package com.daltedex.api.channel;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ChannelEndpoint {
    private final ChannelNetwork network;
    private final ChannelIdentity identity;
    private ServerLevel level;
    private BlockPos position;
    private ChannelFrequencyPair frequencies;
    private ChannelMode mode;
    private boolean attachmentRequested;
    private boolean closed;

    private int strength;
    private ChannelValue value;
    private long transmissionRevision;
    private long transmissionSequence;

    private ChannelNetwork.View view = ChannelNetwork.View.NONE;
    private long changeVersion;

    ChannelEndpoint(ServerLevel level, BlockPos position, ChannelFrequencyPair frequencies,
                    ChannelMode mode, ChannelIdentity identity) {
        this.level = Objects.requireNonNull(level, "level");
        this.position = Objects.requireNonNull(position, "position").immutable();
        this.frequencies = Objects.requireNonNull(frequencies, "frequencies");
        this.mode = Objects.requireNonNull(mode, "mode");
        this.identity = Objects.requireNonNull(identity, "identity");
        this.network = ChannelNetwork.of(level);
    }

    public ChannelIdentity identity() {
        return this.identity;
    }

    public ChannelMode mode() {
        return this.mode;
    }

    public ChannelFrequencyPair frequencies() {
        return this.frequencies;
    }

    /** An endpoint is configured once its frequency pair holds at least one board. */
    public boolean configured() {
        return !this.frequencies.blank();
    }

    public boolean attachmentRequested() {
        return this.attachmentRequested;
    }

    /** Attached while attachment is requested, the pair names a channel, and not closed. */
    public boolean attached() {
        return this.attachmentRequested && !this.closed && configured();
    }

    public boolean closed() {
        return this.closed;
    }

    public void attach() {
        requireOpen();
        if (this.attachmentRequested) return;
        this.attachmentRequested = true;
        this.network.request(this);
        this.network.refresh();
    }

    /** Leaves the network; a registered long signal of this identity keeps sending. */
    public void detach() {
        if (!this.attachmentRequested) return;
        this.attachmentRequested = false;
        this.network.release(this);
        this.network.refresh();
        updateView(ChannelNetwork.View.NONE);
    }

    public void moveTo(ServerLevel level, BlockPos position) {
        requireOpen();
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        if (ChannelNetwork.of(level) != this.network) {
            throw new IllegalArgumentException("a channel endpoint cannot move to another server");
        }
        this.level = level;
        this.position = position.immutable();
    }

    public void setMode(ChannelMode mode) {
        requireOpen();
        Objects.requireNonNull(mode, "mode");
        if (this.mode == mode) return;
        this.mode = mode;
        this.network.refresh();
    }

    public void setFrequencies(ChannelFrequencyPair frequencies) {
        requireOpen();
        Objects.requireNonNull(frequencies, "frequencies");
        if (this.frequencies.equals(frequencies)) return;
        this.frequencies = frequencies;
        this.network.refresh();
    }

    /** Strength 0 to 15 and an optional value; the revision advances when either changes. */
    public void setTransmission(int strength, ChannelValue value) {
        requireOpen();
        if (strength < 0 || strength > 15) {
            throw new IllegalArgumentException("transmission strength must be between 0 and 15");
        }
        if (strength == this.strength && Objects.equals(value, this.value) && this.transmissionRevision > 0) {
            return;
        }
        this.strength = strength;
        this.value = value;
        this.transmissionRevision++;
        this.transmissionSequence = this.network.nextSequence();
        this.network.recordOutput(this.identity, strength, value, this.transmissionRevision, this.transmissionSequence);
        this.network.refresh();
    }

    public int transmittedStrength() {
        return this.strength;
    }

    public Optional<ChannelValue> transmittedValue() {
        return Optional.ofNullable(this.value);
    }

    public long transmissionRevision() {
        return this.transmissionRevision;
    }

    /** What the other senders on an equal pair transmit, as last recomputed by the network. */
    public ChannelReception reception() {
        updateView(this.network.viewFor(this));
        return new ChannelReception(this.view.strength(), this.view.value(), this.changeVersion);
    }

    public LongSignalStatus requestLongSignal(ServerPlayer requester) {
        Objects.requireNonNull(requester, "requester");
        if (this.closed) return rejected(LongSignalStatus.Reason.ENDPOINT_CLOSED);
        if (!configured() || !this.mode.canSend()) return rejected(LongSignalStatus.Reason.INVALID_CHANNEL);
        UUID owner = requester.getUUID();
        if (!AFNChannelApi.accessFor(this.frequencies, owner).canWrite()) {
            return rejected(LongSignalStatus.Reason.NO_WRITE_PERMISSION);
        }
        if (this.network.longSignalsOwnedBy(owner, this.identity) >= ChannelNetwork.MAX_LONG_SIGNALS_PER_OWNER) {
            return rejected(LongSignalStatus.Reason.OWNER_QUOTA_EXCEEDED);
        }
        this.network.putLongSignal(this.identity, new ChannelNetwork.LongSignal(
                owner, this.frequencies, this.mode, this.level, this.position));
        this.network.refresh();
        return longSignalStatus();
    }

    /** Points this identity's registered long signal at the endpoint's current pair, mode and place. */
    public LongSignalStatus restoreLongSignal() {
        if (this.closed) {
            return new LongSignalStatus(false, false, false, LongSignalStatus.Reason.ENDPOINT_CLOSED);
        }
        ChannelNetwork.LongSignal signal = this.network.longSignal(this.identity);
        if (signal == null) return longSignalStatus();
        if (!configured() || !this.mode.canSend()
                || !AFNChannelApi.accessFor(this.frequencies, signal.owner).canWrite()) {
            return longSignalStatus();
        }
        signal.pair = this.frequencies;
        signal.mode = this.mode;
        signal.level = this.level;
        signal.position = this.position;
        this.network.refresh();
        return longSignalStatus();
    }

    /** Works on any endpoint, attached or not, closed or not. */
    public LongSignalStatus disableLongSignal() {
        if (this.network.removeLongSignal(this.identity)) this.network.refresh();
        return longSignalStatus();
    }

    public LongSignalStatus longSignalStatus() {
        ChannelNetwork.LongSignal signal = this.network.longSignal(this.identity);
        if (signal == null) {
            return new LongSignalStatus(false, false, false, this.closed
                    ? LongSignalStatus.Reason.ENDPOINT_CLOSED : LongSignalStatus.Reason.NOT_REQUESTED);
        }
        boolean effective = !this.closed && signal.mode.canSend() && signal.pair.equals(this.frequencies);
        return new LongSignalStatus(true, true, effective,
                effective ? LongSignalStatus.Reason.NONE : LongSignalStatus.Reason.INVALID_CHANNEL);
    }

    /** Permanent: leaves the network and withdraws this identity's long signal and output. */
    public void close() {
        if (this.closed) return;
        this.closed = true;
        this.attachmentRequested = false;
        this.network.release(this);
        this.network.removeLongSignal(this.identity);
        this.network.forgetOutput(this.identity);
        this.network.refresh();
        updateView(ChannelNetwork.View.NONE);
    }

    ChannelNetwork.Output output() {
        return new ChannelNetwork.Output(this.strength, this.value, this.transmissionRevision, this.transmissionSequence);
    }

    void updateView(ChannelNetwork.View next) {
        if (!next.equals(this.view)) {
            this.view = next;
            this.changeVersion++;
        }
    }

    private LongSignalStatus rejected(LongSignalStatus.Reason reason) {
        ChannelNetwork.LongSignal existing = this.network.longSignal(this.identity);
        return new LongSignalStatus(true, existing != null, false, reason);
    }

    private void requireOpen() {
        if (this.closed) throw new IllegalStateException("channel endpoint is closed");
    }
}
