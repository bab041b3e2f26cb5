// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: a registered config's type.
package net.neoforged.fml.config;

public final class ModConfig {
    private final Type type;

    public ModConfig(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
