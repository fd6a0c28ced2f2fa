// Stand-in for Minecraft's net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;

/**
 * Unlike the game, no mob category, tracking range or feature flags are kept, only an id, a
 * factory and a fixed width and height.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F);
    /**
     * Husk, zombie villager and zombified piglin are built as plain Zombie here, where the game
     * gives each its own class.
     */
    public static final EntityType<Zombie> HUSK = register("husk", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<Zombie> ZOMBIE_VILLAGER = register("zombie_villager", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<Zombie> ZOMBIFIED_PIGLIN = register("zombified_piglin", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<Drowned> DROWNED = register("drowned", Drowned::new, 0.6F, 1.95F);
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, 0.6F, 1.99F);
    public static final EntityType<Stray> STRAY = register("stray", Stray::new, 0.6F, 1.99F);
    public static final EntityType<AbstractSkeleton> WITHER_SKELETON = register("wither_skeleton", AbstractSkeleton::new, 0.7F, 2.4F);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new, 0.6F, 1.7F);
    public static final EntityType<Spider> SPIDER = register("spider", Spider::new, 1.4F, 0.9F);
    public static final EntityType<CaveSpider> CAVE_SPIDER = register("cave_spider", CaveSpider::new, 0.7F, 0.5F);
    /**
     * These types use the plain Monster class, whereas the game has a dedicated class for each.
     */
    public static final EntityType<Monster> ENDERMAN = register("enderman", Monster::new, 0.6F, 2.9F);
    public static final EntityType<Monster> ENDERMITE = register("endermite", Monster::new, 0.4F, 0.3F);
    public static final EntityType<Monster> SILVERFISH = register("silverfish", Monster::new, 0.4F, 0.3F);
    public static final EntityType<Monster> HOGLIN = register("hoglin", Monster::new, 1.4F, 1.4F);
    public static final EntityType<Monster> ZOGLIN = register("zoglin", Monster::new, 1.4F, 1.4F);
    public static final EntityType<Monster> WITHER = register("wither", Monster::new, 0.9F, 3.5F);
    public static final EntityType<Blaze> BLAZE = register("blaze", Blaze::new, 0.6F, 1.8F);
    public static final EntityType<Ghast> GHAST = register("ghast", Ghast::new, 4.0F, 4.0F);
    public static final EntityType<Phantom> PHANTOM = register("phantom", Phantom::new, 0.9F, 0.5F);
    public static final EntityType<Slime> SLIME = register("slime", Slime::new, 0.52F, 0.52F);
    public static final EntityType<Slime> MAGMA_CUBE = register("magma_cube", Slime::new, 0.52F, 0.52F);
    public static final EntityType<Guardian> GUARDIAN = register("guardian", Guardian::new, 0.85F, 0.85F);
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = register("elder_guardian", ElderGuardian::new, 2.0F, 2.0F);
    public static final EntityType<Shulker> SHULKER = register("shulker", Shulker::new, 1.0F, 1.0F);
    public static final EntityType<Vex> VEX = register("vex", Vex::new, 0.4F, 0.8F);
    public static final EntityType<Witch> WITCH = register("witch", Witch::new, 0.6F, 1.95F);
    public static final EntityType<Pillager> PILLAGER = register("pillager", Pillager::new, 0.6F, 1.95F);
    public static final EntityType<Vindicator> VINDICATOR = register("vindicator", Vindicator::new, 0.6F, 1.95F);
    public static final EntityType<Evoker> EVOKER = register("evoker", Evoker::new, 0.6F, 1.95F);
    public static final EntityType<Illusioner> ILLUSIONER = register("illusioner", Illusioner::new, 0.6F, 1.95F);
    public static final EntityType<Ravager> RAVAGER = register("ravager", Ravager::new, 1.95F, 2.2F);
    public static final EntityType<AbstractPiglin> PIGLIN = register("piglin", AbstractPiglin::new, 0.6F, 1.95F);
    public static final EntityType<AbstractPiglin> PIGLIN_BRUTE = register("piglin_brute", AbstractPiglin::new, 0.6F, 1.95F);
    public static final EntityType<Warden> WARDEN = register("warden", Warden::new, 0.9F, 2.9F);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, 16.0F, 8.0F);
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", IronGolem::new, 1.4F, 2.7F);
    /**
     * Snow golem and strider are plain PathfinderMob here, not their own classes as in the game.
     */
    public static final EntityType<PathfinderMob> SNOW_GOLEM = register("snow_golem", PathfinderMob::new, 0.7F, 1.9F);
    public static final EntityType<PathfinderMob> STRIDER = register("strider", PathfinderMob::new, 0.9F, 1.7F);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6F, 1.95F);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, 0.5F, 0.5F);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident::new, 0.5F, 0.5F);
    public static final EntityType<ThrownPotion> POTION = register("potion", ThrownPotion::new, 0.25F, 0.25F);
    public static final EntityType<LargeFireball> FIREBALL = register("fireball", LargeFireball::new, 1.0F, 1.0F);
    public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball", SmallFireball::new, 0.3125F, 0.3125F);
    public static final EntityType<DragonFireball> DRAGON_FIREBALL = register("dragon_fireball", DragonFireball::new, 1.0F, 1.0F);
    public static final EntityType<AbstractHurtingProjectile> WITHER_SKULL = register("wither_skull", AbstractHurtingProjectile::new, 0.3125F, 0.3125F);
    public static final EntityType<ShulkerBullet> SHULKER_BULLET = register("shulker_bullet", ShulkerBullet::new, 0.3125F, 0.3125F);
    public static final EntityType<EvokerFangs> EVOKER_FANGS = register("evoker_fangs", EvokerFangs::new, 0.5F, 0.8F);
    public static final EntityType<EndCrystal> END_CRYSTAL = register("end_crystal", EndCrystal::new, 2.0F, 2.0F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, 0.0F, 0.0F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F);

    private final ResourceLocation id;
    private final Factory<T> factory;
    private final float width;
    private final float height;

    public EntityType(ResourceLocation id, Factory<T> factory, float width, float height) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String path, Factory<T> factory, float width, float height) {
        EntityType<T> type = new EntityType<>(ResourceLocation.withDefaultNamespace(path), factory, width, height);
        BuiltInRegistries.ENTITY_TYPE.register(type.id, type);
        return type;
    }

    public T create(Level level, EntitySpawnReason reason) {
        // The reason goes unused, as in the game, but the level's enabled features are not
        // checked, which the game does before calling the factory.
        return factory == null ? null : factory.create(this, level);
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.get(id).orElseThrow();
    }

    public static ResourceLocation getKey(EntityType<?> type) { return type.id; }

    public static Optional<EntityType<?>> byString(String id) {
        // ResourceLocation.parse throws on a malformed id, so this throws where the game's lookup
        // gives an empty Optional.
        return BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)).map(Holder::value);
    }

    @Override
    public String toString() { return id.toString(); }

    @FunctionalInterface
    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
