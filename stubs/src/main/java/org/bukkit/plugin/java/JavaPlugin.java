// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plugin as the server loads it: the host calls init, then setEnabled(true) enables it. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = Logger.getLogger(description.getName());
    }

    @Override
    public File getDataFolder() { return dataFolder; }

    @Override
    public PluginDescriptionFile getDescription() { return description; }

    @Override
    public Server getServer() { return server; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public String getName() { return description.getName(); }

    @Override
    public final boolean isEnabled() { return enabled; }

    protected final ClassLoader getClassLoader() { return classLoader; }

    /** Enabled is set before onEnable runs, and cleared before onDisable, as a server does. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    /** The enabled plug-in whose class loader, or a parent of it, defined the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (!(plugin instanceof JavaPlugin)) continue;
            // Parent loaders count too, so a class from a loader that several plugins share
            // matches the first plugin listed, whereas Bukkit requires the class's own loader to
            // be a plugin class loader.
            for (ClassLoader loader = ((JavaPlugin) plugin).classLoader; loader != null; loader = loader.getParent()) {
                if (loader == clazz.getClassLoader()) return (JavaPlugin) plugin;
            }
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
    }

    @Override
    public InputStream getResource(String filename) {
        return classLoader.getResourceAsStream(filename);
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        final File out = new File(dataFolder, resourcePath);
        // An existing file is kept silently here, where Bukkit logs a warning.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Bukkit logs a failed copy; this stub throws IllegalStateException instead.
            throw new IllegalStateException("Could not save " + out, e);
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
