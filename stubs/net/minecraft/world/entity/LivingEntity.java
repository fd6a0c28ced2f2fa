// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    public int invulnerableTime;
    public int deathTime;
    private boolean dead;
    private boolean usingItem;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Every living type gets these same five attributes, where the game gives each type its
        // own set; getAttribute returns null for any other attribute, and getAttributeValue then
        // throws.
        for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ARMOR,
                Attributes.MOVEMENT_SPEED, Attributes.KNOCKBACK_RESISTANCE))
            attributes.put(attribute, new AttributeInstance(attribute));
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.get(attribute).getValue(); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Here isInvulnerable blocks every source, unlike the game, where some damage types bypass
        // it; armour, effects and enchantments never reduce the damage either.
        if (isRemoved() || dead || isInvulnerable()) return false;
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, dealt));
        if (incoming.isCanceled()) return false;
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, incoming.getAmount()));
        float damage = pre.getNewDamage();
        if (invulnerableTime <= 10) {
            lastHurt = amount;
            invulnerableTime = 20;
        } else {
            lastHurt = amount;
        }
        hurtMarked = true;
        setHealth(health - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, pre.getOriginalDamage(), damage));
        if (health <= 0.0F) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            Collection<ItemEntity> drops = new ArrayList<>();
            dropAllDeathLoot(serverLevel, source, drops);
            if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled())
                drops.forEach(serverLevel::addFreshEntity);
        }
    }

    /** Collects what the entity drops on death; mobs add the equipment their drop chances allow. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source, Collection<ItemEntity> drops) { }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        effects.values().removeIf(effect -> !effect.tick());
        if (isDeadOrDying() && ++deathTime >= 20) remove(RemovalReason.KILLED);
    }

    public boolean addEffect(MobEffectInstance effect) {
        MobEffectEvent.Applicable applicable = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect));
        if (applicable.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return false;
        MobEffectInstance current = effects.get(effect.getEffect());
        // The game merges a weaker effect into the current one and posts an Added event; here a
        // weaker one is just dropped, yet true is still returned where the game returns false.
        if (current == null || effect.getAmplifier() > current.getAmplifier()
                || (effect.getAmplifier() == current.getAmplifier() && effect.getDuration() > current.getDuration()))
            effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void startUsingItem(InteractionHand hand) { usingItem = true; }
    public void stopUsingItem() { usingItem = false; }

    public boolean hasLineOfSight(Entity other) {
        return level().clip(new net.minecraft.world.level.ClipContext(getEyePosition(), other.getEyePosition(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }
}
