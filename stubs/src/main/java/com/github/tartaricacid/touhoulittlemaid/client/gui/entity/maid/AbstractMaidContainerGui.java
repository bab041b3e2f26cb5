// Stand-in for Touhou Little Maid's AbstractMaidContainerGui: the maid screen base. Its init builds the
// subclass's widgets (initAdditionWidgets), then posts MaidContainerGuiEvent.Init on the game bus and
// adds every button the listeners put in; render draws the subclass's extras (renderAddition).
package com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.AbstractMaidContainer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.common.NeoForge;

public abstract class AbstractMaidContainerGui<T extends AbstractMaidContainer> extends AbstractContainerScreen<T> {
    protected final EntityMaid maid;
    private final Map<String, AbstractButton> extraButtons = new LinkedHashMap<>();

    public AbstractMaidContainerGui(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.maid = menu.getMaid();
        this.imageWidth = 256;
        this.imageHeight = 256;
    }

    @Override
    protected void init() {
        super.init();
        initAdditionWidgets();
        extraButtons.clear();
        NeoForge.EVENT_BUS.post(new MaidContainerGuiEvent.Init(this, leftPos, topPos, extraButtons));
        extraButtons.values().forEach(this::addRenderableWidget);
    }

    protected void initAdditionWidgets() {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderAddition(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    protected void renderAddition(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** The maid screen draws its own titles, not the container's labels. */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    public EntityMaid getMaid() {
        return maid;
    }

    /** The buttons listeners added in the last Init event, by id. */
    public Map<String, AbstractButton> extraButtons() {
        return Collections.unmodifiableMap(extraButtons);
    }
}
