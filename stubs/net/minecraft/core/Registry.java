// Stand-in for Minecraft's net.minecraft.core.Registry.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A plain two-way map between ids and values, each entry wrapped in a Holder.Reference.
public class Registry<T> implements HolderLookup.RegistryLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Holder.Reference<T> register(ResourceLocation id, T value) {
        if (byId.containsKey(id))
            throw new IllegalStateException("Duplicate registration " + id);
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        // A value registered again under another id replaces its reverse entry, so getKey gives
        // the later id; vanilla's mapped registry rejects a duplicate value.
        byValue.put(value, ref);
        return ref;
    }

    public Optional<Holder.Reference<T>> get(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.location());
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    // Null when the value isn't registered.
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }
}
