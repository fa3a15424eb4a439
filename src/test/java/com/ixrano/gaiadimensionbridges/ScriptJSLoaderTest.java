/*
 * Packs the compiled mod into a jar under mods/, then runs either the stub start
 * (ModLauncher.main) or a bare ScriptJSLoader construction, and checks the files written under
 * kubejs/ and the lines logged. The cases share the working directory, mods/, kubejs/ and
 * logs/snclog.log. Since the log only grows, each check reads just the text past the length
 * recorded before the call.
 */
package com.ixrano.gaiadimensionbridges;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.javafmlmod.ModLauncher;

import org.junit.Test;

/** Runs in target/game. The static snclog logger keeps its handlers, so logs/ stays and each case reads what it added. */
public class ScriptJSLoaderTest {

    @Test
    public void constructionCopiesTheJarsKubejsFolderOverStaleFiles() throws Exception {
        // Besides rebuilding mods/, this returns every kubejs file the jar holds, including
        // extra.js, which target/classes does not have.
        Map<String, byte[]> kubejs = packModJar();
        // Seeding the target with "stale" shows that extraction overwrites an existing file.
        Files.write(Paths.get("kubejs/server_scripts/gaiadimensionbridges.js"), "stale".getBytes(UTF_8));
        String before = snclog();
        ModLauncher.main(new String[0]);
        String logged = snclog().substring(before.length());
        // Without this check, a jar lacking the script would still pass the loop by checking
        // extra.js alone.
        assertTrue(kubejs.containsKey("kubejs/server_scripts/gaiadimensionbridges.js"));
        for (Map.Entry<String, byte[]> file : kubejs.entrySet()) {
            assertArrayEquals(file.getValue(), Files.readAllBytes(Paths.get(file.getKey())));
            assertTrue(logged.contains("Extracted file: " + file.getKey()));
        }
    }

    @Test
    public void commonSetupOnTheModBusLogsSetupComplete() throws Exception {
        packModJar();
        String before = snclog();
        ModLauncher.main(new String[0]);
        assertTrue(snclog().substring(before.length()).contains("Pre-initialization: Log setup complete."));
    }

    @Test
    public void eachErrorPathIsLogged() throws Exception {
        // Outside the start, give the mod a loading context as the start does.
        Field current = FMLJavaModLoadingContext.class.getDeclaredField("current");
        current.setAccessible(true);
        // The start stores a new context in current before each construction. Setting one here
        // keeps these direct constructions from depending on whether another case ran the start
        // first.
        current.set(null, new FMLJavaModLoadingContext());

        // With no mods folder at all, the general failure is expected.
        deleteMods();
        assertConstructionLogs("General failure during KubeJS folder extraction.");
        new File("mods").mkdir();
        // An empty jar under another name leaves the mod's own jar absent.
        Files.write(Paths.get("mods/bridges.jar"), new byte[0]);
        assertConstructionLogs("Mod JAR not found.");
        // The name now matches the mod jar, but the bytes are not a zip, so reading it fails.
        Files.write(Paths.get("mods/gaiadimensionbridges-1.0.jar"), "no zip".getBytes(UTF_8));
        assertConstructionLogs("Failed to read or extract from the JAR.");
    }

    private static void assertConstructionLogs(String line) throws IOException {
        String before = snclog();
        new ScriptJSLoader();
        assertTrue(snclog().substring(before.length()).contains(line));
    }

    /** Packs the mod jar from target/classes and one more kubejs file; returns its kubejs files. */
    private static Map<String, byte[]> packModJar() throws IOException {
        deleteMods();
        new File("mods").mkdirs();
        new File("kubejs/server_scripts").mkdirs();
        // The start only constructs from jars that hold META-INF/mods.toml, so that resource has
        // to come from the compiled output here.
        Path classes = Paths.get("../classes");
        Map<String, byte[]> files = new HashMap<>();
        files.put("kubejs/client_scripts/extra.js", "console.info('extra')".getBytes(UTF_8));
        try (Stream<Path> walk = Files.walk(classes);
                JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Paths.get("mods/gaiadimensionbridges-1.0.jar")))) {
            for (Path path : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                files.put(classes.relativize(path).toString(), Files.readAllBytes(path));
            }
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                jar.putNextEntry(new ZipEntry(file.getKey()));
                jar.write(file.getValue());
            }
        }
        // The class files were needed only inside the jar. What remains is what extraction should
        // write.
        files.keySet().removeIf(name -> !name.startsWith("kubejs/"));
        return files;
    }

    private static String snclog() throws IOException {
        Path snclog = Paths.get("logs/snclog.log");
        // A missing log reads as empty, so a case that runs before anything is logged records 0 as
        // its start.
        return Files.exists(snclog) ? new String(Files.readAllBytes(snclog), UTF_8) : "";
    }

    private static void deleteMods() {
        File[] files = new File("mods").listFiles();
        // listFiles gives null when mods/ does not exist.
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        // File.delete does not recurse, so the folder stays if anything in it could not be
        // deleted.
        new File("mods").delete();
    }
}
