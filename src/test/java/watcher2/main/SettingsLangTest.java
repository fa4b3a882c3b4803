/*
 * Tests reading and writing of the ini settings file and the loading of language files. Settings
 * is checked both for a file that does not yet exist, which gets the default keys written out, and
 * for an existing file, which keeps only its own keys. The language test builds a lang folder in
 * the working directory and checks that English is always offered and fills gaps in other
 * languages.
 */
package watcher2.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import watcher2.Fx;

class SettingsLangTest {
    /**
     * JUnit gives each test a new empty folder, so the ini files never meet.
     */
    @TempDir
    File dir;

    @Test
    void missingIniIsWrittenWithDefaults() throws Exception {
        File ini = new File(dir, "CoH2Watcher.ini");
        // The ini does not exist yet, and constructing Settings creates it with the defaults.
        new Settings(ini, false);
        List<String> lines = Files.readAllLines(ini.toPath());
        assertTrue(lines.containsAll(List.of("LANGUAGE=English", "WINDOW_WIDTH=97.5", "LOG_CHARSET=UTF-8")), lines.toString());
    }

    @Test
    void iniWithoutDefaultsHoldsOnlyItsKeysAndSplitsAtFirstEquals() throws Exception {
        File ini = new File(dir, "new.ini");
        // "key = a=b" gives key "key" and value "a=b": the line is split at its first '=' and the
        // spaces around it are trimmed. The line without '=' is dropped, so only one entry is
        // left.
        Files.writeString(ini.toPath(), "key = a=b\nno equals sign");
        Settings settings = new Settings(ini, false);
        assertEquals("a=b", settings.get("key"));
        assertEquals(1, settings.ini().size());
        // An existing ini gets no defaults, so keys it lacks read as null.
        assertNull(settings.get("LANGUAGE"));

        // Saved as UTF-8, the charset it is read back in, whatever the platform's charset
        settings.set("LOG_PATH", "C:\\Users\\J\u00f5gi\\warnings.log");
        settings.save();
        assertTrue(Files.readAllLines(ini.toPath()).contains("LOG_PATH=C:\\Users\\J\u00f5gi\\warnings.log"));
    }

    @Test
    void langsHoldEnglishAndFallBackToEnglishTexts() throws Exception {
        // readLangs reads the lang folder in the working directory, so output from other tests is
        // removed first.
        Fx.clearWorkDir();
        new File("lang").mkdir();
        Files.writeString(new File("lang/et.ini").toPath(), "Language Name=Eesti\nScan=Skanni");
        List<Lang> langs = Lang.readLangs();
        // Only et.ini is on disk, yet English is in the list.
        assertTrue(langs.stream().anyMatch(l -> l.get("Language Name").equals("English")));
        Lang et = langs.stream().filter(l -> l.get("Language Name").equals("Eesti")).findFirst().get();
        assertEquals("Skanni", et.get("Scan"));
        // Map Information is missing from et.ini and comes back as the English text.
        assertEquals("Map Information", et.get("Map Information"));
    }
}
