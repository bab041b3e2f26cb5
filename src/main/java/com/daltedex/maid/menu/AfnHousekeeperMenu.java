/*
 * Server and client menu for a maid's housekeeper screen. provider() captures the maid's entity
 * id, and the client rebuilds the menu from an int read off the open buffer. After the inherited
 * player slots come two frequency slots that never hold real items: clicks copy a single frequency
 * board from the cursor into them, and setChanged on the container commits the pair for the
 * selected binding to saved data. Each server menu gets a nonzero session token, and removed()
 * uses it to close the matching session.
 */
package com.daltedex.maid.menu;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.maid.network.AfnHousekeeperPackets;
import com.daltedex.maid.network.AfnHousekeeperSavedDataBackend;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.AbstractMaidContainer;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class AfnHousekeeperMenu extends AbstractMaidContainer {
    /**
     * Slot ids 0–26 are taken as the main inventory rows and 27–35 as the hotbar, as
     * quickMoveStack assumes; the frequency slots follow from 36.
     */
    private static final int MAIN_INVENTORY_SLOTS = 27;
    private static final int PLAYER_SLOTS = 36;
    /**
     * Player slots sit in columns 20 pixels apart, starting at (360, 59); e.g. main row 2, column
     * 4 sits at (400, 139).
     */
    private static final int INVENTORY_RAIL_X = 360;
    private static final int INVENTORY_RAIL_Y = 59;
    private static final int INVENTORY_SLOT_PITCH = 20;

    private final int maidEntityId;
    /**
     * Zero marks a client-side menu; nextToken never returns zero, and removed() relies on that.
     */
    private final long sessionToken;
    private final FrequencyReferenceContainer frequencyContainer;
    /**
     * Starts false, so the frequency slots stay hidden until a binding is selected.
     */
    private boolean frequencySlotsActive;
    private boolean playerSlotsActive = true;
    private UUID frequencyBindingId;

    /**
     * Reads the maid entity id as one int, so the opening side must write exactly that first.
     */
    public AfnHousekeeperMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readInt());
    }

    public AfnHousekeeperMenu(int containerId, Inventory inventory, int maidEntityId) {
        super(AfnHousekeeperMenus.AFN_HOUSEKEEPER.get(), containerId, inventory, maidEntityId);
        this.maidEntityId = maidEntityId;
        this.sessionToken = inventory.player.level().isClientSide() ? 0L : nextToken();
        this.frequencyContainer = new FrequencyReferenceContainer(this);
        // Added after super's slots, so frequencyIndex finds them at ids 36 and 37; their x and y
        // stay 0 here.
        for (int row = 0; row < FrequencyReferenceContainer.SLOTS; row++) {
            addSlot(new FrequencySlot(frequencyContainer, row, 0, 0));
        }
    }

    public FrequencyReferenceContainer frequencyContainer() {
        return frequencyContainer;
    }

    public net.minecraft.world.inventory.Slot frequencySlot(int index) {
        return slots.get(PLAYER_SLOTS + index);
    }

    public int frequencySlotStart() {
        return PLAYER_SLOTS;
    }

    public int frequencySlotEnd() {
        return PLAYER_SLOTS + FrequencyReferenceContainer.SLOTS;
    }

    public void setFrequencySlotsActive(boolean active) {
        frequencySlotsActive = active;
    }

    public void setPlayerSlotsActive(boolean active) {
        playerSlotsActive = active;
    }

    public UUID frequencyBindingId() {
        return frequencyBindingId;
    }

    /**
     * A PICKUP click by an allowed player puts a one-item copy of the carried frequency board into
     * the slot, leaving the cursor stack untouched. With an empty cursor the click clears the slot
     * instead, and either way the pair is committed. Every other click type on these slots does
     * nothing.
     */
    public void clicked(int slotId, int button, net.minecraft.world.inventory.ClickType click,
            Player player) {
        int index = frequencyIndex(slotId);
        if (index < 0) {
            super.clicked(slotId, button, click, player);
            return;
        }
        if (click != net.minecraft.world.inventory.ClickType.PICKUP || !canEditFrequency(player))
            return;
        ItemStack carried = getCarried();
        // Any carried item that is not a frequency board leaves the slot as it was.
        if (!carried.isEmpty() && !AFNChannelApi.isFrequencyBoard(carried))
            return;
        frequencyContainer.setItem(index,
                carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1));
        // This call is what persists the edit, through commitFrequencyReference.
        frequencyContainer.setChanged();
    }

    /**
     * A null id hides the frequency slots. The stacks are loaded as one-item copies and are not
     * committed.
     */
    public void selectFrequencyBinding(UUID bindingId, ItemStack first, ItemStack second) {
        this.frequencyBindingId = bindingId;
        this.frequencySlotsActive = bindingId != null;
        frequencyContainer.load(first, second);
    }

    public ItemStack frequencySlotStack(int index) {
        return index >= 0 && index < FrequencyReferenceContainer.SLOTS ? frequencyContainer.getItem(index)
                : ItemStack.EMPTY;
    }

    /**
     * Does nothing on the client, without a selected binding or without a maid; otherwise writes
     * both slot copies for the binding.
     */
    void commitFrequencyReference() {
        if (frequencyBindingId == null || maid == null || !(maid.level() instanceof ServerLevel))
            return;
        AfnHousekeeperSavedDataBackend.commitFrequencyReference(
                maid,
                frequencyBindingId,
                frequencyContainer.getItem(0),
                frequencyContainer.getItem(1));
    }

    public boolean frequencySlotsActive() {
        return frequencySlotsActive;
    }

    /**
     * Only the server-side owner may edit, and only while the maid is alive and awake and the
     * player may build.
     */
    private boolean canEditFrequency(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && maid != null
                && maid.isAlive()
                && !maid.isSleeping()
                && maid.isOwnedBy(serverPlayer)
                && serverPlayer.mayBuild();
    }

    /**
     * Example: slot 37 gives 1, while slots 35 and 38 give -1.
     */
    private int frequencyIndex(int slotId) {
        int index = slotId - PLAYER_SLOTS;
        return index >= 0 && index < FrequencyReferenceContainer.SLOTS ? index : -1;
    }

    private final class FrequencySlot
            extends Slot {
        private FrequencySlot(net.minecraft.world.Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return AFNChannelApi.isFrequencyBoard(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            // Pickup is refused, so the stored board never moves onto the cursor. Clicks on these
            // slots go through clicked().
            return false;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        /**
         * Hidden while no binding is selected.
         */
        @Override
        public boolean isActive() {
            return super.isActive() && frequencySlotsActive;
        }
    }

    /**
     * Player inventory slots that setPlayerSlotsActive can hide all at once.
     */
    private final class PlayerSlot
            extends Slot {
        private PlayerSlot(net.minecraft.world.Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean isActive() {
            return super.isActive() && playerSlotsActive;
        }
    }

    // Player inventory is laid out as vertical columns: one per main row, then the hotbar.
    protected void addPlayerInv(Inventory inventory) {
        // Inventory index col + row * 9 + 9 covers 9–35; e.g. row 1, col 0 is inventory slot 18 at
        // (380, 59).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new PlayerSlot(inventory, col + row * 9 + 9,
                        INVENTORY_RAIL_X + row * INVENTORY_SLOT_PITCH,
                        INVENTORY_RAIL_Y + col * INVENTORY_SLOT_PITCH));
            }
        }
        // The hotbar (inventory 0–8) forms the fourth column, at x 420.
        for (int col = 0; col < 9; col++) {
            addSlot(new PlayerSlot(inventory, col,
                    INVENTORY_RAIL_X + 60,
                    INVENTORY_RAIL_Y + col * INVENTORY_SLOT_PITCH));
        }
    }

    public int maidEntityId() {
        return maidEntityId;
    }

    public long sessionToken() {
        return sessionToken;
    }

    /**
     * Only the entity id is captured, so each createMenu builds a fresh menu with its own session
     * token.
     */
    public static MenuProvider provider(EntityMaid maid) {
        int maidEntityId = maid.getId();
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("gui.touhou_little_maid_afn.title");
            }

            @Override
            public AfnHousekeeperMenu createMenu(int containerId, Inventory inventory, Player player) {
                return new AfnHousekeeperMenu(containerId, inventory, maidEntityId);
            }

            public boolean shouldTriggerClientSideContainerClosingOnOpen() {
                return false;
            }
        };
    }

    /**
     * Shift-click moves stacks between player areas only. The main inventory (0–26) goes to the
     * hotbar (27–35), and the hotbar goes back to the main inventory, filled from the end.
     * Frequency slots and out-of-range ids return EMPTY.
     */
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size())
            return ItemStack.EMPTY;
        if (index >= PLAYER_SLOTS)
            return ItemStack.EMPTY;
        net.minecraft.world.inventory.Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        // The copy taken before the move is returned so the caller sees that something moved;
        // EMPTY ends the repeated quick-move.
        ItemStack original = source.copy();

        boolean moved = index < MAIN_INVENTORY_SLOTS
                ? moveItemStackTo(source, MAIN_INVENTORY_SLOTS, PLAYER_SLOTS, false)
                : moveItemStackTo(source, 0, MAIN_INVENTORY_SLOTS, true);
        if (!moved)
            return ItemStack.EMPTY;

        if (source.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public void removed(Player player) {
        // Client menus hold token 0, so only the server closes the session.
        if (player instanceof ServerPlayer serverPlayer && sessionToken != 0L) {
            AfnHousekeeperPackets.closeSession(serverPlayer, this);
        }
        super.removed(player);
    }

    /**
     * Draws again on zero, because zero marks a client-side menu.
     */
    private static long nextToken() {
        long value;
        do {
            value = ThreadLocalRandom.current().nextLong();
        } while (value == 0L);
        return value;
    }
}
