// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage.
package net.minecraft.world.level.storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

// Saved data of one level: <name>.dat files in the level's data folder, read on first use, written by save().
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        if (!cache.containsKey(name)) {
            T loaded = null;
            try {
                loaded = factory.deserializer().apply(readTagFromDisk(name, null, 0).getCompound("data"), registries);
            } catch (FileNotFoundException e) {
                // No file yet: absent (cached as such, as the host does).
            } catch (IOException e) {
                // A read failure other than a missing file is thrown here; Minecraft logs it and
                // treats the data as absent.
                throw new UncheckedIOException(e);
            }
            cache.put(name, loaded);
        }
        return (T) cache.get(name);
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    // The data fix type and version are not used: the stand-in has one file format.
    public CompoundTag readTagFromDisk(String name, Object dataFixType, int version) throws IOException {
        Path file = file(name);
        if (!Files.exists(file)) throw new FileNotFoundException(file.toString());
        return NbtIo.readCompressed(file);
    }

    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (data == null || !data.isDirty()) continue;
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(data.save(registries), file(entry.getKey()));
            } catch (IOException e) {
                // A failed write ends the save loop with an exception, where Minecraft logs the
                // error and goes on.
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        }
    }

    private Path file(String name) { return dataFolder.resolve(name + ".dat"); }
}
