/*
 * Checks that the plug-in, started from its jar by the base class, is enabled with config.yml,
 * lang/en.yml and relishdeath.db in its data folder, and that rd help run as Steve shows the
 * commands heading and a /rd reload line but no line starting with help.
 */
package relish.relishDeath;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginStartTest extends ServerTestBase {

    @Test
    void enablesFromItsJarAndAnswersHelpFromTheLanguageFile() {
        Path data = root.resolve("plugins/RelishDeath");
        assertTrue(plugin().isEnabled());
        assertTrue(Files.isRegularFile(data.resolve("config.yml")));
        assertTrue(Files.isRegularFile(data.resolve("lang/en.yml")));
        assertTrue(Files.isRegularFile(data.resolve("relishdeath.db")));

        run("join Steve op");
        run("as Steve rd help");
        // The message argument prints every line Steve was shown, so a failing run shows what
        // actually appeared.
        assertTrue(shown("Steve").contains("RelishDeath Commands"), shown("Steve").toString());
        assertTrue(shown("Steve").stream().anyMatch(line -> line.startsWith("/rd reload")));
        assertFalse(shown("Steve").stream().anyMatch(line -> line.startsWith("help.")));
    }
}
