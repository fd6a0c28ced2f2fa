// Stand-in for Minecraft's net.minecraft.SharedConstants.
package net.minecraft;

public class SharedConstants {
    // The world data version of Minecraft 1.21.4.
    private static final WorldVersion CURRENT_VERSION = () -> new DataVersion(4189);

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }

    // Minecraft's net.minecraft.WorldVersion and ...world.level.storage.DataVersion, kept here
    // as the mod never names them.
    public interface WorldVersion {
        DataVersion getDataVersion();
    }

    public record DataVersion(int getVersion) {
    }
}
