/*
 * Runs the mod's difficulty modes on the game event bus: it picks a mode and spawn multiplier for
 * each world, multiplies and equips hostile mobs, and cancels projectile hits between listed mob
 * types. The world-creation screen writes two static choices that onWorldLoad reads for a new
 * overworld, while an enabled config overrides both at load and every 200 ticks, always through
 * setMode. onFinalizeSpawn records natural spawns and onEntityJoinLevel consumes each record once,
 * marking the mob "onenighttodie:mod_spawned". Only mobs with that flag are picked up by the
 * per-tick passes or receive gear, and spawnAdditionalMobs sets it on every mob it creates, so
 * those mobs are never multiplied again when they join.
 */
package net.mcreator.onenighttodie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.mcreator.onenighttodie.config.DifficultyConfigHandler;
import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Outer holder class; its work is done by the two nested subscriber classes, one mod-bus and
 * client-only, one on the game bus.
 */
@EventBusSubscriber(modid = "onenighttodie", bus = EventBusSubscriber.Bus.MOD)
public class ExtremeVersion {

    @SubscribeEvent

    public static void init(FMLCommonSetupEvent event) {

    }

    /**
     * Mod-bus subscriber that is only registered on the physical client, because of the
     * Dist.CLIENT value.
     */
    @EventBusSubscriber(modid = "onenighttodie", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
 private static class ExtremeVersionModEventsClient {

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
    
        }
    }

    /**
     * Game-bus subscriber holding all shared static state: the new-world choices, the spawn
     * bookkeeping sets and the fixed mob and item tables that the handlers below read.
     */
    @EventBusSubscriber(modid = "onenighttodie", bus = EventBusSubscriber.Bus.GAME)
    private static class ExtremeVersionGameEvents {

        /**
         * Index into MODE_NAMES, set by the create-world button and read by onWorldLoad for a
         * fresh overworld. As a static field it only reaches worlds loaded in the same process as
         * the screen; anywhere else it keeps its initial 0.
         */
        private static int selectedModeForNewWorld = 0;
        /**
         * onWorldLoad passes this index plus one to setMode, so index 2 gives a multiplier of 3.
         */
        private static int selectedSpawnRateMultiplier = 0; // Index for 0-4 (x1 to x5)

        /**
         * Maps a mob's UUID to the game tick at which a tick pass last handled it, so a mob is
         * handled at most once per PROCESSED_MOB_LIFETIME_TICKS. It is concurrent because it is
         * shared across all levels.
         */
        private static final ConcurrentHashMap<UUID, Long> processedMobs = new ConcurrentHashMap<>();
        /**
         * At 20 ticks per second, 6000 ticks is five minutes, both as the re-processing gap and as
         * the age at which records are pruned.
         */
        private static final long PROCESSED_MOB_LIFETIME_TICKS = 6000;
        /**
         * Caps how many mobs near one player a single tick pass handles, which bounds the work and
         * the extra spawns per tick.
         */
        private static final int MAX_MOBS_TO_PROCESS_PER_TICK_PER_PLAYER = 5;
        
        /**
         * onServerTick compares game time modulo this value with zero, so the random spawn
         * attempts run on one tick in sixteen.
         */
        private static final int CUSTOM_SPAWN_ATTEMPT_INTERVAL_TICKS = 16; // Attempt spawns every 16 ticks (0.8 seconds)
        /**
         * Random spawn points fall within plus or minus this many blocks of the player on X and Z,
         * a 128-block square.
         */
        private static final int CUSTOM_SPAWN_RADIUS_PLAYER = 64;          // Horizontal radius for spawn spots around the player
        /**
         * Passed as the count to spawnAdditionalMobs, so each successful random attempt creates
         * exactly one mob.
         */
        private static final int CUSTOM_SPAWN_MAX_AT_ONCE_PER_ATTEMPT = 1;
        /**
         * Used both by spawnAdditionalMobs' 32-block cube and by the smaller 16x8x16 density box
         * in the tick passes; reaching it blocks spawning of that type there.
         */
        private static final int CUSTOM_SPAWN_MAX_MOBS_IN_AREA = 8; // Maximum mobs of one type near a spawn position


        /**
         * UUIDs of mobs finalized with a NATURAL, CHUNK_GENERATION or SPAWNER reason and not yet
         * seen by onEntityJoinLevel. The join handler removes each entry on first use, and the
         * tick handler clears the whole set once it grows past 1000.
         */
        private static final Set<UUID> NATURALLY_SPAWNED_MOBS = Collections.newSetFromMap(new ConcurrentHashMap<>());

        /**
         * Labels cycled by the create-world button; the chosen index is also used to index
         * DifficultySetting.values(), so this order must match the enum's declaration order.
         */
        private static final String[] MODE_NAMES = new String[]{
            "Death Mode: OFF (Normal)", 
            "Death Mode: Extreme Version",
            "Death Mode: Ultra Extreme Version",
            "Death Mode: APOCALYPSE"
        };
       
  
/**
 * Index i is shown for multiplier i + 1, matching the +1 applied in onWorldLoad.
 */
private static final String[] SPAWN_RATE_NAMES = new String[]{
            "Mob Spawning Rate: x1", "Mob Spawning Rate: x2",
            "Mob Spawning Rate: x3", "Mob Spawning Rate: x4",
            "Mob Spawning Rate: x5"
        };

        /**
         * Mob types that carry gear and may not shoot each other: applyGearToMob uses it for armor
         * and tool eligibility, and onProjectileImpact cancels a hit only when both shooter and
         * target are in it.
         */
        private static final Set<EntityType<?>> FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST = new HashSet<>();
        static {
        
        // Entries are added once at class initialization; the mod's big_spider is looked up in the
        // registry at that moment, and if it is not registered yet, the lookup is empty and
        // nothing is added.
        FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.ZOMBIE);
        FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.SKELETON);
        FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.CREEPER);
        FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.SPIDER);
        FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.ENDERMAN);
        FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.CAVE_SPIDER);
        FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.SLIME);
        FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.ZOMBIE_VILLAGER);
        
        FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.PILLAGER);
        FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.DROWNED);
        
FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.PILLAGER);
       FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.HUSK);
       FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.STRAY);
       FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.PHANTOM);
       FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.ZOMBIFIED_PIGLIN);
       FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.PIGLIN);
       FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.HOGLIN);
       FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.WITCH);
       FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.ZOGLIN);
       FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.WITHER_SKELETON);
       FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(EntityType.MAGMA_CUBE);
                // Mob added by this mod
        BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("onenighttodie", "big_spider")).ifPresent(ref -> FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.add(ref.value()));

        };


        /**
         * Keyed by the biome's path only, with no namespace, matching how onServerTick derives the
         * name; several keys share the same list instance, so lists must not be changed after
         * setup.
         */
        private static final Map<String, List<EntityType<?>>> BIOME_SPECIFIC_MONSTERS = new HashMap<>();
        /**
         * Nether types the join handler modifies and the Nether tick pass handles; STRIDER is kept
         * here but removed from the Nether spawn choices and from armor and tool eligibility.
         */
        private static final Set<EntityType<?>> NETHER_MONSTERS_FOR_MODIFICATION = new HashSet<>();

        /**
         * Checked only against the projectile owner's type in onProjectileImpact; a match lets the
         * hit through before the friendly-fire test runs.
         */
        private static final Set<EntityType<?>> MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST = new HashSet<>();
