// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: holds the game event bus, a real bus
// that refuses mod-bus events as NeoForge 21.1 does.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException("IModBusEvent events are not allowed on the common NeoForge bus! "
                            + "Use a mod bus instead.");
                }
            })
            .build();

    private NeoForge() {
    }
}
