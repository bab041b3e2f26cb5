/*
 * Wraps one AFN channel endpoint created through AFNChannelApi. It checks that API version 1.1 is
 * supported before creating the endpoint, and passes most calls straight through with null checks.
 * Its only local state is a record of the last transmission submitted through this wrapper.
 * setTransmission skips the endpoint call when strength and value match that record, while
 * forceTransmission always sends and refreshes it. The record is never read back from the
 * endpoint, so the skip check does not see changes made to the endpoint by other means.
 */
package com.daltedex.maid.afn;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.api.channel.LongSignalStatus;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Minimal wrapper around an AFN Channel 1.1 endpoint.
 */
public final class AfnEndpointFacade {
    /**
     * Minimum version passed to AFNChannelApi.supports before any endpoint is created.
     */
    public static final int REQUIRED_API_MAJOR = 1;
    public static final int REQUIRED_API_MINOR = 1;

    private final ChannelEndpoint endpoint;
    /**
     * Holds the last strength and value sent by setTransmission. The flag below is needed because
     * the defaults 0 and null would otherwise make a genuine first call with those values look
     * like a duplicate and be skipped.
     */
    private int submittedStrength;
    private ChannelValue submittedValue;
    private boolean submittedStateKnown;

    /**
     * Private, so instances come only from create, after the version check.
     */
    private AfnEndpointFacade(ChannelEndpoint endpoint) {
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
    }

    /**
     * Throws IllegalStateException when the API is too old. The descriptor is null-checked before
     * the version check, and level and position are checked inside the argument list.
     */
    public static AfnEndpointFacade create(
            ServerLevel level,
            BlockPos position,
            AfnBindingDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        if (!supportsRequiredApi()) {
            throw new IllegalStateException("AFN Channel API 1.1 or newer is required");
        }
        return new AfnEndpointFacade(AFNChannelApi.createEndpoint(
                Objects.requireNonNull(level, "level"),
                Objects.requireNonNull(position, "position"),
                descriptor.pair(),
                descriptor.mode(),
                descriptor.identity()
        ));
    }

    /**
     * Lets callers test support up front instead of catching the exception from create.
     */
    public static boolean supportsRequiredApi() {
        return AFNChannelApi.supports(REQUIRED_API_MAJOR, REQUIRED_API_MINOR);
    }

    public ChannelIdentity identity() {
        return endpoint.identity();
    }

    public ChannelMode mode() {
        return endpoint.mode();
    }

    public ChannelFrequencyPair frequencies() {
        return endpoint.frequencies();
    }

    public boolean configured() {
        return endpoint.configured();
    }

    public boolean attachmentRequested() {
        return endpoint.attachmentRequested();
    }

    public boolean attached() {
        return endpoint.attached();
    }

    public boolean closed() {
        return endpoint.closed();
    }

    public void attach() {
        endpoint.attach();
    }

    public void detach() {
        endpoint.detach();
    }

    public void moveTo(ServerLevel level, BlockPos position) {
        endpoint.moveTo(Objects.requireNonNull(level, "level"), Objects.requireNonNull(position, "position"));
    }

    public void setMode(ChannelMode mode) {
        endpoint.setMode(Objects.requireNonNull(mode, "mode"));
    }

    public void setFrequencies(ChannelFrequencyPair pair) {
        endpoint.setFrequencies(Objects.requireNonNull(pair, "pair"));
    }

    /**
     * Returns true only when the endpoint was actually called. For example, two calls with
     * strength 7 and equal values return true and then false.
     */
    public boolean setTransmission(int strength, ChannelValue value) {
        return setTransmission(strength, value, false);
    }

    /**
     * Sends even when strength and value match the last submission, but still validates strength.
     */
    public boolean forceTransmission(int strength, ChannelValue value) {
        return setTransmission(strength, value, true);
    }

    /**
     * Strength is validated before the skip test, so an out-of-range value throws even when it
     * would otherwise have been skipped. The record is updated only after endpoint.setTransmission
     * returns, so if that call throws, the previous record stays.
     */
    private boolean setTransmission(int strength, ChannelValue value, boolean force) {
        requireStrength(strength);
        if (!force && submittedStateKnown
                && strength == submittedStrength
                && Objects.equals(value, submittedValue)) {
            return false;
        }
        endpoint.setTransmission(strength, value);
        submittedStrength = strength;
        submittedValue = value;
        submittedStateKnown = true;
        return true;
    }

    /**
     * Reads the endpoint's own state, which can differ from the submission recorded locally.
     */
    public int transmittedStrength() {
        return endpoint.transmittedStrength();
    }

    public Optional<ChannelValue> transmittedValue() {
        return endpoint.transmittedValue();
    }

    public long transmissionRevision() {
        return endpoint.transmissionRevision();
    }

    public ChannelReception reception() {
        return endpoint.reception();
    }

    public LongSignalStatus requestLongSignal(ServerPlayer requester) {
        return endpoint.requestLongSignal(Objects.requireNonNull(requester, "requester"));
    }

    public LongSignalStatus restoreLongSignal() {
        return endpoint.restoreLongSignal();
    }

    public LongSignalStatus disableLongSignal() {
        return endpoint.disableLongSignal();
    }

    public LongSignalStatus longSignalStatus() {
        return endpoint.longSignalStatus();
    }

    /**
     * The facade keeps its endpoint reference after closing, and closed() then reports the
     * endpoint's state.
     */
    public void closePermanently() {
        endpoint.close();
    }

    private static void requireStrength(int strength) {
        // Accepts 0 through 15 inclusive; for example, -1 and 16 both throw.
        if (strength < 0 || strength > 15) {
            throw new IllegalArgumentException("AFN transmission strength must be between 0 and 15");
        }
    }
}
