// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** A recipe registered with the server under its key. */
public interface Recipe {
    ItemStack getResult();

    NamespacedKey getKey();
}
