/*
 * Keeps the identity of a retired channel endpoint: retirement, binding, device and channel ids, a
 * positive binding generation, its dimension and packed position, two frequency snapshots and the
 * mode. Validation and frequency snapshotting follow EndpointCleanupIntent, but in a compact
 * constructor without a version field.
 */
package com.daltedex.maid.data;

import com.daltedex.api.channel.ChannelMode;
import com.daltedex.maid.config.ChannelBinding;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record RetiredEndpointIdentity(UUID retirementId,
                                      UUID bindingId,
                                      UUID deviceId,
                                      UUID channelId,
                                      long bindingGeneration,
                                      ResourceLocation dimension,
                                      long packedPosition,
                                      ItemStack firstFrequency,
                                      ItemStack secondFrequency,
                                      ChannelMode mode) {
    public RetiredEndpointIdentity {
        ChannelBinding.requireUuid(retirementId, "retirementId");
        ChannelBinding.requireUuid(bindingId, "bindingId");
        ChannelBinding.requireUuid(deviceId, "deviceId");
        ChannelBinding.requireUuid(channelId, "channelId");
        if (bindingGeneration < 1L) {
            throw new IllegalArgumentException("bindingGeneration must be positive");
        }
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(mode, "mode");
        // Reassigning the parameters makes the implicit field assignments store one-count copies;
        // e.g. a stack of 64 is kept with count 1 and an empty stack as ItemStack.EMPTY.
        firstFrequency = snapshot(firstFrequency);
        secondFrequency = snapshot(secondFrequency);
    }

    /**
     * Each call returns a new copy, so changing a result leaves the stored snapshot as it was.
     */
    public ItemStack firstFrequency() { return firstFrequency.copy(); }
    public ItemStack secondFrequency() { return secondFrequency.copy(); }

    private static ItemStack snapshot(ItemStack stack) {
        Objects.requireNonNull(stack, "frequency stack");
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }
}
