// Stand-in for Minecraft's net.minecraft.world.level.Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

// A level: its entities, clock, weather, difficulty, random and a plain block store (air where nothing was placed).
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /**
     * A fixed floor for every dimension here; Minecraft takes the minimum build height from the
     * dimension type.
     */
    private static final int MIN_Y = -64;

    public final RandomSource random;
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    protected Difficulty difficulty = Difficulty.NORMAL;
    // One biome for the whole level; unnamed unless a test sets a named holder.
    public Holder<Biome> biome = Holder.direct(new Biome());
    // What the level was asked to play or show.
    public final List<Sound> sounds = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, long seed) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.random = RandomSource.create(seed);
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public DamageSources damageSources() { return damageSources; }
    public WorldBorder getWorldBorder() { return worldBorder; }

    // Time and weather
    public long getGameTime() { return gameTime; }
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long dayTime) { this.dayTime = dayTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }

    // Only the Overworld has a day; night is day time 13000 to 22999.
    public boolean isNight() {
        long time = Math.floorMod(dayTime, 24000L);
        return dimension == OVERWORLD && time >= 13000L && time < 23000L;
    }

    public boolean isDay() { return dimension == OVERWORLD && !isNight(); }

    public Difficulty getDifficulty() { return difficulty; }
    /**
     * The position is ignored, so the result depends on the difficulty setting alone; Minecraft
     * also weighs the world's age, the time spent in the chunk and the moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(difficulty); }
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    // Blocks
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Flags are ignored and the result is always true; Minecraft's setBlock uses the flags for
     * neighbour and client updates and returns false when nothing is set, for example outside the
     * build height.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        return true;
    }

    // The stand-in's blocks have no loot, so nothing drops.
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Always true here; in Minecraft it is false where the chunk is not loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }

    // Block light: the brightest placed light source, one level less a block of distance (walls don't stop it).
    public int getBrightness(LightLayer layer, BlockPos pos) {
        int light = 0;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            int distance = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY()) + Math.abs(p.getZ() - pos.getZ());
            light = Math.max(light, e.getValue().getLightEmission() - distance);
        }
        return light;
    }

    // One above the highest block with a collision box or a fluid in the column.
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = MIN_Y;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos pos = e.getKey();
            if (pos.getX() == x && pos.getZ() == z && blocksMotion(e.getValue())) top = Math.max(top, pos.getY() + 1);
        }
        return top;
    }

    // Open sky: nothing with a collision box and no fluid above the position.
    public boolean canSeeSky(BlockPos pos) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY() && blocksMotion(e.getValue())) return false;
        }
        return true;
    }

    private static boolean blocksMotion(BlockState state) {
        return state.getBlock().hasCollision || !state.getFluidState().isEmpty();
    }

    // True when no block with a collision box overlaps the box.
    public boolean noCollision(Entity entity, AABB box) {
        // The entity is ignored and each colliding block counts as a full cube; Minecraft tests
        // the blocks' own collision shapes.
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (e.getValue().getBlock().hasCollision && box.intersects(new AABB(p))) return false;
        }
        return true;
    }

    // Walks the blocks the segment passes through, in order, and stops at the first one with a collision box.
    public BlockHitResult clip(ClipContext context) {
        // The context's block and fluid modes are not read: any block with a collision box stops
        // the segment as a full cube and fluids never do, whereas Minecraft clips against the
        // shapes the context asks for.
        Vec3 from = context.getFrom(), to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        int endX = floor(to.x), endY = floor(to.y), endZ = floor(to.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        double t = 0.0;
        Direction face = nearest(-dx, -dy, -dz);
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (getBlockState(pos).getBlock().hasCollision)
                return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face, pos, i == 0);
            if (maxX <= maxY && maxX <= maxZ) {
                t = maxX; maxX += deltaX; x += stepX; face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (maxY <= maxZ) {
                t = maxY; maxY += deltaY; y += stepY; face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = maxZ; maxZ += deltaZ; z += stepZ; face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) break;
        }
        return BlockHitResult.miss(to, nearest(dx, dy, dz), BlockPos.containing(to));
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ay >= ax && ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // Entities
    public Iterable<Entity> getAllEntities() { return List.copyOf(entities); }

    public Entity getEntity(int id) {
        for (Entity entity : entities) if (entity.getId() == id) return entity;
        return null;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity) || entity.isRemoved()) return false;
        if (entity.level() != this) entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled() || entity.isRemoved()) return false;
        entities.add(entity);
        return true;
    }

    // Called by Entity.remove.
    public void removeEntity(Entity entity) {
        if (!entities.contains(entity)) return;
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        entities.remove(entity);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T t = type.cast(entity);
                if (filter.test(t)) found.add(t);
            }
        }
        return found;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof Player player) players.add(player);
        return players;
    }

    // The nearest non-spectator within the distance (any distance when it is negative).
    public Player getNearestPlayer(Entity entity, double distance) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : players()) {
            if (player.isSpectator()) continue;
            double d = player.distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
            if ((distance < 0.0 || d < distance * distance) && d < best) {
                nearest = player;
                best = d;
            }
        }
        return nearest;
    }

    // Sounds, particles, explosions
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /**
     * The excepted player is not kept, so the sound is recorded as if everyone hears it;
     * Minecraft's server plays it to every player but that one.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new Sound(new Vec3(x, y, z), sound, source, volume, pitch));
    }

    /**
     * Recorded on either side, with distanceDelay ignored; in Minecraft only the client level
     * plays a local sound, and the base level does nothing.
     */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        sounds.add(new Sound(new Vec3(x, y, z), sound, source, volume, pitch));
    }

    public void addParticle(ParticleOptions type, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        particles.add(new Particle(type, new Vec3(x, y, z), 1));
    }

    // Only a server level explodes (ServerLevel).
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
    }

    public enum ExplosionInteraction { MOB }

    public record Sound(Vec3 pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public record Particle(ParticleOptions type, Vec3 pos, int count) {
    }
}
