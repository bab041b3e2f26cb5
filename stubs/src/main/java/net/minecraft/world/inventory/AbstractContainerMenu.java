// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: slots, the carried stack,
// pickup/quick-move clicks and slot merging; broadcastChanges copies the slots to the client twin's open
// menu of the same id (the stand-in's loopback in place of slot packets).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (clickType == ClickType.PICKUP) {
                // The carried stack is only cleared; Minecraft drops it into the world, all of it
                // for button 0 and one item for button 1.
                setCarried(ItemStack.EMPTY);
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) {
                return;
            }
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
            return;
        }
        // Other click types such as swap, clone, throw and drag do nothing here; Minecraft handles
        // each of them.
        if (clickType != ClickType.PICKUP) {
            return;
        }
        // No item can take over the click here, as bundles do in Minecraft through their
        // stacked-on hooks.
        ItemStack inSlot = slot.getItem();
        ItemStack held = getCarried();
        if (held.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                ItemStack taken = slot.remove(amount);
                setCarried(taken);
                slot.onTake(player, taken);
            }
        } else if (slot.mayPlace(held)) {
            if (inSlot.isEmpty()) {
                int amount = Math.min(button == 0 ? held.getCount() : 1, slot.getMaxStackSize(held));
                slot.set(held.split(amount));
            } else if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                int amount = Math.min(Math.min(button == 0 ? held.getCount() : 1, room), held.getCount());
                if (amount > 0) {
                    ItemStack grown = inSlot.copyWithCount(inSlot.getCount() + amount);
                    held.shrink(amount);
                    slot.set(grown);
                }
            } else if (held.getCount() <= slot.getMaxStackSize(held) && slot.mayPickup(player)) {
                slot.set(held);
                setCarried(inSlot);
            }
        }
    }

    /** Merges the stack into the slots [start, end): first into matching stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end);
                    i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack present = slot.getItem();
                if (!present.isEmpty() && ItemStack.isSameItemSameComponents(stack, present)) {
                    int max = slot.getMaxStackSize(present);
                    int total = present.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        present.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (present.getCount() < max) {
                        stack.shrink(max - present.getCount());
                        present.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end);
                i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int max = slot.getMaxStackSize(stack);
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }

    /** Gives a still-carried stack back to the player's inventory when the menu closes. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // Whatever does not fit is lost here; Minecraft drops the leftover, or the whole stack
            // when the player is dead or gone.
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * In place of slot packets: copies every slot and the carried stack to the client twin's menu when that
     * menu is open with the same container id.
     */
    public void broadcastChanges() {
        Player clientPlayer = Minecraft.getInstance().player;
        if (clientPlayer == null) {
            return;
        }
        AbstractContainerMenu remote = clientPlayer.containerMenu;
        if (remote == null || remote == this || remote.containerId != containerId
                || remote.slots.size() != slots.size()) {
            return;
        }
        for (int i = 0; i < slots.size(); i++) {
            ItemStack here = slots.get(i).getItem();
            ItemStack there = remote.slots.get(i).getItem();
            if (!ItemStack.matches(here, there)) {
                remote.slots.get(i).set(here.copy());
            }
        }
        remote.setCarried(carried.copy());
    }
}
