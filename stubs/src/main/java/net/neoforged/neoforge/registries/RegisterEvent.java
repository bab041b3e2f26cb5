// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: mod-bus event the launcher posts
// once at boot; each DeferredRegister then creates and binds its entries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
}