static {
    // Mobs whose projectiles may still hit other mobs
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.IRON_GOLEM);
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.SNOW_GOLEM);
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.CREEPER);
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.GHAST);
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.BLAZE);
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.ENDER_DRAGON);
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.WITHER);

    // Projectile types are listed as well
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.FIREBALL);
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.SMALL_FIREBALL);
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.WITHER_SKULL);
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.DRAGON_FIREBALL);
    MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.add(EntityType.MAGMA_CUBE);
}

        /**
         * Thirty-three items, the five tools of each of the six materials plus three ranged
         * weapons; the Ultra Extreme tool roll picks uniformly from it when no sword band matches.
         */
        private static final List<Item> ALL_VANILLA_TOOLS = Arrays.asList(
            Items.WOODEN_PICKAXE, Items.WOODEN_SHOVEL, Items.WOODEN_AXE, Items.WOODEN_HOE, Items.WOODEN_SWORD,
            Items.STONE_PICKAXE, Items.STONE_SHOVEL, Items.STONE_AXE, Items.STONE_HOE, Items.STONE_SWORD,
            Items.IRON_PICKAXE, Items.IRON_SHOVEL, Items.IRON_AXE, Items.IRON_HOE, Items.IRON_SWORD,
            Items.GOLDEN_PICKAXE, Items.GOLDEN_SHOVEL, Items.GOLDEN_AXE, Items.GOLDEN_HOE, Items.GOLDEN_SWORD,
            Items.DIAMOND_PICKAXE, Items.DIAMOND_SHOVEL, Items.DIAMOND_AXE, Items.DIAMOND_HOE, Items.DIAMOND_SWORD,
            Items.NETHERITE_PICKAXE, Items.NETHERITE_SHOVEL, Items.NETHERITE_AXE, Items.NETHERITE_HOE, Items.NETHERITE_SWORD,
            Items.BOW, Items.CROSSBOW, Items.TRIDENT
        );

        static {
            // Base list every other biome list copies, so changing it changes all of them;
            // jungleMonsters is an unchanged copy of it.
            List<EntityType<?>> defaultOverworldMonsters = Arrays.asList(
                EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER, EntityType.ENDERMAN
            );

            List<EntityType<?>> desertMonsters = new ArrayList<>(defaultOverworldMonsters);
            desertMonsters.addAll(Arrays.asList(EntityType.HUSK));

            List<EntityType<?>> swampMonsters = new ArrayList<>(defaultOverworldMonsters);
            swampMonsters.addAll(Arrays.asList(EntityType.WITCH, EntityType.SLIME));

            List<EntityType<?>> oceanMonsters = new ArrayList<>(defaultOverworldMonsters);
            oceanMonsters.addAll(Arrays.asList(EntityType.DROWNED));

            List<EntityType<?>> coldMonsters = new ArrayList<>(defaultOverworldMonsters);
            coldMonsters.addAll(Arrays.asList(EntityType.STRAY));

            List<EntityType<?>> jungleMonsters = new ArrayList<>(defaultOverworldMonsters);

            // Each name here gets the default list in the loop below; a name also put later in
            // this block, such as snowy_slopes, is overwritten by that later put and ends with the
            // cold list.
            List<String> defaultBiomeNames = Arrays.asList(
                "plains", "forest", "dark_forest", "birch_forest", 
                "flower_forest", "old_growth_pine_taiga", "taiga",
                "sparse_jungle", "savanna", "savanna_plateau",
                "windswept_hills", "windswept_forest", "windswept_gravelly_hills",
                "windswept_savanna", "stony_peaks", 
                "jagged_peaks", "frozen_peaks", "grove", "meadow", "cherry_grove",
                "snowy_slopes", "jagged_peaks", "stony_shore"
            );

            for (String biomeName : defaultBiomeNames) {
                BIOME_SPECIFIC_MONSTERS.put(biomeName, defaultOverworldMonsters);
            }

            // Put after the default loop so these entries win for any name that appears in both.
            BIOME_SPECIFIC_MONSTERS.put("desert", desertMonsters);
            BIOME_SPECIFIC_MONSTERS.put("desert_lakes", desertMonsters);
            BIOME_SPECIFIC_MONSTERS.put("swamp", swampMonsters);
            BIOME_SPECIFIC_MONSTERS.put("mangrove_swamp", swampMonsters);
            BIOME_SPECIFIC_MONSTERS.put("ocean", oceanMonsters);
            BIOME_SPECIFIC_MONSTERS.put("deep_ocean", oceanMonsters);
            BIOME_SPECIFIC_MONSTERS.put("warm_ocean", oceanMonsters);
            BIOME_SPECIFIC_MONSTERS.put("lukewarm_ocean", oceanMonsters);
            BIOME_SPECIFIC_MONSTERS.put("cold_ocean", coldMonsters);
            BIOME_SPECIFIC_MONSTERS.put("frozen_ocean", coldMonsters);
            // Rivers share the ocean list, so Drowned can be picked as a random spawn near a
            // river.
            BIOME_SPECIFIC_MONSTERS.put("river", oceanMonsters);
            BIOME_SPECIFIC_MONSTERS.put("snowy_plains", coldMonsters);
            BIOME_SPECIFIC_MONSTERS.put("snowy_slopes", coldMonsters);
            BIOME_SPECIFIC_MONSTERS.put("ice_spikes", coldMonsters);
            BIOME_SPECIFIC_MONSTERS.put("frozen_river", coldMonsters);
            BIOME_SPECIFIC_MONSTERS.put("snowy_taiga", coldMonsters);
            BIOME_SPECIFIC_MONSTERS.put("old_growth_spruce_taiga", coldMonsters);
            BIOME_SPECIFIC_MONSTERS.put("jungle", jungleMonsters); 
            BIOME_SPECIFIC_MONSTERS.put("bamboo_jungle", jungleMonsters);


            // Filled in the same static block as the biome table, so both are ready before any
            // handler runs.
            NETHER_MONSTERS_FOR_MODIFICATION.add(EntityType.ZOMBIFIED_PIGLIN);
            NETHER_MONSTERS_FOR_MODIFICATION.add(EntityType.PIGLIN);
            NETHER_MONSTERS_FOR_MODIFICATION.add(EntityType.HOGLIN);
            NETHER_MONSTERS_FOR_MODIFICATION.add(EntityType.ZOGLIN);
            NETHER_MONSTERS_FOR_MODIFICATION.add(EntityType.WITHER_SKELETON);
            NETHER_MONSTERS_FOR_MODIFICATION.add(EntityType.GHAST);
            NETHER_MONSTERS_FOR_MODIFICATION.add(EntityType.BLAZE);
            NETHER_MONSTERS_FOR_MODIFICATION.add(EntityType.MAGMA_CUBE);
            NETHER_MONSTERS_FOR_MODIFICATION.add(EntityType.STRIDER);
            NETHER_MONSTERS_FOR_MODIFICATION.add(EntityType.SKELETON); 
        }

        /**
         * Writes the mode as four exclusive flags, so exactly one is true afterwards. The spawn
         * rate is clamped to 1..5, so 0 becomes 1 and 7 becomes 5.
         */
        public static void setMode(Level level, DifficultyConfigHandler.DifficultySetting mode, int spawnRate) {
    OnenighttodieModVariables.WorldVariables vars = OnenighttodieModVariables.WorldVariables.get(level);
    // Update boolean flags.
    vars.is_normal_mode_active = (mode == DifficultyConfigHandler.DifficultySetting.NORMAL);
    vars.is_extreme_mode_active = (mode == DifficultyConfigHandler.DifficultySetting.EXTREME);
    vars.is_ultra_extreme_mode_active = (mode == DifficultyConfigHandler.DifficultySetting.ULTRA_EXTREME);
    vars.is_apocalypse_mode_active = (mode == DifficultyConfigHandler.DifficultySetting.APOCALYPSE);
    vars.mob_spawn_rate_multiplier = Math.max(1, Math.min(5, spawnRate));

    // Outside Apocalypse mode, stop the toxic rain.
    if (!vars.is_apocalypse_mode_active && level instanceof ServerLevel serverLevel) {
        // Leaving Apocalypse on a server level also stops the toxic rain there; client-side levels
        // are skipped because the stop call needs a ServerLevel.
        ToxicRain.stop(serverLevel);
    }

    // Marks the variables for sync after every change, since the flags and the multiplier were
    // rewritten above.
    vars.markSyncDirty();
}
        
/**
 * Turns the stored flags back into one DifficultySetting. The checks run from the strongest mode
 * down, so if more than one applies the strongest wins, and a world with none of them reads as
 * NORMAL.
 */
