// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    // Renderers are built from the registered providers when first asked for (after the
    // RegisterRenderers event); null for a type without a renderer.
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        EntityRendererProvider<?> provider = EntityRenderers.PROVIDERS.get(entity.getType());
        if (provider == null)
            return null;
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(),
                type -> provider.create(new EntityRendererProvider.Context(this)));
    }
}
