// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: what hovering chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;

/**
 * Pairs a hover action with its value; only the show-text action exists here, whereas Minecraft
 * also defines item and entity actions.
 */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HoverEvent event && action == event.action && Objects.equals(value, event.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value=" + value + "}";
    }

    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }
}
