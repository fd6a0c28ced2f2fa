// Stand-in for NeoForge's net.neoforged.fml.ModContainer.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final String version;
    // The mod bus: takes only IModBusEvent listeners and events.
    private final IEventBus eventBus = BusBuilder.builder()
            .checkTypesOnDispatch()
            .markerType(IModBusEvent.class)
            .allowPerPhasePost()
            .build();
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public String getModId() {
        return modId;
    }

    public String getVersion() {
        return version;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    // The file is <modid>-<type>.toml in the config folder; the loader loads it.
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this, modId + "-" + type.name().toLowerCase() + ".toml"));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
