// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

// The client's copy of a server level: same dimension, its blocks read from the server level (as
// chunk packets would give them), its time copied from it by syncTime() (as time packets would).
// Sounds and particles it is asked for are recorded by Level.
public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(Level server, long seed) {
        super(server.dimension(), true, seed);
        this.server = server;
        syncTime();
    }

    public void syncTime() {
        setGameTime(server.getGameTime());
        setDayTime(server.getDayTime());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return server.hasChunkAt(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return server.getHeight(type, x, z);
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return server.canSeeSky(pos);
    }
}
