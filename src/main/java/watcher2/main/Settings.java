/*
 * Loads key=value settings from an ini-style file into a string map, starting from built-in
 * defaults, and writes the map back as key=value lines. Construction reads the file through init
 * and then saves at once, so a missing file is created holding the defaults. The map returned by
 * ini() and changed by set() is the live map that save() writes; get returns null for any key
 * absent from it.
 */
package watcher2.main;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class Settings {
    private File file = new File("CoH2Watcher.ini");
    /**
     * Built once in the static block and held by every instance; parse and set write into this
     * same map whenever it is the live one.
     */
    private final static Map<String, String> DEFAULT_INI = new HashMap<String, String>();

    static {
        // Values are plain strings; the log path joins the user's home directory with backslash
        // separators.
        DEFAULT_INI.put("LOG_PATH", System.getProperty("user.home") + "\\Documents\\My Games\\Company of Heroes 2\\warnings.log");
        DEFAULT_INI.put("LOG_CHARSET", "UTF-8");
        DEFAULT_INI.put("WINDOW_X", "-1");
        DEFAULT_INI.put("WINDOW_Y", "-1");
        DEFAULT_INI.put("WINDOW_WIDTH", "97.5");
        DEFAULT_INI.put("WINDOW_HEIGHT", "45.3");
        DEFAULT_INI.put("LANGUAGE", "English");
        DEFAULT_INI.put("STEAM_ID_URL", "http://www.coh2.org/ladders/playercard/steamid/%s");
        DEFAULT_INI.put("UPDATE_URL", "http://updates.example/Watcher/");
    }

    /**
     * Starts as the defaults, so if the file is missing this map stays in use even when
     * loadDefault is false.
     */
    private Map<String, String> ini = DEFAULT_INI;

    public Settings() {
        init(file, true);
    }

    public Settings(File settingsFile, boolean loadDefault) {
        init(settingsFile, loadDefault);
    }

    /**
     * A missing file prints a message and keeps the current map; any other read failure, including
     * bytes that are not valid UTF-8, ends the process with status -1.
     */
    private void init(File settingsFile, boolean loadDefault) {
        file = settingsFile;
        try {
            ini = parse(file, loadDefault);
        } catch (NoSuchFileException e) {
            System.out.println("No settings found");
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }

        // Runs after every load, missing file included, so the file is created or rewritten from
        // the current map; a write failure ends the process.
        try {
            save(ini, file);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Unlike the save in init, a failure here is only printed and the program keeps running.
     */
    public void save() {
        try {
            save(ini, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file as UTF-8, the Files.readAllLines default. With loadDefault true, file
     * entries go into the default map and override defaults with the same key; otherwise only keys
     * from the file are kept.
     */
    private Map<String, String> parse(File file, boolean loadDefault) throws IOException {
        Map<String, String> ini = loadDefault ? DEFAULT_INI : new HashMap<String, String>();
        List<String> lines = Files.readAllLines(file.toPath());
        for (String line : lines) {
            // Blank lines and any other line without '=' are skipped.
            if (!line.matches(".*=.*")) {
                continue;
            }

            // Limit 2 splits at the first '=' only: 'A = x=y' gives key 'A' and value 'x=y'. A
            // later duplicate key replaces an earlier one.
            String[] fields = line.split("=", 2);
            ini.put(fields[0].trim(), fields[1].trim());
        }
        return ini;
    }

    /**
     * Rewrites the whole file as UTF-8 key=value lines joined by '\n', with no trailing newline,
     * in HashMap iteration order, which is unspecified.
     */
    private void save(Map<String, String> ini, File file) throws IOException {
        StringJoiner joiner = new StringJoiner("\n");
        for (Map.Entry<String, String> entry : ini.entrySet()) {
            joiner.add(entry.getKey() + "=" + entry.getValue());
        }

        OutputStream out = Files.newOutputStream(file.toPath());
        out.write(joiner.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    public String get(String key) {
        return ini.get(key);
    }

    public void set(String key, String value) {
        ini.put(key, value);
    }

    public Map<String, String> ini() {
        return ini;
    }
}
