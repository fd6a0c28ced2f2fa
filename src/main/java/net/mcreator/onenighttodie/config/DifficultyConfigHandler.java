/*
 * Declares the mod's common config. A static initializer builds one ModConfigSpec whose keys come
 * from the DifficultyConfig constructor, and the class exposes the spec, the typed values and five
 * getters for reading them. The mod's constructor registers the spec. Values are read through get,
 * so each read sees the latest loaded file. Loading and Reloading events on the mod bus set a flag
 * that callers can test before reading.
 */
package net.mcreator.onenighttodie.config;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config events are fired on the mod bus, so the subscriber must sit there for onLoad and onReload
 * to run.
 */
@EventBusSubscriber(modid = "onenighttodie", bus = EventBusSubscriber.Bus.MOD)
public class DifficultyConfigHandler {
    /**
     * The file stores these by constant name, so a renamed constant no longer matches values
     * already written in files.
     */
    public enum DifficultySetting {
        NORMAL,
        EXTREME,
        ULTRA_EXTREME,
        APOCALYPSE
    }

    public static final DifficultyConfig DIFFICULTY_CONFIG;
    public static final ModConfigSpec SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Order matters: every define call in the DifficultyConfig constructor adds a key to this
        // builder, so the constructor must run before build() or SPEC would lack those keys.
        DIFFICULTY_CONFIG = new DifficultyConfig(builder);
        SPEC = builder.build();
    }

    /**
     * Set by the config events and never cleared in this class, so once the spec has loaded it
     * stays true through later reloads.
     */
    private static boolean configLoaded;

    public static class DifficultyConfig {
        public final ModConfigSpec.BooleanValue changeDifficultyEnabled;
        public final ModConfigSpec.EnumValue<DifficultySetting> selectedDifficulty;
        public final ModConfigSpec.IntValue spawnRateMultiplier;
        public final ModConfigSpec.BooleanValue spawnPhantomEnabled;
        public final ModConfigSpec.IntValue dragonBaseCooldown;
        public final ModConfigSpec.BooleanValue mobAbilitiesEnabled;
        public final ModConfigSpec.BooleanValue darkMageEnabled;
        public final ModConfigSpec.DoubleValue darkMageSpawnChanceUltraExtreme;
        public final ModConfigSpec.DoubleValue darkMageSpawnChanceApocalypse;
        public final ModConfigSpec.IntValue darkMageBurstSize;
        public final ModConfigSpec.IntValue darkMageBurstCooldown;
        public final ModConfigSpec.BooleanValue toxicRainEnabled;
        public final ModConfigSpec.DoubleValue toxicRainChance;
        public final ModConfigSpec.DoubleValue toxicRainDamage;
        public final ModConfigSpec.IntValue toxicRainDuration;
        public final ModConfigSpec.IntValue toxicRainFogDistance;

        /**
         * Each define call names a key, a default and, for ranged values, inclusive bounds; the
         * comment text is written above that key in the file.
         */
        DifficultyConfig(ModConfigSpec.Builder builder) {
            changeDifficultyEnabled = builder.comment("Force selected_difficulty and spawn_rate_multiplier on every world.")
                    .define("change_difficulty_enabled", false);
            selectedDifficulty = builder.comment("Death Mode forced when change_difficulty_enabled is true: NORMAL, EXTREME, ULTRA_EXTREME or APOCALYPSE.")
                    .defineEnum("selected_difficulty", DifficultySetting.NORMAL);
            spawnRateMultiplier = builder.comment("Spawn rate multiplier forced when change_difficulty_enabled is true (1 to 5).")
                    .defineInRange("spawn_rate_multiplier", 1, 1, 5);
            spawnPhantomEnabled = builder.comment("Extra phantom spawns and stronger phantoms in Extreme and Ultra.")
                    .define("spawn_phantom_enabled", true);
            // At 20 ticks per second the default 100 is 5 seconds, and the range runs from 1
            // second (20) to 10 minutes (12000).
            dragonBaseCooldown = builder.comment("Ticks between the Ender Dragon's special attacks, before the low-health reduction.")
                    .defineInRange("dragon_base_cooldown", 100, 20, 12000);
            mobAbilitiesEnabled = builder.comment("Apocalypse mob abilities.")
                    .define("mob_abilities_enabled", true);
            darkMageEnabled = builder.comment("Witches may become the Dark Mage boss.")
                    .define("dark_mage_enabled", true);
            darkMageSpawnChanceUltraExtreme = builder.comment("Chance (0 to 1) that a witch becomes a Dark Mage in Ultra Extreme.")
                    .defineInRange("dark_mage_spawn_chance_ultra_extreme", 0.05, 0.0, 1.0);
            darkMageSpawnChanceApocalypse = builder.comment("Chance (0 to 1) that a witch becomes a Dark Mage in Apocalypse.")
                    .defineInRange("dark_mage_spawn_chance_apocalypse", 0.1, 0.0, 1.0);
            darkMageBurstSize = builder.comment("Potions thrown in one Dark Mage burst.")
                    .defineInRange("dark_mage_burst_size", 5, 1, 20);
            // A minimum of 0 lets one burst follow another without a pause; the default 100 ticks
            // is 5 seconds.
            darkMageBurstCooldown = builder.comment("Ticks between the end of a Dark Mage burst and the next one.")
                    .defineInRange("dark_mage_burst_cooldown", 100, 0, 12000);
            toxicRainEnabled = builder.comment("Toxic rain on Apocalypse nights.")
                    .define("toxic_rain_enabled", true);
            toxicRainChance = builder.comment("Chance (0 to 1), rolled once a minute at night, that toxic rain starts.")
                    .defineInRange("toxic_rain_chance", 0.1, 0.0, 1.0);
            toxicRainDamage = builder.comment("Magic damage dealt to exposed players every 2 seconds of toxic rain.")
                    .defineInRange("toxic_rain_damage", 1.0, 0.0, 100.0);
            // Seconds, not ticks: the default 60 is 1200 ticks, and the cap of 3600 is an hour.
            toxicRainDuration = builder.comment("Seconds a toxic rain lasts.")
                    .defineInRange("toxic_rain_duration", 60, 1, 3600);
            toxicRainFogDistance = builder.comment("Fog distance in blocks during toxic rain (the client keeps it within 12 to 128).")
                    .defineInRange("toxic_rain_fog_distance", 28, 1, 1024);
        }
    }

    /**
     * Each getter reads the live value at call time rather than caching it, so a reload shows on
     * the next call; the other settings are read straight from DIFFICULTY_CONFIG's fields.
     */
    public static boolean isChangeDifficultyEnabled() {
        return DIFFICULTY_CONFIG.changeDifficultyEnabled.get();
    }

    public static DifficultySetting getSelectedDifficulty() {
        return DIFFICULTY_CONFIG.selectedDifficulty.get();
    }

    public static int getSpawnRateMultiplier() {
        return DIFFICULTY_CONFIG.spawnRateMultiplier.get();
    }

    public static boolean isSpawnPhantomEnabled() {
        return DIFFICULTY_CONFIG.spawnPhantomEnabled.get();
    }

    public static int getDragonBaseCooldown() {
        return DIFFICULTY_CONFIG.dragonBaseCooldown.get();
    }

    public static boolean isConfigLoaded() {
        return configLoaded;
    }

    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading event) {
        // Compared by identity because the event carries whichever of the mod's configs loaded;
        // only this SPEC may set the flag.
        if (event.getConfig().getSpec() == SPEC)
            configLoaded = true;
    }

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading event) {
        // A Reloading event sets the same flag as Loading, so either one marks the values as
        // readable.
        if (event.getConfig().getSpec() == SPEC)
            configLoaded = true;
    }
}
