// Stand-in for Minecraft's net.minecraft.core.RegistryAccess.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

// The world's data-driven registries; BUILTIN holds the vanilla entries the mod looks up.
public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    static {
        // Only protection is registered, so a lookup of any other enchantment comes back empty,
        // where a real world holds every vanilla enchantment.
        Registry<Enchantment> enchantments = new Registry<>(Registries.ENCHANTMENT);
        enchantments.register(Enchantments.PROTECTION.location(), new Enchantment());
        BUILTIN.add(enchantments);
    }

    public void add(Registry<?> registry) {
        registries.put(registry.key(), registry);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return Optional.ofNullable((HolderLookup.RegistryLookup<T>) registries.get(registryKey));
    }
}
