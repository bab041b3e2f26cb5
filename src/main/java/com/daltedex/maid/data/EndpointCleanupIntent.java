/*
 * Holds a versioned record of one pending cleanup step for a channel endpoint: the action and
 * continuation, the config, binding, device and channel ids, three generation counters, the
 * endpoint's dimension and packed position, two frequency item snapshots and the channel mode. The
 * explicit canonical constructor validates everything before any field is set. It then stores
 * one-count copies of the frequency stacks. The frequency accessors hand out further copies, so
 * neither the caller's input nor a returned stack shares state with the record.
 */
package com.daltedex.maid.data;

import com.daltedex.api.channel.ChannelMode;
import com.daltedex.maid.config.ChannelBinding;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record EndpointCleanupIntent(int cleanupRecordVersion,
                                    UUID intentId,
                                    CleanupAction action,
                                    CleanupContinuation continuation,
                                    boolean blocksRuntime,
                                    UUID configId,
                                    UUID bindingId,
                                    UUID deviceId,
                                    UUID channelId,
                                    long authorizationEpoch,
                                    long lifecycleGeneration,
                                    long bindingGeneration,
                                    ResourceLocation dimension,
                                    long packedPosition,
                                    ItemStack firstFrequency,
                                    ItemStack secondFrequency,
                                    ChannelMode mode) {
    /**
     * The only record version the constructor accepts.
     */
    public static final int CURRENT_VERSION = 1;

    public EndpointCleanupIntent(int cleanupRecordVersion,
                                 UUID intentId,
                                 CleanupAction action,
                                 CleanupContinuation continuation,
                                 boolean blocksRuntime,
                                 UUID configId,
                                 UUID bindingId,
                                 UUID deviceId,
                                 UUID channelId,
                                 long authorizationEpoch,
                                 long lifecycleGeneration,
                                 long bindingGeneration,
                                 ResourceLocation dimension,
                                 long packedPosition,
                                 ItemStack firstFrequency,
                                 ItemStack secondFrequency,
                                 ChannelMode mode) {
        // A record of any other version, e.g. 2, throws IllegalArgumentException here rather than
        // being read with guessed meaning.
        if (cleanupRecordVersion != CURRENT_VERSION) {
            throw new IllegalArgumentException("Unsupported cleanup record version");
        }
        ChannelBinding.requireUuid(intentId, "intentId");
        ChannelBinding.requireUuid(configId, "configId");
        ChannelBinding.requireUuid(bindingId, "bindingId");
        ChannelBinding.requireUuid(deviceId, "deviceId");
        ChannelBinding.requireUuid(channelId, "channelId");
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(continuation, "continuation");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(mode, "mode");
        // Each counter must be at least 1, checked independently: a bindingGeneration of 0 throws
        // even when the other two are valid. packedPosition is not range-checked.
        if (authorizationEpoch < 1L || lifecycleGeneration < 1L || bindingGeneration < 1L) {
            throw new IllegalArgumentException("Cleanup generations must be positive");
        }
        // Reassigning the parameters before the field assignments makes the record keep the
        // snapshots, not the caller's stacks.
        firstFrequency = snapshot(firstFrequency);
        secondFrequency = snapshot(secondFrequency);
        this.cleanupRecordVersion = cleanupRecordVersion;
        this.intentId = intentId;
        this.action = action;
        this.continuation = continuation;
        this.blocksRuntime = blocksRuntime;
        this.configId = configId;
        this.bindingId = bindingId;
        this.deviceId = deviceId;
        this.channelId = channelId;
        this.authorizationEpoch = authorizationEpoch;
        this.lifecycleGeneration = lifecycleGeneration;
        this.bindingGeneration = bindingGeneration;
        this.dimension = dimension;
        this.packedPosition = packedPosition;
        this.firstFrequency = firstFrequency;
        this.secondFrequency = secondFrequency;
        this.mode = mode;
    }

    /**
     * Overrides the implicit record accessor to return a fresh copy on every call, so changing the
     * result leaves the stored snapshot as it was.
     */
    public ItemStack firstFrequency() { return firstFrequency.copy(); }
    public ItemStack secondFrequency() { return secondFrequency.copy(); }

    /**
     * Requires a non-null stack. An empty stack becomes the shared ItemStack.EMPTY; anything else
     * becomes a copy with count forced to 1, e.g. a stack of 16 is kept as a single item with the
     * same item and data.
     */
    private static ItemStack snapshot(ItemStack stack) {
        Objects.requireNonNull(stack, "frequency stack");
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }
}
