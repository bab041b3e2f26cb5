// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: a computed path (never computed here).
package net.minecraft.world.level.pathfinder;

public class Path {
}
