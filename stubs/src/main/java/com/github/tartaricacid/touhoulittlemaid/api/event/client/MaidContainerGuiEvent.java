// Stand-in for Touhou Little Maid's MaidContainerGuiEvent: posted on the game bus while a maid screen
// builds its widgets; Init lets listeners add named buttons to it.
package com.github.tartaricacid.touhoulittlemaid.api.event.client;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.AbstractMaidContainerGui;

import java.util.Map;

import net.minecraft.client.gui.components.AbstractButton;
import net.neoforged.bus.api.Event;

public abstract class MaidContainerGuiEvent extends Event {
    private final AbstractMaidContainerGui<?> gui;
    private final int leftPos;
    private final int topPos;

    protected MaidContainerGuiEvent(AbstractMaidContainerGui<?> gui, int leftPos, int topPos) {
        this.gui = gui;
        this.leftPos = leftPos;
        this.topPos = topPos;
    }

    public AbstractMaidContainerGui<?> getGui() {
        return gui;
    }

    public int getLeftPos() {
        return leftPos;
    }

    public int getTopPos() {
        return topPos;
    }

    public static class Init extends MaidContainerGuiEvent {
        private final Map<String, AbstractButton> buttons;

        public Init(AbstractMaidContainerGui<?> gui, int leftPos, int topPos, Map<String, AbstractButton> buttons) {
            super(gui, leftPos, topPos);
            this.buttons = buttons;
        }

        public boolean hasButton(String id) {
            return buttons.containsKey(id);
        }

        public void addButton(String id, AbstractButton button) {
            buttons.put(id, button);
        }
    }
}
