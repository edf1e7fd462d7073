// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A world held in memory: chunks with block states and data, and the entities in it. Nothing is
 * generated (unset blocks are air) and there is no physics.
 */
public class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private long gameTime;

    /** Host side: worlds are made by the host. */
    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public long getGameTime() { return gameTime; }

    /** Host side: one server tick passes. */
    public void tick() { gameTime++; }

    public int getViewDistance() { return Bukkit.getViewDistance(); }

    // ----- chunks and blocks

    /** Loads the chunk if needed (firing ChunkLoadEvent), creating it empty the first time. */
    public Chunk getChunkAt(int cx, int cz) {
        long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        Chunk c = chunks.get(key);
        boolean created = c == null;
        if (created) chunks.put(key, c = new Chunk(this, cx, cz));
        if (!c.loaded) {
            c.loaded = true;
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(c, created));
        }
        return c;
    }

    public boolean isChunkLoaded(int cx, int cz) {
        Chunk c = chunks.get(((long) cx << 32) ^ (cz & 0xFFFFFFFFL));
        return c != null && c.loaded;
    }

    public Chunk[] getLoadedChunks() { return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location loc) { return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }

    /** A copy of the state at the position. */
    public BlockData getBlockData(int x, int y, int z) {
        BlockData d = getChunkAt(x >> 4, z >> 4).blocks.get(Chunk.index(x, y, z));
        return d == null ? BlockData.of(Material.AIR) : d.clone();
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        Map<Long, BlockData> blocks = getChunkAt(x >> 4, z >> 4).blocks;
        if (data.getMaterial().isAir()) blocks.remove(Chunk.index(x, y, z));
        else blocks.put(Chunk.index(x, y, z), data.clone());
    }

    /**
     * Steps cell by cell along the ray; air, light and (unless asked for) fluids let it pass,
     * every other block is a full cube.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassableBlocks) {
        Vector d = direction.clone().normalize();
        double[] p = {start.getX(), start.getY(), start.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        int[] cell = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(p[i]);
            step[i] = v[i] > 0 ? 1 : v[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / v[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (step[i] > 0 ? cell[i] + 1 - p[i] : p[i] - cell[i]) * delta[i];
        }
        BlockFace[][] faces = {{BlockFace.EAST, BlockFace.WEST}, {BlockFace.UP, BlockFace.DOWN}, {BlockFace.SOUTH, BlockFace.NORTH}};
        BlockFace face = null;
        double t = 0;
        while (t <= maxDistance) {
            Material m = getBlockData(cell[0], cell[1], cell[2]).getMaterial();
            boolean fluid = m == Material.WATER || m == Material.LAVA;
            if (!m.isAir() && m != Material.LIGHT && (!fluid || fluids != FluidCollisionMode.NEVER)) {
                return new RayTraceResult(new Vector(p[0] + v[0] * t, p[1] + v[1] * t, p[2] + v[2] * t),
                        getBlockAt(cell[0], cell[1], cell[2]), face);
            }
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[a];
            next[a] += delta[a];
            cell[a] += step[a];
            face = faces[a][step[a] > 0 ? 1 : 0];
        }
        return null;
    }

    // ----- entities

    public Entity getEntity(UUID id) { return entities.get(id); }

    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** Entities whose position lies within the box of half-sizes x, y, z around the location. */
    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= x && Math.abs(l.getY() - at.getY()) <= y && Math.abs(l.getZ() - at.getZ()) <= z) out.add(e);
        }
        return out;
    }

    /** Builds the entity, lets the function set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T e;
        try {
            Constructor<T> c = type.getDeclaredConstructor(Location.class);
            c.setAccessible(true);
            e = c.newInstance(at);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName(), ex);
        }
        if (setup != null) setup.accept(e);
        addEntity(e);
        return e;
    }

    public Item dropItemNaturally(Location at, ItemStack stack) {
        Item item = new Item(at, stack);
        addEntity(item);
        return item;
    }

    /** Host side: puts an entity into this world. */
    public void addEntity(Entity e) { entities.put(e.getUniqueId(), e); }

    /** Host side: takes an entity out of this world. */
    public void removeEntity(Entity e) { entities.remove(e.getUniqueId()); }

    // ----- effects: sent to the players in range, as clients would hear or see them

    private List<Player> playersWithin(Location at, double range) {
        List<Player> out = new ArrayList<>();
        for (Player p : getPlayers()) if (p.getLocation().distanceSquared(at) <= range * range) out.add(p);
        return out;
    }

    /** Heard within 16 blocks, or 16 times the volume when that is more. */
    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        for (Player p : playersWithin(at, 16 * Math.max(1, volume))) p.playSound(at, sound, category, volume, pitch);
    }

    /** Seen within 32 blocks. */
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        Location at = new Location(this, x, y, z);
        for (Player p : playersWithin(at, 32)) p.spawnParticle(particle, at, count, offsetX, offsetY, offsetZ, extra, null);
    }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
