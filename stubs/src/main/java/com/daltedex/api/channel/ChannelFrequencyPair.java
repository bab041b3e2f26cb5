// Replacement for the channel network mod's API com.daltedex.api.channel.ChannelFrequencyPair:
// the two frequency boards that name a channel; equal pairs (same items, same components) share it.
package com.daltedex.api.channel;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

public final class ChannelFrequencyPair {
    private final ItemStack first;
    private final ItemStack second;

    private ChannelFrequencyPair(ItemStack first, ItemStack second) {
        this.first = first;
        this.second = second;
    }

    /** Empty stacks are allowed; each stack is copied as a single item. */
    public static ChannelFrequencyPair of(ItemStack first, ItemStack second) {
        return new ChannelFrequencyPair(snapshot(first, "first"), snapshot(second, "second"));
    }

    private static ItemStack snapshot(ItemStack stack, String name) {
        Objects.requireNonNull(stack, name);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    /** A pair with no board at all names no channel. */
    public boolean blank() {
        return this.first.isEmpty() && this.second.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ChannelFrequencyPair pair)) return false;
        return sameSlot(this.first, pair.first) && sameSlot(this.second, pair.second);
    }

    private static boolean sameSlot(ItemStack left, ItemStack right) {
        if (left.isEmpty() || right.isEmpty()) return left.isEmpty() && right.isEmpty();
        return ItemStack.isSameItemSameComponents(left, right);
    }

    @Override
    public int hashCode() {
        return 31 * slotHash(this.first) + slotHash(this.second);
    }

    private static int slotHash(ItemStack stack) {
        return stack.isEmpty() ? 0 : System.identityHashCode(stack.getItem());
    }

    @Override
    public String toString() {
        return "ChannelFrequencyPair[" + this.first + ", " + this.second + "]";
    }
}
