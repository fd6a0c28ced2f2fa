// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }
    public Entity getDirectEntity() { return directEntity; }
    public Entity getEntity() { return causingEntity; }

    /**
     * Gives only the type's path in this stub, unlike Minecraft's "DamageSource (msgId)" form.
     */
    @Override
    public String toString() { return type.location().getPath(); }
}
