// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a named player with an inventory, food
// data, its inventory menu and the menu it has open.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    /** Reach for entity interaction, in blocks, as the default attribute value. */
    private static final double ENTITY_INTERACTION_RANGE = 3.0D;

    private final String name;
    private final Inventory inventory;
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, UUID uuid, String name) {
        super(level);
        this.uuid = uuid;
        this.name = name;
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public boolean mayBuild() {
        return true;
    }

    public boolean canInteractWithEntity(Entity entity, double buffer) {
        double reach = ENTITY_INTERACTION_RANGE + buffer;
        return !entity.isRemoved() && distanceToSqr(entity) < reach * reach;
    }

    /**
     * Closes the open menu and goes back to the inventory menu; on the client twin this also closes the
     * server player's menu, as the close packet would.
     */
    public void closeContainer() {
        this.containerMenu = inventoryMenu;
        if (level().isClientSide()) {
            MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
            Player serverTwin = server == null ? null : server.getPlayerList().getPlayer(getUUID());
            if (serverTwin != null && serverTwin != this) {
                serverTwin.closeContainer();
            }
        }
    }
}
