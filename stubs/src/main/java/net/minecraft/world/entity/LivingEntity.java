// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health, a brain of memories (never asleep);
// hurt(float) lowers health and posts LivingDamageEvent.Post.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public class LivingEntity extends Entity {
    private final Brain<LivingEntity> brain = new Brain<>();
    private float health = 20.0F;
    private final float maxHealth = 20.0F;

    public LivingEntity(Level level) {
        super(level);
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public boolean isSleeping() {
        return false;
    }

    /**
     * Stand-in for damage: takes the amount off the health (no armour or effects here) and, on the
     * server side, posts LivingDamageEvent.Post with the amount taken.
     */
    public boolean hurt(float amount) {
        if (!isAlive() || amount <= 0.0F) {
            return false;
        }
        float before = health;
        setHealth(health - amount);
        float taken = before - health;
        if (!level().isClientSide()) {
            NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, taken));
        }
        return true;
    }
}
