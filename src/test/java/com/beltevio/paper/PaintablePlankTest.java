package com.beltevio.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.enginecore.InternalRegistry;
import com.beltevio.standin.Sent;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/** Paintable planks on the stand-in server: place, paint, premium colours, break, keep the paint. */
class PaintablePlankTest extends PluginTestBase {

    /**
     * Item id of the plank, used to build the placed item and checked against both the drops and
     * the chunk record.
     */
    private static final String PLANK_ID = "squidserversitems:paintable_oak_plank";
    /** Saved face order of the map ids and frames. */
    private static final List<BlockFace> FACES = List.of(BlockFace.DOWN, BlockFace.UP, BlockFace.NORTH,
            BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST);
    /** Map palette bytes: vanilla map colour * 4 + 2 (black 29, white 8, red 28, lime 19, blue 25). */
    private static final byte BLACK = 118, WHITE = 34, RED = 114, LIME = 78, BLUE = 102;

    @Test
    void placingRecordsThePlankWithSixMapsFramesAndHitbox() {
        Player p = server.join("placer");
        Block b = place(0, 64, 3, p);

        assertTrue(PaperPlankChunkData.isTrackedPaintablePlank(plugin, b));
        int[] ids = PaperPlankChunkData.getPaintMapIds(plugin, b);
        // Frame i sits in the block next to the plank on FACES[i], faces outwards and shows the
        // map with id ids[i]; each of those maps must also have been sent to the placer.
        for (int i = 0; i < 6; i++) {
            BlockFace face = FACES.get(i);
            ItemFrame frame = (ItemFrame) Bukkit.getEntity(PaperPlankChunkData.getFrameUuid(plugin, b, i));
            assertEquals(b.getRelative(face), frame.getLocation().getBlock(), face.name());
            assertEquals(face, frame.getFacing());
            assertTrue(frame.isFixed() && !frame.isVisible() && frame.isInvulnerable() && frame.isPersistent());
            assertEquals(ids[i], ((MapMeta) frame.getItem().getItemMeta()).getMapId());
            int id = ids[i];
            assertNotNull(server.getMap(id));
            assertTrue(p.received("sendMap").stream().anyMatch(s -> s.arg(0).equals(id)), "map sent");
        }
        // Width and height 1.2, with the base 0.1 below the block (63.9 for a plank at y 64), make
        // the box span 63.9 to 65.1, so it reaches 0.1 past the top and bottom; its data container
        // points back to the block key.
        Interaction hitbox = hitbox(b);
        assertEquals(1.2f, hitbox.getInteractionWidth());
        assertEquals(1.2f, hitbox.getInteractionHeight());
        assertEquals(b.getBlockKey(), hitbox.getPersistentDataContainer().get(PaperKeys.paintPlankBlockKey(plugin), PersistentDataType.LONG));
        assertEquals(b.getLocation().add(0.5, -0.1, 0.5).getY(), hitbox.getLocation().getY(), 1e-9);
    }

    @Test
    void rightClickOnTheHitboxWithBlackDyeDrawsWhereThePlayerLooks() {
        // The eye ray meets the north face at column 64, row 61, so the right click on the hitbox
        // paints there and not at the face centre; the event is cancelled and exactly one pixel
        // turns black.
        Player p = server.join("painter", lookingAtNorthPixel(64, 61));
        Block b = place(0, 64, 3, p);
        p.getInventory().setItemInMainHand(new ItemStack(Material.BLACK_DYE));

        assertTrue(server.fire(new PlayerInteractEntityEvent(p, hitbox(b), EquipmentSlot.HAND)).isCancelled());

        byte[] north = lastMap(p, mapId(b, BlockFace.NORTH));
        assertEquals(BLACK, north[61 * 128 + 64]);
        assertEquals(1, count(north, BLACK), "one dye, one-pixel brush");
    }

