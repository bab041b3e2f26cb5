// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.BehaviorControl: a brain behaviour (none run here).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;

public interface BehaviorControl<E extends LivingEntity> {
}
