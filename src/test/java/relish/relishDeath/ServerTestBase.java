package relish.relishDeath;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the stand-in server with the plug-in packed as a jar in plugins/, the way a server loads it.
 */
public abstract class ServerTestBase {

    protected static Path root;
    protected static StandInServer server;

    @BeforeAll
    static void startServer() throws IOException {
        // A new empty root for each test class, so files left by an earlier run never reach this
        // server.
        root = Files.createTempDirectory("relishdeath-test");
        Path plugins = Files.createDirectories(root.resolve("plugins"));
        // The jar holds everything under target/classes, resources included, so the main build
        // must run first, with the project folder as working directory.
        packPlugin(plugins.resolve("RelishDeath.jar"));
        boot();
    }

    /** Starts the server and lets the plug-in's start-up loading of graves (async) finish. */
    protected static void boot() {
        server = StandInServer.start(root.toFile());
        server.ticks(10);
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
            // Cleared so that a later stop is skipped.
            server = null;
        }
    }

    protected static void restartServer() {
        // Stopping first is needed, since Bukkit.setServer refuses a second server until the old
        // one has been cleared.
        server.stop();
        boot();
    }

    private static void packPlugin(Path jar) throws IOException {
        Path classes = Path.of("target", "classes");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            // Iterating the stream rather than calling forEach lets the IOException from
            // Files.copy leave the method.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names need '/' whatever the platform separator, or the classes would not
                // be found in the jar.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, (OutputStream) out);
                out.closeEntry();
            }
        }
    }

    protected static RelishDeath plugin() {
        return (RelishDeath) Bukkit.getPluginManager().getPlugin("RelishDeath");
    }

    protected static void run(String line) {
        server.run(line);
    }

    protected static List<String> shown(String player) {
        return server.shown(player);
    }

    /** Waits, tick by tick, until the condition holds (async database work settles this way). */
    protected static void await(String what, BooleanSupplier condition) {
        // At most 200 ticks; the condition is checked before each tick, so one that already holds
        // costs none.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            server.ticks(1);
        }
        fail("timed out waiting for " + what);
    }

    /** A file's text, or "" where it cannot be read (for searches over a folder). */
    protected static String readQuietly(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            // An unreadable file counts as containing nothing.
            return "";
        }
    }

    protected static void awaitShown(String player, String text) {
        await(player + " to be shown \"" + text + "\"",
                () -> shown(player).stream().anyMatch(line -> line.contains(text)));
    }
}
