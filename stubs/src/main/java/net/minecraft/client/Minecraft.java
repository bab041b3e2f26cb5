// Stand-in for Minecraft's net.minecraft.client.Minecraft: the headless client singleton that holds the
// current screen, the client player and level, the font, options, clipboard and the integrated server.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public Player player;
    public Level level;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public File gameDirectory = new File(".");
    private final Window window = new Window(640, 360);
    private MinecraftServer singleplayerServer;
    private final ResourceManager resourceManager = new MultiPackResourceManager("assets");

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Closes the current screen (its removed() runs) and shows the new one, sized to the window.
     */
    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        this.screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /** The client resources: the assets/ folders on the class path. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Runs one client tick of the current screen (the launcher posts ClientTickEvent around it). */
    public void tick() {
        if (screen != null) {
            screen.tick();
        }
    }
}