    @Test
    void holdingTheClickWhileTheViewMovesDrawsALineThroughTheTickSamples() {
        Player p = server.join("liner", lookingAtNorthPixel(96, 32));
        Block b = place(0, 64, 3, p);
        p.getInventory().setItemInMainHand(new ItemStack(Material.BLACK_DYE));

        // A held click repeats every 4 ticks; in between the tick task samples the view.
        server.fire(new PlayerInteractEntityEvent(p, hitbox(b), EquipmentSlot.HAND));
        // The view moves from column 96 to 32 along row 32, then down column 32 from row 32 to 96;
        // each segment covers 65 pixels and they share the corner (32, 32), giving 65 + 65 - 1 =
        // 129 black pixels.
        p.teleport(lookingAtNorthPixel(32, 32));
        server.tick(2);
        p.teleport(lookingAtNorthPixel(32, 96));
        server.tick(2);
        server.fire(new PlayerInteractEntityEvent(p, hitbox(b), EquipmentSlot.HAND));

        byte[] north = lastMap(p, mapId(b, BlockFace.NORTH));
        assertEquals(BLACK, north[32 * 128 + 64], "along the first move");
        assertEquals(BLACK, north[32 * 128 + 32], "the corner");
        assertEquals(BLACK, north[64 * 128 + 32], "along the second move");
        // (64, 64) lies on the diagonal from (96, 32) to (32, 96), so black there would mean the
        // line joined the two clicks instead of passing through the tick samples.
        assertEquals(0, north[64 * 128 + 64], "not the straight line between the clicks");
        assertEquals(64 + 64 + 1, count(north, BLACK));
    }

