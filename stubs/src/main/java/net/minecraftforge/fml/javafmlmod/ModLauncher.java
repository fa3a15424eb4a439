// Stand-in for Forge's mod loading, the start: constructs the @Mod class of each mods/*.jar holding
// META-INF/mods.toml, then posts common setup on each mod's event bus.
package net.minecraftforge.fml.javafmlmod;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

public class ModLauncher {

    public static void main(String[] args) throws Exception {
        List<EventBus> modEventBuses = new ArrayList<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Paths.get("mods"), "*.jar")) {
            for (Path jar : jars) {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ModLauncher.class.getClassLoader());
                if (loader.findResource("META-INF/mods.toml") == null) {
                    continue;
                }
                try (JarFile jarFile = new JarFile(jar.toFile())) {
                    for (JarEntry entry : Collections.list(jarFile.entries())) {
                        String name = entry.getName();
                        if (!name.endsWith(".class")) {
                            continue;
                        }
                        Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                        if (type.isAnnotationPresent(Mod.class)) {
                            FMLJavaModLoadingContext.current = new FMLJavaModLoadingContext();
                            type.getConstructor().newInstance();
                            modEventBuses.add(FMLJavaModLoadingContext.current.getModEventBus());
                        }
                    }
                }
            }
        }
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        for (EventBus modEventBus : modEventBuses) {
            // Common setup is posted to one mod after another on this thread. Forge instead
            // dispatches FMLCommonSetupEvent to mods in parallel on worker threads.
            modEventBus.post(setup);
        }
    }
}
