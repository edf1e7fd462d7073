// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();

    File getDataFolder();

    /** A resource from the plug-in's own jar, or null. */
    InputStream getResource(String filename);

    Logger getLogger();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