private static DifficultyConfigHandler.DifficultySetting getMode(LevelAccessor level) {

    OnenighttodieModVariables.WorldVariables vars = OnenighttodieModVariables.WorldVariables.get(level);
   

    if (MobsAbilities.isApocalypse(level)) return DifficultyConfigHandler.DifficultySetting.APOCALYPSE;

    if (MobsAbilities.usesUltraRules(vars)) return DifficultyConfigHandler.DifficultySetting.ULTRA_EXTREME;

    if (vars.is_extreme_mode_active) return DifficultyConfigHandler.DifficultySetting.EXTREME;

    return DifficultyConfigHandler.DifficultySetting.NORMAL;
}

        @SubscribeEvent
        public static void serverLoad(ServerStartingEvent event) {
        }

        /**
         * Adds two cycling buttons to the create-world screen. They only change the static
         * choices; nothing is saved until onWorldLoad reads them for the new world.
         */
        @OnlyIn(Dist.CLIENT)
        @SubscribeEvent
        public static void onScreenInit(ScreenEvent.Init.Post event) {
            if (event.getScreen() instanceof CreateWorldScreen screen) {
                int buttonWidth = 200;
                int buttonHeight = 20;
                // Centres the 200-pixel buttons: on a 400-pixel-wide screen, 400 / 2 - 100 gives x
                // = 100.
                int buttonX = screen.width / 2 - buttonWidth / 2;
                
                // Buttons sit near the bottom of the screen
                int deathModeButtonY = screen.height - 80;
                int spawnRateButtonY = screen.height - 55; // 25 pixels lower

                // Each click advances the mode by one and wraps, so from APOCALYPSE (3) the next
                // click gives OFF (0).
                Button extremeModeButton = Button.builder(Component.literal(MODE_NAMES[selectedModeForNewWorld]), (button) -> {
                    selectedModeForNewWorld = (selectedModeForNewWorld + 1) % MODE_NAMES.length;
                    button.setMessage(Component.literal(MODE_NAMES[selectedModeForNewWorld]));
                    // Going back to OFF resets the spawn-rate index to x1; only this button's
                    // label is rewritten here.
                    if (selectedModeForNewWorld == 0) {
                        selectedSpawnRateMultiplier = 0;
                    }
                })
                .pos(buttonX, deathModeButtonY)
                .size(buttonWidth, buttonHeight)
                .build();

                // The label is built from the current index when the screen opens, so it shows
                // whatever was chosen last time in this session.
                Button spawnRateButton = Button.builder(Component.literal(SPAWN_RATE_NAMES[selectedSpawnRateMultiplier]), (button) -> {
                    // While the mode is OFF the rate cannot advance: the index is forced to 0 and
                    // the label gets a red Locked suffix.
                    if (selectedModeForNewWorld == 0) {
                        selectedSpawnRateMultiplier = 0;
                        button.setMessage(Component.literal(SPAWN_RATE_NAMES[0] + " §c(Locked)"));
                        return;
                    }
                    selectedSpawnRateMultiplier = (selectedSpawnRateMultiplier + 1) % SPAWN_RATE_NAMES.length;
                    button.setMessage(Component.literal(SPAWN_RATE_NAMES[selectedSpawnRateMultiplier]));
                })
                .pos(buttonX, spawnRateButtonY)
                .size(buttonWidth, buttonHeight)
                .build();

                // Both buttons are added after the screen has laid out its own widgets, since this
                // handler runs on the Post init event.
                event.addListener(extremeModeButton);
                event.addListener(spawnRateButton);
            }
        }

        /**
         * Chooses each server level's mode when it loads. An enabled config always wins; a world
         * that already has a mode flag keeps it; otherwise a non-overworld level copies the
         * overworld and the overworld takes the screen choice.
         */
        @SubscribeEvent
        public static void onWorldLoad(LevelEvent.Load event) {
            if (event.getLevel() instanceof ServerLevel level) {
                // Runs before the flags are read, so older saved state is converted first and the
                // checks below see the current layout.
                MobsAbilities.migrateLegacyState(level);
                OnenighttodieModVariables.WorldVariables vars = OnenighttodieModVariables.WorldVariables.get(level);
                // With the config enabled, the config's mode and rate replace whatever the world
                // had stored.
                if (DifficultyConfigHandler.isChangeDifficultyEnabled()) {
                    setMode(level, DifficultyConfigHandler.getSelectedDifficulty(),
                        DifficultyConfigHandler.getSpawnRateMultiplier());
                } else if (vars.is_normal_mode_active || vars.is_extreme_mode_active
                        || MobsAbilities.usesUltraRules(level)) {
                    // The multiplier is stored as a floating value; anything outside 1..5, such as
                    // 0 on a world saved before it was set, is reset to 1 and synced.
                    if (vars.mob_spawn_rate_multiplier < 1.0 || vars.mob_spawn_rate_multiplier > 5.0) {
                        vars.mob_spawn_rate_multiplier = 1.0;
                        vars.markSyncDirty();
                    }
                } else {
                    // Reached when no mode flag is set. A non-overworld level copies the
                    // overworld's mode and multiplier; the cast truncates, so a stored 2.7 becomes
                    // 2.
                    ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
                    if (level.dimension() != Level.OVERWORLD && overworld != null) {
                        var savedVars = OnenighttodieModVariables.WorldVariables.get(overworld);
                        setMode(level, getMode(overworld), (int) savedVars.mob_spawn_rate_multiplier);
                    } else {
                        // DifficultySetting.values() is indexed by the button index, so index 1
                        // picks the second enum constant; setMode then receives index plus one, so
                        // index 0 gives a rate of 1.
                        DifficultyConfigHandler.DifficultySetting mode = DifficultyConfigHandler.DifficultySetting.values()[selectedModeForNewWorld];
                        setMode(level, mode, selectedSpawnRateMultiplier + 1);
                    }
                }
            }
        }

        /**
         * Spawns additional mobs of a given type at a specific position,
         * unless the area already holds too many of that type.
         * This is used for the spawning multiplier logic.
         */
        private static void spawnAdditionalMobs(Level level, BlockPos pos, EntityType<?> entityType, int count, boolean isModSpawned) {
            // Creates up to count copies of a type around pos. The density check runs once before
            // the loop, so with 7 already present and a count of 4 the area ends with 11.
            RandomSource random = level.getRandom();
            
            int maxEntitiesInArea = CUSTOM_SPAWN_MAX_MOBS_IN_AREA;
            // The check box spans 16 blocks each way, a 32-block cube, and counts every living
            // entity of the same type, whether or not the mod spawned it.
            double checkRadius = 16.0;

            AABB checkArea = new AABB(
                pos.getX() - checkRadius, pos.getY() - checkRadius, pos.getZ() - checkRadius,
                pos.getX() + checkRadius, pos.getY() + checkRadius, pos.getZ() + checkRadius
            );

            long existingEntitiesCount = level.getEntitiesOfClass(
                LivingEntity.class, checkArea,
                e -> e.getType() == entityType
            ).size();

            if (existingEntitiesCount >= maxEntitiesInArea) {
                return;
            }

            // Each copy is created independently, so a failed create or a non-living result just
            // skips that copy.
            for (int i = 0; i < count; i++) {
                // Only types whose key is present in the built-in entity registry are created.
                if (BuiltInRegistries.ENTITY_TYPE.containsKey(entityType.builtInRegistryHolder().key().location())) {
                    Entity newEntity = entityType.create(level, EntitySpawnReason.MOB_SUMMONED);
                    if (newEntity instanceof LivingEntity newMob) {
                        // Offsets are in [-1, 1) on X and Z, so copies land within one block of
                        // pos at the same Y, with a random yaw.
                        double x = pos.getX() + random.nextDouble() * 2 - 1;
                        double y = pos.getY();
                        double z = pos.getZ() + random.nextDouble() * 2 - 1;
                        newMob.moveTo(x, y, z, random.nextFloat() * 360.0F, 0.0F);
                        
                        // Only Drowned get finalizeSpawn here, with a NATURAL reason, so they get
                        // their usual initial setup before joining.
                        if (newMob instanceof Drowned drownedMob && level instanceof ServerLevel serverLevel) {
                            drownedMob.finalizeSpawn(serverLevel, serverLevel.getCurrentDifficultyAt(BlockPos.containing(x, y, z)), EntitySpawnReason.NATURAL, null);
                        }

                        // Both persistent flags are set before the mob joins, so onEntityJoinLevel
                        // sees mod_spawned and returns early, and the new mob never triggers
                        // further extra spawns on join.
                        if (isModSpawned) {
                            newMob.getPersistentData().putBoolean("onenighttodie:mod_spawned", true);
                            newMob.getPersistentData().putBoolean("onenighttodie_natural_spawn", true);
                            if (newMob instanceof Mob mob) {
                                mob.setPersistenceRequired(); // Make it persistent to avoid despawning immediately
                                applyGearToMob(newMob, level); // Apply gear when spawned
                            }
                        }
                        // Added last, after position, tags and gear, so the join event fires on a
                        // fully prepared mob.
                        level.addFreshEntity(newMob);
                    }
                }
            }
        }

        /**
         * Runs at HIGHEST priority and only records UUIDs, so later listeners still see the event
         * unchanged; onEntityJoinLevel relies on the UUID being recorded before the mob joins.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
            if ((Entity) event.getEntity() instanceof Mob mob) {
                EntitySpawnReason spawnType = event.getSpawnType();
                // Spawn eggs, commands, breeding and the mod's own MOB_SUMMONED spawns are not
                // recorded, so they are never multiplied on join.
                if (spawnType == EntitySpawnReason.NATURAL ||
                    spawnType == EntitySpawnReason.CHUNK_GENERATION ||
                    spawnType == EntitySpawnReason.SPAWNER) {
                    NATURALLY_SPAWNED_MOBS.add(mob.getUUID());
                }
            }
        }

        /**
         * Handles a recorded natural spawn the first time it joins a server level: it may spawn
         * extra copies and then applies gear. It does nothing unless Extreme or Ultra Extreme
         * rules apply and Normal is off.
         */
        @SubscribeEvent
        public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
            if (!event.getLevel().isClientSide()) {
                OnenighttodieModVariables.WorldVariables worldVariables = OnenighttodieModVariables.WorldVariables.get(event.getLevel());
                boolean isNormalMode = worldVariables.is_normal_mode_active;
                boolean isExtremeMode = worldVariables.is_extreme_mode_active;
                boolean isUltraExtremeMode = MobsAbilities.usesUltraRules(worldVariables);

                // With Normal set or neither Extreme nor Ultra rules in force, no mob is changed.
                if (isNormalMode || (!isExtremeMode && !isUltraExtremeMode)) {
                    return;
                }

                if (event.getEntity() instanceof Mob mobEntity) {
                    // Rebuilt on each join as the listed Overworld types plus the Nether set.
                    Set<EntityType<?>> monstersForModification = new HashSet<>();
                    monstersForModification.addAll(Arrays.asList(
                        EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER,
                        EntityType.ENDERMAN, EntityType.CAVE_SPIDER, EntityType.WITCH, EntityType.SLIME,
                        EntityType.ZOMBIE_VILLAGER, EntityType.DROWNED, EntityType.HUSK, EntityType.STRAY,
                        EntityType.PHANTOM
                    ));
                    monstersForModification.addAll(NETHER_MONSTERS_FOR_MODIFICATION);

                    if (monstersForModification.contains(mobEntity.getType())) {
                        // Mobs whose UUID was not recorded by onFinalizeSpawn are left untouched.
                        if (!NATURALLY_SPAWNED_MOBS.contains(mobEntity.getUUID())) {
                            return;
                        }

                        // The record is consumed at once, so a mob that unloads and later rejoins
                        // is not multiplied a second time from this set.
                        NATURALLY_SPAWNED_MOBS.remove(mobEntity.getUUID());

                        // The saved flag also guards repeats: a mob already marked, including
                        // every mob made by spawnAdditionalMobs, returns here.
                        if (mobEntity.getPersistentData().getBoolean("onenighttodie:mod_spawned")) {
                            return;
                        }
                        // Marking the mob here is what makes it eligible for gear and for the
                        // per-tick passes in onServerTick.
                        mobEntity.getPersistentData().putBoolean("onenighttodie:mod_spawned", true);

                        Level level = event.getLevel();
                        // The cast truncates the stored value and out-of-range values fall back to
                        // 1, so x1 leads to zero extra spawns below.
                        int spawnRateMultiplier = (int) worldVariables.mob_spawn_rate_multiplier;
                        if (spawnRateMultiplier < 1 || spawnRateMultiplier > 5) {
                            spawnRateMultiplier = 1;
                        }
                        // The multiplier counts the original mob, so x4 means 3 extra copies when
                        // the roll succeeds.
                        int extraSpawnsFromMultiplier = Math.max(0, spawnRateMultiplier - 1);

                        if (extraSpawnsFromMultiplier > 0) {
                            RandomSource random = level.getRandom();
                            boolean shouldSpawn = false;

                            // Extra spawns happen only at night or in the Nether; in daytime
                            // Overworld, or in any other dimension, only the gear step runs.
                            boolean shouldActivateSpawnLogic = (level.isNight() || level.dimension().location().equals(BuiltinDimensionTypes.NETHER.location()));
                            
                            if (shouldActivateSpawnLogic) {
                                if (level.dimension().location().equals(BuiltinDimensionTypes.OVERWORLD.location())) {
                                    // Below Y 40 the chances are lower. For example, Ultra at x3
                                    // for a mob at Y 30 has an 8% chance to add 2 copies.
                                    if (mobEntity.blockPosition().getY() < 40) {
                                        if (isUltraExtremeMode) {
                                            shouldSpawn = random.nextDouble() < 0.08; 
                                        } else if (isExtremeMode) {
                                            shouldSpawn = random.nextDouble() < 0.06;
                                        }
                                    } else {
                                        if (isUltraExtremeMode) {
                                            shouldSpawn = random.nextDouble() < 0.10;
                                        } else if (isExtremeMode) {
                                            shouldSpawn = random.nextDouble() < 0.08;
                                        }
                                    }
                                } else if (level.dimension().location().equals(BuiltinDimensionTypes.NETHER.location())) {
                                    // In the Nether the chance is 6% under Ultra rules and 8%
                                    // under Extreme, with the same number of copies.
                                    if (isUltraExtremeMode) {
                                        shouldSpawn = random.nextDouble() < 0.06;
                                    } else if (isExtremeMode) {
                                        shouldSpawn = random.nextDouble() < 0.08;
                                    }
                                }

                                // The extra copies share the joining mob's type and spawn next to
                                // it, subject to the 8-per-area limit.
                                if (shouldSpawn) {
                                    spawnAdditionalMobs(level, mobEntity.blockPosition(), mobEntity.getType(), extraSpawnsFromMultiplier, true);
                                }
                            }
                        }

                        // Equip the mob according to the active mode.
                        applyGearToMob(mobEntity, level);
                    }
                }
            }
        }

        /**
         * Reapplies the configured mode and rate to a level, but only when the config is enabled
         * and loaded and something differs, so markSyncDirty is not called every cycle.
         */
        private static void applyConfigToWorldVariables(Level level) {
            if (!DifficultyConfigHandler.isChangeDifficultyEnabled() || !DifficultyConfigHandler.isConfigLoaded()) {
                return;
            }
            OnenighttodieModVariables.WorldVariables vars = OnenighttodieModVariables.WorldVariables.get(level);
            DifficultyConfigHandler.DifficultySetting mode = DifficultyConfigHandler.getSelectedDifficulty();
            int rate = DifficultyConfigHandler.getSpawnRateMultiplier();
            // The stored multiplier is a floating value compared with an int rate, so 3.0 against
            // 3 counts as equal and no update is made.
            if (getMode(level) != mode || vars.mob_spawn_rate_multiplier != rate) {
                setMode(level, mode, rate);
            }
        }

        /**
         * Once per server tick, for each level, it may reapply config and, under Extreme or Ultra
         * rules, handles up to five tagged mobs per player and makes random spawn attempts around
         * players. The Overworld pass runs only at night or in rain or thunder; the Nether pass
         * runs always.
         */
        @SubscribeEvent
        public static void onServerTick(ServerTickEvent.Post event) {
            MinecraftServer server = event.getServer();

            for (ServerLevel level : server.getAllLevels()) {
                if (level.isClientSide()) {
                    continue;
                }

                OnenighttodieModVariables.WorldVariables worldVariables = OnenighttodieModVariables.WorldVariables.get(level);
                long currentTick = level.getGameTime();

                // Re-apply the configured difficulty every 200 ticks.
                if (currentTick % 200L == 0) {
                    // Every 200 ticks, 10 seconds, so a config change reaches running worlds
                    // within that time.
                    applyConfigToWorldVariables(level);
                }

                boolean isExtremeMode = worldVariables.is_extreme_mode_active;
                boolean isUltraExtremeMode = MobsAbilities.usesUltraRules(worldVariables);
                boolean isNormalMode = worldVariables.is_normal_mode_active;

                // Same clamp as on join: the stored value is truncated and anything outside 1..5
                // becomes 1.
                int spawnRateMultiplier = (int) worldVariables.mob_spawn_rate_multiplier;
                if (spawnRateMultiplier < 1 || spawnRateMultiplier > 5) {
                    spawnRateMultiplier = 1;
                }

                // Normal mode, or no mode with Extreme or Ultra rules, skips all mob handling for
                // this level.
                if (!isNormalMode && (isExtremeMode || isUltraExtremeMode)) {
                    // Periodically prune processed mob records and the natural spawn set
                    if (currentTick % 100 == 0) {
                        // Every 100 ticks, records older than 6000 ticks are dropped; their mobs
                        // are due again anyway, so no pending wait is lost.
                        processedMobs.entrySet().removeIf(entry -> currentTick - entry.getValue() > PROCESSED_MOB_LIFETIME_TICKS);
                        // Past 1000 entries the whole set is cleared, and any mob recorded but not
                        // yet joined then loses its chance to be multiplied on join.
                        if (NATURALLY_SPAWNED_MOBS.size() > 1000) {
                            NATURALLY_SPAWNED_MOBS.clear();
                        }
                    }

                    // Specific dimension logic:
                    boolean isOverworld = level.dimension().location().equals(BuiltinDimensionTypes.OVERWORLD.location());
                    boolean isNether = level.dimension().location().equals(BuiltinDimensionTypes.NETHER.location());

                    // Only proceed further if in Overworld or Nether
                    if (isOverworld) {
                        boolean shouldActivateModeOverworld = false;
                        
                        // Logic for Overworld
                        if ((level.isDay() && !level.isThundering() && !level.isRaining())) {
                            shouldActivateModeOverworld = false;
                        } else {
                            shouldActivateModeOverworld = true;
                        }

                        // Active unless it is daytime with clear weather, so night, rain or
                        // thunder all enable the pass.
                        if (shouldActivateModeOverworld) {
                            List<? extends Player> playersInLevel = level.getPlayers(p -> true);
                            // continue moves to the next level, since this level has no player to
                            // spawn around.
                            if (playersInLevel.isEmpty()) continue;

                            for (Player player : playersInLevel) {
                                Holder<Biome> playerBiomeHolder = level.getBiome(player.blockPosition());
                                // Only the biome path is kept, so a namespaced biome resolves to
                                // the same key as vanilla; a biome without a key becomes
                                // "unknown".
                                String playerBiomeName = playerBiomeHolder.unwrapKey().map(key -> key.location().getPath()).orElse("unknown");

                                List<EntityType<?>> allowedMobsInBiome = BIOME_SPECIFIC_MONSTERS.getOrDefault(
                                    playerBiomeName,
                                    Collections.emptyList()
                                );

                                // Biomes missing from the table use the plains list; the
                                // hard-coded list only applies if plains itself is missing.
                                if (allowedMobsInBiome.isEmpty()) {
                                    allowedMobsInBiome = BIOME_SPECIFIC_MONSTERS.getOrDefault(
                                        "plains",
                                        Collections.emptyList()
                                    );
                                    if (allowedMobsInBiome.isEmpty()) {
                                        allowedMobsInBiome = Arrays.asList(
                                            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER,
                                            EntityType.ENDERMAN
                                        );
                                    }
                                }

                                // Copied to an effectively final local so the lambdas below can
                                // capture it.
                                List<EntityType<?>> finalAllowedMobsInBiome = allowedMobsInBiome;

                                // A 96-block cube around each player; a mob near two players can
                                // be found by both searches in the same tick.
                                double searchRadius = 96.0;
                                AABB playerSearchBox = new AABB(
                                    player.getX() - searchRadius,
                                    player.getY() - searchRadius,
                                    player.getZ() - searchRadius,
                                    player.getX() + searchRadius,
                                    player.getY() + searchRadius,
                                    player.getZ() + searchRadius
                                );

                                List<LivingEntity> potentialMobsToProcess = level.getEntitiesOfClass(
                                    LivingEntity.class,
                                    playerSearchBox,
                                    livingEntity -> finalAllowedMobsInBiome.contains(livingEntity.getType())
                                        && livingEntity.getPersistentData().getBoolean("onenighttodie:mod_spawned")
                                );

                                // A mob with no record counts as processed at tick 0, so it
                                // qualifies only once game time reaches 6000. At most five mobs
                                // per player are taken each tick.
                                List<LivingEntity> mobsToProcessInThisTick = potentialMobsToProcess.stream()
                                    .filter(livingEntity -> (currentTick - processedMobs.getOrDefault(livingEntity.getUUID(), 0L) >= PROCESSED_MOB_LIFETIME_TICKS))
                                    .limit(MAX_MOBS_TO_PROCESS_PER_TICK_PER_PLAYER)
                                    .collect(Collectors.toList());

                                for (LivingEntity livingEntity : mobsToProcessInThisTick) {
                                    // The timestamp is written first, so the mob is skipped for
                                    // the next 6000 ticks even by another player's search.
                                    processedMobs.put(livingEntity.getUUID(), currentTick);

                                    // At x1 there is nothing to multiply, so the mob only gets
                                    // gear.
                                    if (spawnRateMultiplier <= 1) {
                                        applyGearToMob(livingEntity, level); // Apply gear to newly spawned or considered mobs
                                        continue;
                                    }

                                    RandomSource random = level.getRandom();
                                    // x1 means no extra spawns, x2 means one extra
                                    int extraSpawnsFromMultiplier = spawnRateMultiplier - 1;
                                    boolean shouldSpawn = false;

                                    // These chances are higher than on join. For example, Extreme
                                    // at x2 for a mob at Y 70 has a 15% chance to add one copy.
                                    if (livingEntity.blockPosition().getY() < 40) {
                                        if (isUltraExtremeMode) {
                                            shouldSpawn = random.nextDouble() < 0.15;
                                        } else if (isExtremeMode) {
                                            shouldSpawn = random.nextDouble() < 0.12;
                                        }
                                    } else {
                                        if (isUltraExtremeMode) {
                                            shouldSpawn = random.nextDouble() < 0.20;
                                        } else if (isExtremeMode) {
                                            shouldSpawn = random.nextDouble() < 0.15;
                                        }
                                    }

                                    // The copies use the processed mob's own type and position.
                                    if (shouldSpawn && extraSpawnsFromMultiplier > 0) {
                                        spawnAdditionalMobs(level, livingEntity.blockPosition(), livingEntity.getType(), extraSpawnsFromMultiplier, true);
                                    }

                                    // Apply gear based on mode. For ULTRA_EXTREME and EXTREME.
                                    applyGearToMob(livingEntity, level);
                                }
                                
                                // Custom spawn attempts if rate is higher than 1
                                if (currentTick % CUSTOM_SPAWN_ATTEMPT_INTERVAL_TICKS == 0 && spawnRateMultiplier > 1) {
                                    // x2 gives one attempt per player every 16 ticks, x5 gives
                                    // four.
                                    RandomSource random = level.getRandom();
                                    
                                    // Calculate how many *extra* mobs to attempt to spawn based on the multiplier
                                    // Ensure it's zero or more (for x1, it should be 0 extra attempts)
                                    int attemptsPerPlayer = Math.max(0, spawnRateMultiplier - 1);

                                    for (int i = 0; i < attemptsPerPlayer; i++) {
                                        // Offsets are uniform in [-64, 64) on X and Z and [-10,
                                        // 10) on Y; the int cast truncates toward zero.
                                        int randX = (int) (player.getX() + (random.nextDouble() - 0.5) * 2 * CUSTOM_SPAWN_RADIUS_PLAYER);
                                        int randY = (int) (player.getY() + (random.nextDouble() - 0.5) * 2 * 10); 
                                        int randZ = (int) (player.getZ() + (random.nextDouble() - 0.5) * 2 * CUSTOM_SPAWN_RADIUS_PLAYER);

                                        // A spot passes with air at the spot and above it, a
                                        // non-air block below it, and block light under 8; sky
                                        // light is not considered.
                                        BlockPos spawnPos = new BlockPos(randX, randY, randZ);

                                        // Basic spawn conditions: two air blocks over a non-air block, low block light
                                        if (level.getBlockState(spawnPos).isAir() && level.getBlockState(spawnPos.above()).isAir() &&
                                            !level.getBlockState(spawnPos.below()).isAir() && level.getBrightness(LightLayer.BLOCK, spawnPos) < 8) {

                                            // The type is drawn uniformly from the player's biome
                                            // list, not the spot's; for the default five-type list
                                            // each has a 1 in 5 chance.
                                            EntityType<?> mobTypeToSpawn = null;
                                            if (!finalAllowedMobsInBiome.isEmpty()) {
                                                mobTypeToSpawn = finalAllowedMobsInBiome.get(random.nextInt(finalAllowedMobsInBiome.size()));
                                            }

                                            if (mobTypeToSpawn != null) {
                                                // Check if too many mobs of THIS type are already in a small area around spawnPos
                                                EntityType<?> finalMobTypeToSpawn = mobTypeToSpawn;
                                                // A 16x8x16 box around the spot; spawnAdditionalMobs
                                                // then runs its own 32-block check with the same
                                                // limit.
                                                AABB checkAreaForDensity = new AABB(
                                                    spawnPos.getX() - 8, spawnPos.getY() - 4, spawnPos.getZ() - 8,
                                                    spawnPos.getX() + 8, spawnPos.getY() + 4, spawnPos.getZ() + 8
                                                );
                                                long existingMobsInSmallArea = level.getEntitiesOfClass(LivingEntity.class, checkAreaForDensity,
                                                    e -> e.getType() == finalMobTypeToSpawn
                                                ).size();

                                                // One mob is spawned per passing attempt, tagged as
                                                // mod spawned and given gear.
                                                if (existingMobsInSmallArea < CUSTOM_SPAWN_MAX_MOBS_IN_AREA) { // Limit to prevent overcrowding in one spot
                                                    spawnAdditionalMobs(level, spawnPos, finalMobTypeToSpawn, CUSTOM_SPAWN_MAX_AT_ONCE_PER_ATTEMPT, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (isNether) {
                        // Logic for Nether (always active in Extreme/Ultra modes)
                        boolean shouldActivateModeNether = true; // Always active in Nether if enabled

                        // The Nether pass mirrors the Overworld pass with no day or weather
                        // condition and no biome table.
                        if (shouldActivateModeNether) {
                             List<? extends Player> playersInLevel = level.getPlayers(p -> true);
                            if (playersInLevel.isEmpty()) continue;

                            for (Player player : playersInLevel) {
                                // Strider is removed from the random spawn choices only; the
                                // search below still uses the full set.
                                List<EntityType<?>> netherMobsToSpawn = new ArrayList<>(NETHER_MONSTERS_FOR_MODIFICATION);
                                netherMobsToSpawn.remove(EntityType.STRIDER); // Strider is passive, remove from hostile spawns

                                // Only target nether-specific mobs that were modified
                                double searchRadius = 96.0;
                                AABB playerSearchBox = new AABB(
                                    player.getX() - searchRadius,
                                    player.getY() - searchRadius,
                                    player.getZ() - searchRadius,
                                    player.getX() + searchRadius,
                                    player.getY() + searchRadius,
                                    player.getZ() + searchRadius 
                                );

                                // Unlike the Overworld pass, no biome filter applies: any tagged
                                // type from the Nether set is a candidate.
                                List<LivingEntity> potentialMobsToProcess = level.getEntitiesOfClass(
                                    LivingEntity.class,
                                    playerSearchBox,
                                    livingEntity -> NETHER_MONSTERS_FOR_MODIFICATION.contains(livingEntity.getType())
                                        && livingEntity.getPersistentData().getBoolean("onenighttodie:mod_spawned")
                                );

                                // Same 6000-tick wait and five-per-player limit as in the
                                // Overworld pass.
                                List<LivingEntity> mobsToProcessInThisTick = potentialMobsToProcess.stream()
                                    .filter(livingEntity -> (currentTick - processedMobs.getOrDefault(livingEntity.getUUID(), 0L) >= PROCESSED_MOB_LIFETIME_TICKS))
                                    .limit(MAX_MOBS_TO_PROCESS_PER_TICK_PER_PLAYER)
                                    .collect(Collectors.toList());

                                for (LivingEntity livingEntity : mobsToProcessInThisTick) {
                                    processedMobs.put(livingEntity.getUUID(), currentTick);

                                    if (spawnRateMultiplier <= 1) {
                                        applyGearToMob(livingEntity, level); // Apply gear to newly spawned or considered mobs
                                        continue;
                                    }

                                    RandomSource random = level.getRandom();
                                    // x1 means no extra spawns, x2 means one extra
                                    int extraSpawnsFromMultiplier = Math.max(0, spawnRateMultiplier - 1);
                                    boolean shouldSpawn = false;

                                    // The chance does not depend on height here: 12% under Ultra
                                    // rules and 15% under Extreme.
                                    if (isUltraExtremeMode) {
                                        shouldSpawn = random.nextDouble() < 0.12; 
                                    } else if (isExtremeMode) {
                                        shouldSpawn = random.nextDouble() < 0.15; 
                                    }
                                    
                                    if (shouldSpawn && extraSpawnsFromMultiplier > 0) {
                                        spawnAdditionalMobs(level, livingEntity.blockPosition(), livingEntity.getType(), extraSpawnsFromMultiplier, true);
                                    }

                                    // Apply gear based on mode.
                                    applyGearToMob(livingEntity, level);
                                }

                                // Custom spawn attempts if rate is higher than 1 for Nether
                                if (currentTick % CUSTOM_SPAWN_ATTEMPT_INTERVAL_TICKS == 0 && spawnRateMultiplier > 1) {
                                    RandomSource random = level.getRandom();
                                    // Ensure it's zero or more
                                    int attemptsPerPlayer = Math.max(0, spawnRateMultiplier - 1);

                                    // Same random spot rules as the Overworld attempts, with the
                                    // type drawn from the Nether list without Strider.
                                    for (int i = 0; i < attemptsPerPlayer; i++) {
                                        int randX = (int) (player.getX() + (random.nextDouble() - 0.5) * 2 * CUSTOM_SPAWN_RADIUS_PLAYER);
                                        int randY = (int) (player.getY() + (random.nextDouble() - 0.5) * 2 * 10);
                                        int randZ = (int) (player.getZ() + (random.nextDouble() - 0.5) * 2 * CUSTOM_SPAWN_RADIUS_PLAYER);

                                        BlockPos spawnPos = new BlockPos(randX, randY, randZ);

                                        if (level.getBlockState(spawnPos).isAir() && level.getBlockState(spawnPos.above()).isAir() &&
                                            !level.getBlockState(spawnPos.below()).isAir() && level.getBrightness(LightLayer.BLOCK, spawnPos) < 8) {

                                            EntityType<?> mobTypeToSpawn = null;
                                            if (!netherMobsToSpawn.isEmpty()) {
                                                mobTypeToSpawn = netherMobsToSpawn.get(random.nextInt(netherMobsToSpawn.size()));
                                            }

                                            if (mobTypeToSpawn != null) {
                                                EntityType<?> finalMobTypeToSpawn = mobTypeToSpawn;
                                                AABB checkAreaForDensity = new AABB(
                                                    spawnPos.getX() - 8, spawnPos.getY() - 4, spawnPos.getZ() - 8,
                                                    spawnPos.getX() + 8, spawnPos.getY() + 4, spawnPos.getZ() + 8
                                                );
                                                long existingMobsInSmallArea = level.getEntitiesOfClass(LivingEntity.class, checkAreaForDensity,
                                                    e -> e.getType() == finalMobTypeToSpawn
                                                ).size();

                                                if (existingMobsInSmallArea < CUSTOM_SPAWN_MAX_MOBS_IN_AREA) {
                                                    spawnAdditionalMobs(level, spawnPos, finalMobTypeToSpawn, CUSTOM_SPAWN_MAX_AT_ONCE_PER_ATTEMPT, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // End of dimension specific logic
                }
            }
        }

        /**
         * Assigns random gear to a mob based on the current extreme/ultra-extreme mode.
         * Called when mobs join the level, when they are processed on server ticks and when the mod spawns them.
         */
        private static void applyGearToMob(LivingEntity newMob, Level level) {
            // Equips a mob with armor and, under Ultra rules, a tool, then a default weapon by
            // type. Only empty slots are filled, so a second call never replaces gear.
            RandomSource random = level.getRandom();
            boolean isExtremeMode = OnenighttodieModVariables.WorldVariables.get(level).is_extreme_mode_active;
            boolean isUltraExtremeMode = MobsAbilities.usesUltraRules(level);
            boolean isNormalMode = OnenighttodieModVariables.WorldVariables.get(level).is_normal_mode_active;

            // Flags are read again here because this method is also reached from
            // spawnAdditionalMobs, not only from handlers that already checked them.
            if (isNormalMode || (!isExtremeMode && !isUltraExtremeMode)) {
                return; // Do not assign gear if not in an active mode
            }

            // Only mobs marked as mod-spawned receive gear.
            if (!newMob.getPersistentData().getBoolean("onenighttodie:mod_spawned")) {
                return;
            }

            // Only Mob subclasses have equipment slots and drop chances; other living entities are
            // left as they are.
            if (newMob instanceof Mob mob) {
               
                // A type qualifies for armor if it is in the friendly-fire set or is a Nether type
                // other than Strider.
                boolean canWearArmor = FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.contains(newMob.getType()) ||
                            (NETHER_MONSTERS_FOR_MODIFICATION.contains(newMob.getType()) && newMob.getType() != EntityType.STRIDER);

                if (canWearArmor) {
                    EquipmentSlot[] armorSlots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

                    // Each of the four armor slots is rolled on its own, so a mob may end with any
                    // mix of pieces.
                    for (EquipmentSlot slot : armorSlots) {
                        ItemStack armorPiece = mob.getItemBySlot(slot); // Get current item
                        if (armorPiece.isEmpty()) { // Only assign if slot is empty
                            double equipChance;
                            if (isUltraExtremeMode) {
                                equipChance = 0.65;
                            } else if (isExtremeMode) {
                                equipChance = 0.5;
                            } else {
                                equipChance = 0.0; // No gear in normal mode
                            }

                            // Per slot, Ultra gives a 65% chance and Extreme 50%. For example,
                            // Ultra gives netherite in a slot with 0.65 × 0.25 = 16.25% chance.
                            if (random.nextDouble() < equipChance) {
                                Item item = null;
                                float dropChance = 0.005F;
                                ItemStack finalArmorPiece = null;

                                if (isUltraExtremeMode) {
                                    // A roll of 0..24 gives netherite, 25..59 diamond, 60..99
                                    // iron.
                                    int materialRoll = random.nextInt(100);
                                    if (materialRoll < 25) { // 25% Netherite
                                        item = getNetheriteArmor(slot);
                                        dropChance = 0.01F;
                                        // The enchanted piece is set inside the registry lookup.
                                        // The continue below runs whether or not Protection was
                                        // found, so if it is missing, this slot stays empty.
                                        if (random.nextDouble() < 0.75) { // 75% chance to be Protection IV
                                            Item finalItem = item;
                                            level.registryAccess().lookup(Registries.ENCHANTMENT).ifPresent(enchantmentRegistry -> {
                                                enchantmentRegistry.get(Enchantments.PROTECTION).ifPresent(protectionHolder -> {
                                                    ItemStack tempArmor = new ItemStack(finalItem);
                                                    tempArmor.enchant(protectionHolder, 4);
                                                    mob.setItemSlot(slot, tempArmor);
                                                    mob.setDropChance(slot, 0.01F);
                                                });
                                            });
                                            continue;
                                        }
                                    } else if (materialRoll < 60) { // 35% Diamond
                                        item = getDiamondArmor(slot);
                                        dropChance = 0.02F;
                                        // nextInt(2) + 2 gives level 2 or 3 with equal odds, so
                                        // each level is 15% of diamond pieces.
                                        if (random.nextDouble() < 0.30) { // 30% chance to be Protection II or III
                                            Item finalItem = item;
                                            int enchantLevel = random.nextInt(2) + 2; // Level II or III
                                            level.registryAccess().lookup(Registries.ENCHANTMENT).ifPresent(enchantmentRegistry -> {
                                                enchantmentRegistry.get(Enchantments.PROTECTION).ifPresent(protectionHolder -> {
                                                    ItemStack tempArmor = new ItemStack(finalItem);
                                                    tempArmor.enchant(protectionHolder, enchantLevel);
                                                    mob.setItemSlot(slot, tempArmor);
                                                    mob.setDropChance(slot, 0.02F);
                                                });
                                            });
                                            continue;
                                        }
                                    } else { // 40% Iron
                                        item = getIronArmor(slot);
                                        dropChance = 0.03F;
                                    }
                                } else if (isExtremeMode) {
                                    // Extreme bands: 0..9 diamond, 10..24 iron, 25..44 chainmail,
                                    // 45..69 gold, 70..99 leather; drop chance rises as the
                                    // material gets weaker.
                                    int materialRoll = random.nextInt(100);
                                    if (materialRoll < 10) { // 10% Diamond
                                        item = getDiamondArmor(slot);
                                        dropChance = 0.02F;
                                    } else if (materialRoll < 25) { // 15% Iron
                                        item = getIronArmor(slot);
                                        dropChance = 0.03F;
                                    } else if (materialRoll < 45) { // 20% Chain
                                        item = getChainArmor(slot);
                                        dropChance = 0.05F;
                                    } else if (materialRoll < 70) { // 25% Golden
                                        item = getGoldArmor(slot);
                                        dropChance = 0.05F;
                                    } else { // 30% Leather
                                        item = getLeatherArmor(slot);
                                        dropChance = 0.1F;
                                    }
                                }

                                // item stays null only when the mode branches above set nothing,
                                // in which case the slot stays empty.
                                if (item != null) {
                                    finalArmorPiece = new ItemStack(item);
                                    mob.setItemSlot(slot, finalArmorPiece);
                                    mob.setDropChance(slot, dropChance);
                                }
                            }
                        }
                    }
                }

                // Weapons and tools (Ultra Extreme only)
                boolean canHoldTool = FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.contains(newMob.getType()) ||
                    (NETHER_MONSTERS_FOR_MODIFICATION.contains(newMob.getType()) && newMob.getType() != EntityType.GHAST && newMob.getType() != EntityType.BLAZE && newMob.getType() != EntityType.MAGMA_CUBE && newMob.getType() != EntityType.STRIDER);
                // Under Ultra rules, 40% of eligible mobs with an empty main hand get a tool. The
                // eligibility set also excludes Ghast, Blaze and Magma Cube among Nether-only
                // types.
                if (isUltraExtremeMode && random.nextDouble() < 0.4 && canHoldTool && mob.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()) {
                    // Piglins always receive a golden sword here instead of the random roll.
                    Item tool = null;
                    float dropChance = 0.005F;

                    // Specific weapon assignments for certain mobs
                    if (newMob.getType() == EntityType.ZOMBIFIED_PIGLIN || newMob.getType() == EntityType.PIGLIN) {
                        tool = Items.GOLDEN_SWORD;
                        dropChance = 0.05F;
                    } else {
                        // For all other mobs in ULTRA_EXTREME mode, apply the random tool logic
                        int toolRoll = random.nextInt(100);
                        // Rolls 0..4 give a netherite sword, 5..14 diamond, 15..39 iron, and
                        // 40..99 a uniform pick from ALL_VANILLA_TOOLS.
                        if (toolRoll < 5) { // 5% Netherite Sword
                            tool = Items.NETHERITE_SWORD;
                            dropChance = 0.01F;
                        } else if (toolRoll < 15) { // 10% Diamond Sword
                            tool = Items.DIAMOND_SWORD;
                            dropChance = 0.02F;
                        } else if (toolRoll < 40) { // 25% Iron Sword
                            tool = Items.IRON_SWORD;
                            dropChance = 0.03F;
                        } else { // Other tools
                            // The pick can also return a sword; its drop chance then follows the
                            // same tiers. Overall a netherite sword comes out 5% + 60% × 1/33,
                            // about 6.8% of the time.
                            tool = ALL_VANILLA_TOOLS.get(random.nextInt(ALL_VANILLA_TOOLS.size()));
                            dropChance = (tool == Items.NETHERITE_SWORD || tool == Items.DIAMOND_SWORD) ? 0.02F :
                                            (tool == Items.IRON_SWORD) ? 0.03F : 0.05F;
                        }
                    }
                    
                    if (tool != null) {
                        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(tool));
                        mob.setDropChance(EquipmentSlot.MAINHAND, dropChance);
                    }
                }

                // Mobs still without a weapon get a default one by type.
                if (mob.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()) {
                    // Runs in both modes and after the tool roll, so a skeleton that got no tool
                    // still has a bow, and any mob given a tool above keeps it.
                    if (newMob.getType() == EntityType.SKELETON || newMob.getType() == EntityType.STRAY) {
                        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                    } else if (newMob.getType() == EntityType.WITHER_SKELETON) {
                        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
                    } else if (newMob.getType() == EntityType.ZOMBIFIED_PIGLIN || newMob.getType() == EntityType.PIGLIN) {
                        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_SWORD));
                    }
                }
            }
        }

        /**
         * Decides whether a projectile hit between two mobs is cancelled. Hits involving players
         * pass through untouched, the big_spider never takes a hit, and listed mobs never hurt
         * each other outside Normal mode.
         */
        @SubscribeEvent
public static void onProjectileImpact(ProjectileImpactEvent event) {
    Projectile projectile = event.getProjectile();

    // We only care if the projectile hits an entity
    if (!(event.getRayTraceResult() instanceof EntityHitResult entityHitResult)) {
        return;
    }
    
    // Block hits and misses returned above; only entity hits reach this point.
    Entity targetEntity = entityHitResult.getEntity();
    
    // Rule 1: Projectiles involving players are left alone
    if (targetEntity instanceof Player || projectile.getOwner() instanceof Player) {
        return;
    }

    // Rule 2: This mod's "Big Spider" is always immune
    BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("onenighttodie", "big_spider")).ifPresent(bigSpiderRef -> {
        // This lambda cannot return from the handler, so the friendly-fire check below still runs
        // for a big_spider target.
        if (targetEntity.getType() == bigSpiderRef.value()) {
            event.setCanceled(true);
            // Let the arrow pass through
            if (projectile instanceof AbstractArrow arrow) {
                arrow.setNoPhysics(true);
            }
        }
    });

    // Rule 3: Check friendly fire between mobs
    if (projectile.getOwner() instanceof Mob attackerMob && targetEntity instanceof Mob targetMob) {
        
        // In Normal Mode, skip all custom mob-on-mob logic
        if (OnenighttodieModVariables.WorldVariables.get(attackerMob.level()).is_normal_mode_active) {
            // Only the Normal flag is checked, so any other state, including Apocalypse, continues
            // to the checks below.
            return;
        }

        // --- WHITELIST CHECK ---
        // If the attacker is on the whitelist, allow it to hit the target
        if (MOBS_THAT_CAN_HARM_OTHER_MOBS_WHITELIST.contains(attackerMob.getType())) {
            return;
        }

        // If not whitelisted, proceed with the friendly fire check
        boolean attackerInDisabledList = FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.contains(attackerMob.getType());
        // A hit is cancelled only when both types are in the set. For example, a skeleton arrow
        // hitting a zombie is cancelled, while one hitting a cow is not.
        boolean targetInDisabledList = FRIENDLY_FIRE_DISABLED_MOBS_WHITELIST.contains(targetMob.getType());

        if (attackerInDisabledList && targetInDisabledList) {
            event.setCanceled(true);
            // Cancelled arrows are removed so they don't remain in the world; other projectiles
            // are only cancelled.
            if (projectile instanceof AbstractArrow) {
                projectile.discard();
            }
        }
    }
}

        // Helper methods for armor items
        private static Item getLeatherArmor(EquipmentSlot slot) {
            // Maps each armor slot to a piece of one material; the hand and other slots give null.
            // applyGearToMob only passes HEAD, CHEST, LEGS and FEET, and the other material
            // helpers below follow the same mapping.
            return switch (slot) {
                case HEAD -> Items.LEATHER_HELMET; case CHEST -> Items.LEATHER_CHESTPLATE;
                case LEGS -> Items.LEATHER_LEGGINGS; case FEET -> Items.LEATHER_BOOTS;
                default -> null;
            };
        }
        private static Item getGoldArmor(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> Items.GOLDEN_HELMET; case CHEST -> Items.GOLDEN_CHESTPLATE;
                case LEGS -> Items.GOLDEN_LEGGINGS; case FEET -> Items.GOLDEN_BOOTS;
                default -> null;
            };
        }
        private static Item getChainArmor(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> Items.CHAINMAIL_HELMET; case CHEST -> Items.CHAINMAIL_CHESTPLATE;
                case LEGS -> Items.CHAINMAIL_LEGGINGS; case FEET -> Items.CHAINMAIL_BOOTS;
                default -> null;
            };
        }
        private static Item getIronArmor(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> Items.IRON_HELMET; case CHEST -> Items.IRON_CHESTPLATE;
                case LEGS -> Items.IRON_LEGGINGS; case FEET -> Items.IRON_BOOTS;
                default -> null;
            };
        }
        private static Item getDiamondArmor(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> Items.DIAMOND_HELMET; case CHEST -> Items.DIAMOND_CHESTPLATE;
                case LEGS -> Items.DIAMOND_LEGGINGS; case FEET -> Items.DIAMOND_BOOTS;
                default -> null;
            };
        }
        /**
         * Netherite pieces are only chosen under Ultra rules, most of them enchanted with
         * Protection IV.
         */
        private static Item getNetheriteArmor(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> Items.NETHERITE_HELMET; case CHEST -> Items.NETHERITE_CHESTPLATE;
                case LEGS -> Items.NETHERITE_LEGGINGS; case FEET -> Items.NETHERITE_BOOTS;
                default -> null;
            };
        }
    }
}
