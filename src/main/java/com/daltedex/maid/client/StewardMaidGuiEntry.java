/*
 * Adds a steward button to the maid container screen when its init event fires; pressing it sends
 * a request to open the steward menu for that maid's entity id. `selectedTab` builds the same
 * button as a highlighted, inert tab for this module's own screens. Both variants draw the mailbox
 * item, or a comparator when the mailbox item is absent.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.network.AfnHousekeeperPackets;
import com.daltedex.maid.text.StewardText;
import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** 在女仆原版交互界面挂载管家入口按钮。 */
public final class StewardMaidGuiEntry {
    /**
     * Used with `hasButton` so repeated init events add only one button.
     */
    private static final String BUTTON_ID = "touhou_little_maid_afn:steward";
    private static final ResourceLocation MAID_SIDE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "touhou_little_maid", "textures/gui/maid_gui_side.png");
    private static final ResourceLocation MAILBOX_ID = ResourceLocation.fromNamespaceAndPath(
            "create_afn", "mailbox");

    private StewardMaidGuiEntry() {
    }

    /** 管家标签图标：Create AFN 邮箱，未注册时退回比较器。 */
    static ItemStack mailboxIcon() {
        // Both null and AIR are treated as missing, because a defaulted item registry returns air
        // for unknown ids.
        Item item = BuiltInRegistries.ITEM.get(MAILBOX_ID);
        return new ItemStack(item == null || item == Items.AIR ? Items.COMPARATOR : item);
    }

    public static void addEntry(MaidContainerGuiEvent.Init event) {
        EntityMaid maid = event.getGui().getMaid();
        if (maid == null) {
            return;
        }
        // Skipped on StewardOverviewScreen and when the button already exists.
        if (event.getGui() instanceof StewardOverviewScreen
                || event.hasButton(BUTTON_ID)) {
            return;
        }
        // Placed at a fixed offset from the screen's left/top origin. The lambda captures the maid
        // and sends its current id on each press.
        StewardEntryButton button = new StewardEntryButton(
                event.getLeftPos() + 169,
                event.getTopPos() + 5,
                false,
                () -> AfnHousekeeperPackets.openStewardMenu(maid.getId()));
        button.setTooltip(Tooltip.create(StewardText.component("ui.afn_steward")));
        event.addButton(BUTTON_ID, button);
    }

    /** 供本模块管理页显示已选中、不可点击的管家标签。 */
    static AbstractButton selectedTab(int x, int y) {
        // The action does nothing and `active` is false, so clicks are ignored; `selected` only
        // changes how it is drawn.
        StewardEntryButton button = new StewardEntryButton(x, y, true, () -> {
        });
        button.active = false;
        return button;
    }

    private static final class StewardEntryButton extends AbstractButton {
        private final Runnable action;
        private final ItemStack icon;
        private final boolean selected;

        /**
         * Fixed 24 by 26 size; the icon is resolved once, here.
         */
        private StewardEntryButton(int x, int y, boolean selected, Runnable action) {
            super(x, y, 24, 26, StewardText.component("ui.afn_steward"));
            this.action = action;
            this.selected = selected;
            this.icon = mailboxIcon();
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // A selected tab draws a region of the side texture sized to the button. An unselected
            // one draws only a translucent inset fill while hovered or focused.
            if (selected) {
                graphics.blit(MAID_SIDE_TEXTURE, getX(), getY(), 232.0F, 21.0F,
                        width, height, 256, 256);
            } else if (isHoveredOrFocused()) {
                graphics.fill(getX() + 2, getY() + 3, getX() + width - 2,
                        getY() + height - 2, 0x28FFFFFF);
            }
            // The z translation draws the item above the background, and push/pop keeps it from
            // leaking into later rendering.
            graphics.pose().pushPose();
            graphics.pose().translate(0.0, 0.0, 100.0);
            graphics.renderItem(icon, getX() + 4, getY() + 6);
            graphics.pose().popPose();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
