// Stand-in for Touhou Little Maid's AbstractMaidContainer: a menu bound to a maid (found by entity id in the
// player's level); adds the player's inventory slots first through addPlayerInv.
package com.github.tartaricacid.touhoulittlemaid.inventory.container;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractMaidContainer extends AbstractContainerMenu {
    @Nullable
    protected final EntityMaid maid;

    protected AbstractMaidContainer(@Nullable MenuType<?> type, int id, Inventory inventory, int entityId) {
        super(type, id);
        Entity entity = inventory.player.level().getEntity(entityId);
        this.maid = entity instanceof EntityMaid found ? found : null;
        addPlayerInv(inventory);
    }

    protected void addPlayerInv(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 88 + col * 18, 174 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 88 + col * 18, 232));
        }
    }

    @Nullable
    public EntityMaid getMaid() {
        return maid;
    }

    @Override
    public boolean stillValid(Player player) {
        return maid != null && maid.isAlive() && maid.isOwnedBy(player);
    }
}
