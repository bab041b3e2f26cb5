// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: the server's player. Keeps the system
// messages it is sent and the payloads nobody registered; openMenu creates the server menu and, through the
// loopback, the client twin's menu and screen.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class ServerPlayer extends Player {
    private final List<Component> messages = new ArrayList<>();
    private final List<CustomPacketPayload> unhandledPayloads = new ArrayList<>();
    private int containerCounter;

    public ServerPlayer(ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return serverLevel().getServer();
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** Every system message this player was sent, oldest first. */
    public List<Component> getMessages() {
        return messages;
    }

    /** Payloads sent to or from this player whose type nobody registered (the host's own packets). */
    public List<CustomPacketPayload> getUnhandledPayloads() {
        return unhandledPayloads;
    }

    /**
     * Creates the server menu, then (in place of the open-screen packet) the client twin's menu from the
     * menu type's factory and the extra data, and its screen through MenuScreens.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        try {
            extraDataWriter.accept(buffer);
            openOnClient(menu, buffer, provider.getDisplayName());
        } finally {
            buffer.release();
        }
        menu.broadcastChanges();
        return OptionalInt.of(containerCounter);
    }

    private <M extends AbstractContainerMenu> void openOnClient(AbstractContainerMenu serverMenu,
            RegistryFriendlyByteBuf buffer, Component title) {
        Minecraft minecraft = Minecraft.getInstance();
        Player clientPlayer = minecraft.player;
        if (clientPlayer == null || !clientPlayer.getUUID().equals(getUUID())) {
            return;
        }
        @SuppressWarnings("unchecked")
        MenuType<M> type = (MenuType<M>) serverMenu.getType();
        M clientMenu = type.create(serverMenu.containerId, clientPlayer.getInventory(), buffer);
        clientPlayer.containerMenu = clientMenu;
        MenuScreens.open(type, clientMenu, title);
    }

    /** Closes the open menu on the server (its removed() runs) and goes back to the inventory menu. */
    @Override
    public void closeContainer() {
        AbstractContainerMenu open = containerMenu;
        super.closeContainer();
        if (open != null && open != inventoryMenu) {
            open.removed(this);
        }
    }
}
