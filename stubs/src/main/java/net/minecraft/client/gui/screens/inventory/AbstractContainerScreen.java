// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen
// over a client menu with a centred image, slot hover and slot clicks. A slot click is applied to the
// client menu and, as the click packet would, to the integrated server player's open menu, which then
// broadcasts its slots back.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate((float) leftPos, (float) topPos, 0.0F);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) {
                continue;
            }
            renderSlot(graphics, slot);
            if (isHovering(slot, mouseX, mouseY)) {
                hoveredSlot = slot;
                renderSlotHighlight(graphics, slot, mouseX, mouseY, partialTick);
            }
        }
        renderLabels(graphics, mouseX, mouseY);
        graphics.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        ItemStack stack = slot.getItem();
        if (!stack.isEmpty()) {
            // Only the item icon is drawn, with no count or durability bar, unlike Minecraft's
            // screen, which also calls renderItemDecorations for each slot.
            graphics.renderItem(stack, slot.x, slot.y);
        }
    }

    protected void renderSlotHighlight(GuiGraphics graphics, Slot slot, int mouseX, int mouseY, float partialTick) {
        graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x80FFFFFF);
    }

    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            graphics.renderComponentTooltip(font, getTooltipFromContainerItem(hoveredSlot.getItem()), mouseX, mouseY);
        }
    }

    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return List.of(stack.getHoverName());
    }

    public Slot getSlotUnderMouse() {
        return hoveredSlot;
    }

    protected boolean isHovering(Slot slot, double mouseX, double mouseY) {
        return isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY);
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double localX = mouseX - leftPos;
        double localY = mouseY - topPos;
        return localX >= x - 1 && localX < x + width + 1 && localY >= y - 1 && localY < y + height + 1;
    }

    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton) {
        return mouseX < guiLeft || mouseY < guiTop || mouseX >= guiLeft + imageWidth || mouseY >= guiTop + imageHeight;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = findSlot(mouseX, mouseY);
        int slotId = slot == null ? -1 : menu.slots.indexOf(slot);
        if (hasClickedOutside(mouseX, mouseY, leftPos, topPos, button)) {
            slotId = AbstractContainerMenu.SLOT_CLICKED_OUTSIDE;
        }
        // Only left and right clicks go on, as PICKUP or QUICK_MOVE; Minecraft's screen also
        // handles middle-click clone, number-key swaps, double-click collecting and drag
        // splitting, which this stub ignores.
        if (slotId != -1 && (button == 0 || button == 1)) {
            slotClicked(slot, slotId, button, hasShiftDown() && slot != null ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        }
        return true;
    }

    /** Applies the click to the client menu and to the server player's open menu with the same id. */
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) {
            slotId = menu.slots.indexOf(slot);
        }
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        menu.clicked(slotId, mouseButton, type, minecraft.player);
        ServerPlayer serverPlayer = serverPlayer();
        if (serverPlayer != null && serverPlayer.containerMenu != null
                && serverPlayer.containerMenu.containerId == menu.containerId) {
            serverPlayer.containerMenu.clicked(slotId, mouseButton, type, serverPlayer);
            serverPlayer.containerMenu.broadcastChanges();
        }
    }

    private ServerPlayer serverPlayer() {
        MinecraftServer server = minecraft.getSingleplayerServer();
        return server == null ? null : server.getPlayerList().getPlayer(minecraft.player.getUUID());
    }

    @Override
    public final void tick() {
        super.tick();
        containerTick();
    }

    protected void containerTick() {
    }

    /** Closes the menu (the client player's closeContainer also closes the server twin's), then the screen. */
    @Override
    public void onClose() {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }

    @Override
    public void removed() {
        if (minecraft != null && minecraft.player != null) {
            menu.removed(minecraft.player);
        }
    }
}
