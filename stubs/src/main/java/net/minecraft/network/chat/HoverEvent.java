// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: what hovering chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;

import javax.annotation.Nullable;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    @Nullable
    public <T> T getValue(Action<T> wanted) {
        return action == wanted ? wanted.type.cast(value) : null;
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
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text", Component.class);

        private final String name;
        private final Class<T> type;

        private Action(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }
}
