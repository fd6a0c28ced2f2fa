// Stand-in for Minecraft's net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid;
    protected final RandomSource random;
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO;
    public int tickCount;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    public float fallDistance;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private int remainingFireTicks;
    private Component customName;
    private boolean customNameVisible;
    private Entity vehicle;
    private CompoundTag persistentData;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.random = level != null ? RandomSource.create(level.random.nextLong()) : RandomSource.create();
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        NeoForge.EVENT_BUS.post(new EntityEvent.EntityConstructing(this));
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    /** Moves the entity to another level (the host's change of dimension). */
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /**
     * Unlike the game, which clips the motion against each colliding box and slides along it, any
     * collision cancels the whole move; onGround is set only by a blocked downward move and is
     * never cleared here.
     */
    public void move(MoverType type, Vec3 movement) {
        AABB target = getBoundingBox().move(movement);
        horizontalCollision = false;
        if (level == null || level.noCollision(this, target)) {
            setPos(x + movement.x, y + movement.y, z + movement.z);
        } else {
            horizontalCollision = movement.x != 0 || movement.z != 0;
            if (movement.y < 0) onGround = true;
        }
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setYHeadRot(float yHeadRot) { }
    public void setYBodyRot(float yBodyRot) { }

    /**
     * partialTick is ignored and the current rotation is used, where the game interpolates from
     * the previous tick's rotation.
     */
    public Vec3 getViewVector(float partialTick) {
        float pitch = xRot * Mth.DEG_TO_RAD, yaw = -yRot * Mth.DEG_TO_RAD;
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return position().distanceToSqr(pos); }
    public double distanceToSqr(double x, double y, double z) { return distanceToSqr(new Vec3(x, y, z)); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isPassenger() { return vehicle != null; }

    /**
     * Only the fluid in the feet block counts, unlike the game, which tracks water contact over
     * the bounding box each tick.
     */
    public boolean isInWater() { return level != null && level.getFluidState(blockPosition()).is(FluidTags.WATER); }
    public boolean isUnderWater() { return level != null && level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(FluidTags.WATER); }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isOnFire() { return remainingFireTicks > 0; }

    public boolean hasCustomName() { return customName != null; }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    /**
     * Without a custom name this gives the bare registry path as a literal, not the game's
     * translated type name.
     */
    public Component getName() { return customName != null ? customName : Component.literal(EntityType.getKey(type).getPath()); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.removeEntity(this);
    }

    /** Unsets the removal, as the host does when it loads an entity back or moves it between levels. */
    public void unsetRemoved() { removalReason = null; }

    public boolean hurt(DamageSource source, float amount) {
        return level instanceof ServerLevel serverLevel && hurtServer(serverLevel, source, amount);
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public void tick() {
        tickCount++;
        // Fire only counts down here; unlike the game, it deals no burn damage and water does not
        // put it out.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (!deltaMovement.equals(Vec3.ZERO)) move(MoverType.SELF, deltaMovement);
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position goes under separate X, Y and Z doubles rather than the game's Pos list, and
        // motion and rotation are not written, so these tags do not match game saves.
        tag.putUUID("UUID", uuid);
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("NoGravity", noGravity);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        remainingFireTicks = tag.getInt("Fire");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) { }
    protected void readAdditionalSaveData(CompoundTag tag) { }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        /** True when the entity is gone for good rather than unloaded or moved. */
        public boolean shouldDestroy() { return destroy; }
    }
}
