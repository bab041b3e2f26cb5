// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent: posted on the game bus
// before (Pre) and after (Post) each client tick; the launcher posts them around Minecraft.tick().
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    public static class Pre extends ClientTickEvent {
        public Pre() {
        }
    }

    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
