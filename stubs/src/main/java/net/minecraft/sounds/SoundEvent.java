// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: a sound, used only as a type (nothing is played).
package net.minecraft.sounds;

public class SoundEvent {
}
