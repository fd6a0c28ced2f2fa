// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownPotion.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends Projectile {
    private ItemStack item = ItemStack.EMPTY;

    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity owner, ItemStack item) {
        this(EntityType.POTION, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        this.item = item;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }

    @Override
    protected double getGravity() { return 0.05; }

    /** Splashes: every living entity within 4 blocks gets the potion's effects. */
    @Override
    protected void onHit(HitResult result) {
        if (level() instanceof ServerLevel serverLevel) {
            PotionContents contents = item.get(DataComponents.POTION_CONTENTS);
            List<MobEffectInstance> effects = new ArrayList<>();
            if (contents != null) {
                contents.potion().ifPresent(potion -> effects.addAll(potion.value().getEffects()));
                effects.addAll(contents.customEffects());
            }
            // Each target gets full strength here; the real splash weakens effects with distance
            // and turns harm and healing around for undead.
            for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.0, 2.0, 4.0))) {
                for (MobEffectInstance effect : effects) {
                    if (effect.getEffect() == MobEffects.HARM)
                        target.hurtServer(serverLevel, serverLevel.damageSources().indirectMagic(this, getOwner()), 6 << effect.getAmplifier());
                    else if (effect.getEffect() == MobEffects.HEAL)
                        target.heal(4 << effect.getAmplifier());
                    else
                        target.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier()));
                }
            }
        }
        discard();
    }
}
