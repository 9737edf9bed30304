package com.obrarix.ctk;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import lombok.SneakyThrows;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fetches jars from a Maven repository into the plugin's libs folder. The repository is the system
 * property "ctk.repository", else the local Maven repository (file: + user.home + /.m2/repository/);
 * a server without a local repository sets -Dctk.repository to the repository it uses. A jar already
 * in the folder is not fetched again.
 */
public final class DependencyLoader {

    /**
     * Adds the jars to the class loader of the plugin that ships this class.
     */
    public static final DependencyLoader BUKKIT_LOADER = new DependencyLoader();

    private static final String REPOSITORY = System.getProperty("ctk.repository",
            "file:" + System.getProperty("user.home") + "/.m2/repository/");

    private DependencyLoader() {
    }

    /**
     * With inject false the jar is only fetched. Adding to the class loader reflects on
     * URLClassLoader.addURL, which Java 16 and later allow only with
     * --add-opens java.base/java.net=ALL-UNNAMED.
     */
    @SneakyThrows
    public void load(String group, String artifact, String version, boolean inject) {
        final File file = new File(JavaPlugin.getProvidingPlugin(DependencyLoader.class).getDataFolder(),
                "libs/" + artifact + "-" + version + ".jar");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(REPOSITORY + group.replace('.', '/') + "/" + artifact + "/" + version + "/" + file.getName()).openStream()) {
                Files.copy(in, file.toPath());
            }
        }
        if (inject) {
            final Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            addURL.setAccessible(true);
            addURL.invoke(DependencyLoader.class.getClassLoader(), file.toURI().toURL());
        }
    }
}
