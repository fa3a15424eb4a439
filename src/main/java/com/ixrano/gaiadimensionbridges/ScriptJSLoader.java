package com.ixrano.gaiadimensionbridges;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;

/**
 * Mod entry point that copies the bundled kubejs folder out of its own jar into the working
 * directory's kubejs folder while the mod is constructed.
 */
@Mod("gaiadimensionbridges")
public class ScriptJSLoader {

    private static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger(ScriptJSLoader.class);
    private static Logger fileLogger = Logger.getLogger("snclog");  // Custom logger for logging to log file

    public ScriptJSLoader() {
        // Register the event listener
        FMLJavaModLoadingContext.get().getModEventBus().register(this);

        // Set up custom logging to snclog.log
        setupFileLogger();
    }

    private void setupFileLogger() {
        try {
            // Create a custom log file named snclog.log
            File logFile = new File("logs/snclog.log");

            // Ensure the directory for the log file exists
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();
            }

            // Appends across runs instead of truncating; the relative "logs" path resolves against
            // the working directory.
            FileHandler fileHandler = new FileHandler(logFile.getAbsolutePath(), true);  // Append mode
            fileHandler.setFormatter(new SimpleFormatter());  // Simple text format
            fileLogger.addHandler(fileHandler);
            // Keeps these messages out of the root handlers so they appear only in the file.
            fileLogger.setUseParentHandlers(false);  // Disable default console logging for this logger

            // Log the initialization
            fileLogger.info("Custom logging to snclog.log initialized.");

            // Extract the bundled KubeJS scripts once logging is ready
            extractKubeJSFolderFromJar();
        } catch (IOException e) {
            // Extraction is called inside this try, so a failure while setting up the file log
            // also skips extraction.
            LOGGER.error("Error setting up custom logging: ", e);
        }
    }

    @SubscribeEvent
    public void onCommonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("Pre-initialization: Log setup complete.");
        fileLogger.info("Pre-initialization: Log setup complete.");
    }

    // Extracts all files from the "kubejs" folder from the dynamically named JAR
    private void extractKubeJSFolderFromJar() {
        // Dynamically find the mod JAR file (assuming naming format)
        Path modsDir = Paths.get("mods");
        Path jarPath = null;

        try {
            // Attempt to locate the mod's JAR file dynamically
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(modsDir, "gaiadimensionbridges*.jar")) {
                // Only the first match is used; directory stream order is unspecified, so with
                // several matching jars which one wins is not fixed.
                for (Path path : directoryStream) {
                    jarPath = path;
                    break;
                }
            }

            if (jarPath == null || !Files.exists(jarPath)) {
                String errorMsg = "Mod JAR not found.";
                LOGGER.error(errorMsg);
                fileLogger.severe(errorMsg);
                return;  // Exit if the JAR isn't found
            }

            Path targetDir = Paths.get("kubejs");

            try (JarFile jarFile = new JarFile(jarPath.toFile())) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();

                    // This is a plain string prefix test on the entry name; directory entries are
                    // skipped because createDirectories below builds parent folders.
                    if (entry.getName().startsWith("kubejs") && !entry.isDirectory()) {
                        // Extract the file from the JAR and strip the top-level folder
                        Path entryPath = Paths.get(entry.getName());
                        // Drops the first name so the jar's top folder maps onto targetDir, e.g.
                        // entry "kubejs/server_scripts/a.js" (3 names) becomes
                        // "server_scripts/a.js" under targetDir.
                        Path outputFile = targetDir.resolve(entryPath.subpath(1, entryPath.getNameCount()));

                        // Ensure the directories exist before copying the file
                        Files.createDirectories(outputFile.getParent());

                        try (InputStream inputStream = jarFile.getInputStream(entry)) {
                            // Overwrites on every launch, so local edits to extracted files are
                            // replaced.
                            Files.copy(inputStream, outputFile, StandardCopyOption.REPLACE_EXISTING);
                            LOGGER.info("Extracted file: " + outputFile);
                            fileLogger.info("Extracted file: " + outputFile);
                        } catch (IOException copyEx) {
                            String errorMsg = "Error copying file: " + entry.getName();
                            LOGGER.error(errorMsg, copyEx);
                            fileLogger.severe(errorMsg + " - " + copyEx.getMessage());
                        }
                    }
                }
                LOGGER.info("KubeJS folder extraction complete.");
                fileLogger.info("KubeJS folder extraction complete.");
            } catch (IOException jarEx) {
                String errorMsg = "Failed to read or extract from the JAR.";
                LOGGER.error(errorMsg, jarEx);
                fileLogger.severe(errorMsg + " - " + jarEx.getMessage());
            }
        } catch (IOException e) {
            String errorMsg = "General failure during KubeJS folder extraction.";
            LOGGER.error(errorMsg, e);
            fileLogger.severe(errorMsg + " - " + e.getMessage());
        }
    }
}