    @Test
    void aClickOnTheFaceOffItsCentrePaintsWhereItMetTheFace() {
        Player p = server.join("aimer", lookingAtNorthPixel(96, 32));
        Block b = place(0, 64, 3, p);
        p.getInventory().setItemInMainHand(new ItemStack(Material.BLACK_DYE));
        // The hit position is relative to the block corner and uses the same mapping as
        // lookingAtNorthPixel: x = 1 - 96.5 / 128 and y = 1 - 32.5 / 128 give column 96, row 32.
        server.fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.getInventory().getItemInMainHand(), b, BlockFace.NORTH,
                EquipmentSlot.HAND, new Vector(1 - 96.5 / 128, 1 - 32.5 / 128, 0)));

        byte[] north = lastMap(p, mapId(b, BlockFace.NORTH));
        assertEquals(BLACK, north[32 * 128 + 96]);
        // A click with no hit position paints the face centre (64, 64), as the click helper shows
        // elsewhere; here only the given point turns black.
        assertEquals(1, count(north, BLACK), "no line from the face centre");
    }

    @Test
    void colouredDyeIsRefusedUnpaidWithOneHintAndPaintsOncePaid() throws Exception {
        Player p = server.join("colourer");
        Block b = place(0, 64, 3, p);
        p.getInventory().setItemInMainHand(new ItemStack(Material.RED_DYE));

        // Both clicks with red dye before paying are cancelled, yet only one hint message is sent
        // and no pixel turns red.
        assertTrue(click(p, b, BlockFace.NORTH).isCancelled());
        assertTrue(click(p, b, BlockFace.NORTH).isCancelled());
        List<Sent> hints = p.received("sendMessage");
        assertEquals(1, hints.size(), "one hint per 30 s");
        assertTrue(((TextComponent) hints.get(0).arg(0)).content().startsWith("Colors other than black"));
        assertEquals(0, count(lastMap(p, mapId(b, BlockFace.NORTH)), RED));

        // Once paid, the same click paints red at the face centre and sends no further hint.
        paid(p);
        click(p, b, BlockFace.NORTH);
        assertEquals(RED, lastMap(p, mapId(b, BlockFace.NORTH))[64 * 128 + 64]);
        assertEquals(1, p.received("sendMessage").size());
    }

    @Test
    void eachFacePaintsItsOwnMapInItsDyesColour() throws Exception {
        Player p = server.join("faces");
        Block b = place(0, 64, 3, p);
        paid(p);
        // Dye i goes on face FACES[i]; ink sac and black dye both give black, so colours[i] is the
        // expected centre pixel of that face's map.
        List<Material> dyes = List.of(Material.INK_SAC, Material.WHITE_DYE, Material.RED_DYE,
                Material.BLACK_DYE, Material.LIME_DYE, Material.BLUE_DYE);
        byte[] colours = {BLACK, WHITE, RED, BLACK, LIME, BLUE};
        for (int i = 0; i < 6; i++) {
            p.getInventory().setItemInMainHand(new ItemStack(dyes.get(i)));
            click(p, b, FACES.get(i));
        }
        int[] ids = PaperPlankChunkData.getPaintMapIds(plugin, b);
        for (int i = 0; i < 6; i++) {
            byte[] map = lastMap(p, ids[i]);
            assertEquals(colours[i], map[64 * 128 + 64], FACES.get(i).name());
            // Each map holds only its own centre pixel, so painting one face never touches another
            // face's map.
            assertEquals(128 * 128 - 1, count(map, (byte) 0), "only the face centre");
        }
    }

    @Test
    void breakingByHandHitboxFireOrExplosionRemovesFramesAndHitboxAndDropsThePlank() {
        Player p = server.join("breaker");
        // Four planks three blocks apart along x, each removed a different way: by hand, by
        // attacking the hitbox, by fire and by an explosion.
        Block hand = place(0, 64, 3, p), attacked = place(3, 64, 3, p), burnt = place(6, 64, 3, p), blown = place(9, 64, 3, p);
        List<List<UUID>> entities = new ArrayList<>();
        for (Block b : List.of(hand, attacked, burnt, blown)) {
            // The hitbox UUID and the six frame UUIDs are captured while the plank is still
            // tracked, so the test can check afterwards that none of these entities remain.
            List<UUID> ids = new ArrayList<>(List.of(PaperPlankChunkData.getHitboxEntityUuid(plugin, b)));
            for (int i = 0; i < 6; i++) {
                ids.add(PaperPlankChunkData.getFrameUuid(plugin, b, i));
            }
            entities.add(ids);
        }

        assertTrue(p.breakBlock(hand));
        // The attack on the hitbox is cancelled, yet the plank is removed and its block becomes
        // air.
        assertTrue(server.fire(new PrePlayerAttackEntityEvent(p, hitbox(attacked))).isCancelled());
        server.fire(new BlockBurnEvent(burnt));
        List<Block> exploding = new ArrayList<>(List.of(blown));
        server.fire(new EntityExplodeEvent(null, blown.getLocation(), exploding));

        // The plank is taken out of the explosion's block list, and the block still ends up as
        // air.
        assertTrue(exploding.isEmpty(), "taken out of the explosion");
        for (int i = 0; i < 4; i++) {
            Block b = List.of(hand, attacked, burnt, blown).get(i);
            assertFalse(PaperPlankChunkData.isTrackedPaintablePlank(plugin, b));
            entities.get(i).forEach(id -> assertNull(Bukkit.getEntity(id), b + " " + id));
        }
        assertEquals(Material.AIR, attacked.getType());
        assertEquals(Material.AIR, blown.getType());
        // Each drop is the plank item at y 64.2 and x = block x + 0.5; the burnt plank at x 6
        // drops nothing, which leaves 0.5, 3.5 and 9.5.
        List<Double> dropsAt = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (e instanceof Item item) {
                assertEquals(PLANK_ID, item.getItemStack().getItemMeta().getPersistentDataContainer()
                        .get(PaperKeys.itemId(plugin), PersistentDataType.STRING));
                assertEquals(64.2, item.getLocation().getY(), 1e-9);
                dropsAt.add(item.getLocation().getX());
            }
        }
        assertEquals(List.of(0.5, 3.5, 9.5), dropsAt.stream().sorted().toList(), "fire drops nothing");
    }

    @Test
    void aBreakAnotherPlugInCancelsKeepsThePlankWithItsFramesAndHitbox() {
        Player p = server.join("guarded");
        Block b = place(0, 64, 3, p);
        // With BreakCanceller registered, breaking fails and the hitbox attack is still cancelled,
        // but the block, its tracking, frames and hitbox all stay and nothing drops.
        Bukkit.getPluginManager().registerEvents(new BreakCanceller(), plugin);

        assertFalse(p.breakBlock(b));
        assertTrue(server.fire(new PrePlayerAttackEntityEvent(p, hitbox(b))).isCancelled());
        assertEquals(Material.OAK_PLANKS, b.getType());
        assertTrue(PaperPlankChunkData.isTrackedPaintablePlank(plugin, b));
        assertNotNull(hitbox(b));
        for (int i = 0; i < 6; i++) {
            assertNotNull(Bukkit.getEntity(PaperPlankChunkData.getFrameUuid(plugin, b, i)), FACES.get(i).name());
        }
        assertTrue(world.getEntities().stream().noneMatch(e -> e instanceof Item), "nothing dropped");
    }

    @Test
    void paintIsSavedOnDisableAndShownAgainAfterEnable() {
        Player p = server.join("keeper", lookingAtNorthPixel(20, 100));
        Block b = place(0, 64, 3, p);
        // One click with a stack of three black dyes paints 9 pixels, where a single dye painted
        // one.
        p.getInventory().setItemInMainHand(new ItemStack(Material.BLACK_DYE, 3));
        server.fire(new PlayerInteractEntityEvent(p, hitbox(b), EquipmentSlot.HAND));
        byte[] painted = lastMap(p, mapId(b, BlockFace.NORTH));
        assertEquals(9, count(painted, BLACK));

        // Clearing received sends means lastMap after the restart sees only maps sent by the
        // re-enabled plugin, and these must match the pixels sent before.
        p.received().clear();
        server.restartPlugin(plugin);

        assertArrayEquals(painted, lastMap(p, mapId(b, BlockFace.NORTH)));
    }

    @Test
    void chunkRecordsAreKeyedByAbsolutePositionAndRebuildsAreThrottledButPlacementIsNot() {
        Player p = server.join("keys");
        // Block (-5, 70, -20) lies in chunk (-1, -2), since floor(-5 / 16) = -1 and floor(-20 /
        // 16) = -2; the chunk's keys embed absolute coordinates, not chunk-relative ones.
        Block b = place(-5, 70, -20, p);
        PersistentDataContainer chunk = world.getChunkAt(-1, -2).getPersistentDataContainer();
        Interaction hitbox = hitbox(b);
        assertEquals(PLANK_ID, chunk.get(key("plank_-5_70_-20"), PersistentDataType.STRING));
        int[] ids = PaperPlankChunkData.getPaintMapIds(plugin, b);
        // plankmaps holds the six map ids comma-joined in FACES order, plankhit holds the hitbox
        // UUID and plankfrm holds six comma-separated frame entries.
        assertEquals(ids[0] + "," + ids[1] + "," + ids[2] + "," + ids[3] + "," + ids[4] + "," + ids[5],
                chunk.get(key("plankmaps_-5_70_-20"), PersistentDataType.STRING));
        assertEquals(hitbox.getUniqueId().toString(), chunk.get(key("plankhit_-5_70_-20"), PersistentDataType.STRING));
        assertEquals(6, chunk.get(key("plankfrm_-5_70_-20"), PersistentDataType.STRING).split(",").length);

        // A chunk load rebuilds a lost hitbox, but not within 20 ticks of the last build.
        hitbox.remove();
        // The first reload falls within 20 ticks of placement, so the lost hitbox stays gone;
        // after 20 ticks a second reload rebuilds it under the UUID the chunk data returns.
        reload(-1, -2);
        assertNull(Bukkit.getEntity(PaperPlankChunkData.getHitboxEntityUuid(plugin, b)));
        server.tick(20);
        reload(-1, -2);
        assertNotNull(Bukkit.getEntity(PaperPlankChunkData.getHitboxEntityUuid(plugin, b)));

        // Broken and placed again at once: a fresh placement is built at once.
        p.breakBlock(b);
        place(-5, 70, -20, p);
        assertNotNull(Bukkit.getEntity(PaperPlankChunkData.getHitboxEntityUuid(plugin, b)));
        assertNotNull(PaperPlankChunkData.getPaintMapIds(plugin, b));
        assertNotNull(Bukkit.getEntity(PaperPlankChunkData.getFrameUuid(plugin, b, 2)));
    }

    @Test
    void mapFilesHoldThePixelsRowByRowAndShortFilesReadBlank() throws Exception {
        Player p = server.join("files");
        Block b = place(40, 64, 8, p);
        p.getInventory().setItemInMainHand(new ItemStack(Material.INK_SAC));
        click(p, b, BlockFace.NORTH);
        int northId = mapId(b, BlockFace.NORTH), eastId = mapId(b, BlockFace.EAST);
        File dir = new File(plugin.getDataFolder(), "paintmaps");
        // A map whose file can't be written does not keep the others from being saved.
        Files.createDirectories(new File(dir, mapId(b, BlockFace.DOWN) + ".bin").toPath());
        world.getChunkAt(2, 0).unload();
        server.restartPlugin(plugin);

        File north = new File(dir, northId + ".bin"), east = new File(dir, eastId + ".bin");
        byte[] saved = Files.readAllBytes(north.toPath());
        // The saved file is exactly 128 * 128 bytes, row by row, so the ink sac's centre pixel
        // sits at 64 * 128 + 64.
        assertEquals(128 * 128, saved.length);
        assertEquals(BLACK, saved[64 * 128 + 64]);
        assertEquals(1, count(saved, BLACK));

        byte[] drawn = new byte[128 * 128];
        drawn[2 * 128 + 5] = RED;
        Files.write(north.toPath(), drawn);
        // The hand-written north file with one red pixel at row 2, column 5 must be shown as
        // written, while the two-byte east file is too short and must read as an all-blank map.
        Files.write(east.toPath(), new byte[] {RED, RED});
        p.received().clear();
        // Loading the chunk again sends its maps, read from these files.
        world.getChunkAt(2, 0);
        assertArrayEquals(drawn, lastMap(p, northId));
        assertEquals(128 * 128, count(lastMap(p, eastId), (byte) 0));
    }

    private Block place(int x, int y, int z, Player p) {
        // Sets the block to oak planks first, then fires the place event with the plank item made
        // for the player, which makes the plugin track and build the plank.
        Block b = world.getBlockAt(x, y, z);
        b.setType(Material.OAK_PLANKS);
        ItemStack item = PaperItemStacks.create(plugin, InternalRegistry.get(PLANK_ID), p);
        server.fire(new BlockPlaceEvent(b, item, p, EquipmentSlot.HAND));
        return b;
    }

    /** Standing south-facing so the eye ray meets the north face of a plank at z = 3, x = 0, y = 64 at this pixel. */
    private Location lookingAtNorthPixel(int x, int y) {
        // Yaw 0 and pitch 0 face south along +z, and 1.62 is taken off y so the eye sits at 65 -
        // (y + 0.5) / 128. Columns grow westward from the face edge at x = 1, so pixel (64, 61)
        // gives x = 1 - 64.5 / 128 = 0.49609375 and eye y = 64.51953125.
        return new Location(world, 1 - (x + 0.5) / 128, 65 - (y + 0.5) / 128 - 1.62, 0.5, 0, 0);
    }

    private PlayerInteractEvent click(Player p, Block b, BlockFace face) {
        // Right click on a face with no hit position, which paints that face's centre pixel (64,
        // 64).
        return server.fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.getInventory().getItemInMainHand(),
                b, face, EquipmentSlot.HAND));
    }

    private Interaction hitbox(Block b) {
        return (Interaction) Bukkit.getEntity(PaperPlankChunkData.getHitboxEntityUuid(plugin, b));
    }

    private int mapId(Block b, BlockFace face) {
        // Looks up the map id by the face's position in FACES, so NORTH reads index 2.
        return PaperPlankChunkData.getPaintMapIds(plugin, b)[FACES.indexOf(face)];
    }

    private void reload(int cx, int cz) {
        // Unloading and loading again runs the chunk-load handling that rebuilds lost entities.
        world.getChunkAt(cx, cz).unload();
        world.getChunkAt(cx, cz);
    }

    private NamespacedKey key(String name) {
        return new NamespacedKey(plugin, name);
    }

    /** Waits for the account service's (unpaid) answer, then makes the player paid with the colour right. */
    private void paid(Player p) throws Exception {
        // Bounded to 400 rounds of a 5 ms sleep plus one server tick, so main-thread work can run;
        // if no answer arrives, it goes on and sets paid anyway.
        for (int i = 0; i < 400 && !PaperAccountVariantService.INSTANCE.hasVariantCache(p.getUniqueId()); i++) {
            Thread.sleep(5);
            server.tick();
        }
        setPaid(p, Map.of(), true);
    }

    /** The pixels of the last time the map was sent to the player. */
    private static byte[] lastMap(Player p, int mapId) {
        // Fails if the map was never sent; otherwise the second argument of the latest matching
        // sendMap call is the pixel array.
        List<Sent> sent = p.received("sendMap").stream().filter(s -> s.arg(0).equals(mapId)).toList();
        assertFalse(sent.isEmpty(), "map " + mapId + " sent");
        return (byte[]) sent.get(sent.size() - 1).arg(1);
    }

    private static int count(byte[] pixels, byte colour) {
        // Counts pixels equal to colour, used for painted colours and for blank (0) pixels alike.
        int n = 0;
        for (byte b : pixels) {
            n += b == colour ? 1 : 0;
        }
        return n;
    }
}
