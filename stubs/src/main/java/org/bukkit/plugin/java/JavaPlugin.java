// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Base class of a plug-in's main class; the host sets it up before onEnable. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader resources;
    private Logger logger;
    private boolean enabled;

    /** Called by the host once, right after the main class is built. */
    public final void init(Server server, String name, File dataFolder, ClassLoader resources) {
        if (this.server != null) throw new IllegalStateException("already initialised");
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.logger = Logger.getLogger(name);
    }

    /** Called by the host around onEnable and onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public final String getName() { return name; }
    @Override public final Server getServer() { return server; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override
    public InputStream getResource(String filename) {
        URL url = resources.getResource(filename);
        if (url == null) return null;
        try {
            var c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
