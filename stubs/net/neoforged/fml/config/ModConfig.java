// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path fullPath;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    // Stand-in internal: reads (or first writes) the file in configDir, then posts Loading on the mod bus.
    public void load(Path configDir) {
        fullPath = configDir.resolve(fileName);
        spec.load(fullPath);
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }

    // Stand-in internal: reads the file again after an edit, as NeoForge's file watcher does, then posts Reloading.
    public void reload() {
        spec.load(fullPath);
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }

    public enum Type {
        COMMON
    }
}
