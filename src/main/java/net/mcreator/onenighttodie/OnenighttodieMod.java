/*
 * Mod entry point: the loader constructs it once with the mod's event bus and container, and its
 * constructor registers the difficulty settings spec as a common config, which is all it does.
 */
package net.mcreator.onenighttodie;

import net.mcreator.onenighttodie.config.DifficultyConfigHandler;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("onenighttodie")
public class OnenighttodieMod {
    public static final Logger LOGGER = LogManager.getLogger(OnenighttodieMod.class);

    public OnenighttodieMod(IEventBus modEventBus, ModContainer modContainer) {
        // The file is config/onenighttodie-common.toml.
        modContainer.registerConfig(ModConfig.Type.COMMON, DifficultyConfigHandler.SPEC);
    }
}
