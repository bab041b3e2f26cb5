// Stand-in for Touhou Little Maid's main maid container (the menu behind the maid's own GUI) and its menu type,
// which TLM registers; the client menu reads the maid's entity id from the open-menu extra data.
package com.github.tartaricacid.touhoulittlemaid.inventory.container;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public class MaidMainContainer extends AbstractMaidContainer {
    public static final MenuType<MaidMainContainer> TYPE = IMenuTypeExtension.create(
            (id, inventory, buffer) -> new MaidMainContainer(id, inventory, buffer.readInt()));

    public MaidMainContainer(int id, Inventory inventory, int entityId) {
        super(TYPE, id, inventory, entityId);
    }

    public static MenuProvider provider(EntityMaid maid) {
        int entityId = maid.getId();
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal("Maid");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
                return new MaidMainContainer(id, inventory, entityId);
            }
        };
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
