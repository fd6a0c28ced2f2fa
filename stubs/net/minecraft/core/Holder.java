// Stand-in for Minecraft's net.minecraft.core.Holder.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    // An unnamed holder with no tags.
    record Direct<T>(T value) implements Holder<T> {
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    // A named holder; its tags are a plain set the registering side fills.
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        public final Set<TagKey<T>> tags = new HashSet<>();

        /**
         * Public here and built from just a key and value; vanilla's constructor is not public,
         * and references come from its factory methods.
         */
        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        public T value() {
            return value;
        }

        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key.location() + "}";
        }
    }
}
