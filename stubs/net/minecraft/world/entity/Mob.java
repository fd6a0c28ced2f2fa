// Stand-in for Minecraft's net.minecraft.world.entity.Mob.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private final Brain brain = new Brain();
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<PathType, Float> pathfindingMalus = new HashMap<>();
    private LivingEntity target;
    private EntitySpawnReason spawnType;
    private boolean noAi;
    private boolean aggressive;
    private boolean persistenceRequired;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, EntitySpawnReason reason,
            SpawnGroupData groupData) {
        spawnType = reason;
        NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(this, level, getX(), getY(), getZ(), difficulty, reason));
        return groupData;
    }

    public EntitySpawnReason getSpawnType() { return spawnType; }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public Brain getBrain() { return brain; }
    /**
     * No setter exists, so noAi stays false and the selectors always tick, unlike the game's
     * setNoAi.
     */
    public boolean isNoAi() { return noAi; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public float getPathfindingMalus(PathType type) { return pathfindingMalus.getOrDefault(type, 0.0F); }
    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }

    /**
     * Only the attack damage attribute is applied; the game's knockback, enchantment and fire
     * aspect effects are absent.
     */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return target.hurtServer(level, level.damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    @Override
    public void tick() {
        super.tick();
        if (!noAi && isAlive()) {
            targetSelector.tick();
            goalSelector.tick();
        }
    }

    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source, Collection<ItemEntity> drops) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = dropChances.getOrDefault(slot, 0.085F);
            if (!stack.isEmpty() && random.nextFloat() < chance)
                drops.add(new ItemEntity(level, getX(), getY(), getZ(), stack.copy()));
        }
    }
}
