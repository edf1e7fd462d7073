// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

/** A frame hung on a block face, holding one item. */
public class ItemFrame extends Entity {
    private ItemStack item;
    private BlockFace facing = BlockFace.SOUTH;
    private boolean fixed, visible = true;

    protected ItemFrame(Location at) {
        super(at);
    }

    public ItemStack getItem() { return item == null ? new ItemStack(org.bukkit.Material.AIR) : item.clone(); }
    public void setItem(ItemStack item) { setItem(item, true); }

    /** playSound only matters to clients. */
    public void setItem(ItemStack item, boolean playSound) { this.item = item == null || item.getType().isAir() ? null : item.clone(); }
    @Override public BlockFace getFacing() { return facing; }

    public boolean setFacingDirection(BlockFace face, boolean force) {
        facing = face;
        return true;
    }

    public boolean isFixed() { return fixed; }
    public void setFixed(boolean fixed) { this.fixed = fixed; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
