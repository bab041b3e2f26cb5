// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: the player's 36 main slots (0-8 hotbar).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final Player player;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));

    public Inventory(Player player) {
        this.player = player;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) {
            items.set(slot, ItemStack.EMPTY);
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    /** Adds the stack to matching stacks first, then to empty slots; what fits is taken off the stack. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Scans from slot 0; Minecraft's add tries the selected hotbar slot and the offhand before
        // the rest.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack present = items.get(i);
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
                int move = Math.min(stack.getCount(), Math.min(present.getMaxStackSize(), getMaxStackSize())
                        - present.getCount());
                if (move > 0) {
                    present.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int move = Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), getMaxStackSize()));
                items.set(i, stack.split(move));
            }
        }
        return stack.isEmpty();
    }

    /**
     * Does nothing; Minecraft's inventory counts changes here.
     */
    @Override
    public void setChanged() {
    }

    /**
     * Only compares owners; Minecraft also rejects a removed owner or a player out of reach.
     */
    @Override
    public boolean stillValid(Player player) {
        return player == this.player;
    }

    @Override
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
    }
}
