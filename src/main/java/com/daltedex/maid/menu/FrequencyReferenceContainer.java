/*
 * Two-slot container that holds detached, one-item copies of frequency boards for the housekeeper
 * menu. getItem hands out copies, so contents change only through setItem, load, removeItem,
 * removeItemNoUpdate and clearContent. setChanged pushes the current pair to the menu's commit,
 * while load and clearContent do not commit.
 */
package com.daltedex.maid.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class FrequencyReferenceContainer
        implements Container {
    public static final int SLOTS = 2;

    private final AfnHousekeeperMenu menu;
    private ItemStack first = ItemStack.EMPTY;
    private ItemStack second = ItemStack.EMPTY;

    FrequencyReferenceContainer(AfnHousekeeperMenu menu) {
        this.menu = menu;
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        return first.isEmpty() && second.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        // Returns a copy, so changing the result leaves the slot as it was.
        return slot(slot).copy();
    }

    void load(ItemStack first, ItemStack second) {
        this.first = reference(first);
        this.second = reference(second);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stored = slot(slot);
        if (stored.isEmpty() || count <= 0)
            return ItemStack.EMPTY;
        // Taking the whole count returns the stored stack itself and empties the slot; a smaller
        // count returns a copy and leaves the rest as a new copy.
        ItemStack removed = count >= stored.getCount() ? stored : stored.copyWithCount(count);
        ItemStack remaining = count >= stored.getCount() ? ItemStack.EMPTY
                : stored.copyWithCount(stored.getCount() - count);
        write(slot, remaining);
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stored = slot(slot);
        write(slot, ItemStack.EMPTY);
        return stored;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        write(slot, reference(stack));
    }

    @Override
    public void setChanged() {
        menu.commitFrequencyReference();
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        first = ItemStack.EMPTY;
        second = ItemStack.EMPTY;
    }

    /**
     * Any index other than 0 maps to the second slot.
     */
    private ItemStack slot(int index) {
        return index == 0 ? first : second;
    }

    private void write(int index, ItemStack stack) {
        if (index == 0) {
            first = stack;
        } else {
            second = stack;
        }
    }

    /**
     * Null or empty gives EMPTY; anything else becomes a copy with a count of one.
     */
    private static ItemStack reference(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }
}
