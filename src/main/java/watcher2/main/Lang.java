/*
 * Loads one key=value language file from the lang directory, layering its entries over a built-in
 * English table so each built-in key has a value. The constructor creates the directory if needed
 * and parses the file; if the file is missing it writes the English table to it and keeps using
 * that table. readLangs builds one Lang per .ini file in the directory and adds en.ini when none
 * of them names itself English.
 */
package watcher2.main;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Represents a language file object
 * 
 */
public class Lang {
    //language directory (read and write)
    private static String langDirectoryName = "lang";
    /**
     * Path of this language's file, relative to the working directory.
     */
    private File file;
    
    /**
     * Built-in English texts, keyed by the same strings the UI passes to lang; each key maps to
     * itself except Language Name.
     */
    private static final Map<String, String> DEFAULT_INI = new HashMap<>();
    
    static {
        DEFAULT_INI.put("Language Name","English");
        DEFAULT_INI.put("Language", "Language");
        DEFAULT_INI.put("Allies:", "Allies:");
        DEFAULT_INI.put("Axis:", "Axis:");
        DEFAULT_INI.put("Map Information", "Map Information");
        DEFAULT_INI.put("Scan", "Scan");
        DEFAULT_INI.put("File '%s' doesn't exist", "File '%s' doesn't exist");
        DEFAULT_INI.put("Log file '%s' extension must be .log", "Log file '%s' extension must be .log");
        DEFAULT_INI.put("Scanning...", "Scanning...");
        DEFAULT_INI.put("Settings", "Settings");
        DEFAULT_INI.put("Exit", "Exit");
        DEFAULT_INI.put("Game mode:", "Game mode:");
        DEFAULT_INI.put("Map name:", "Map name:");
        DEFAULT_INI.put("Name", "Name");
        DEFAULT_INI.put("Rank", "Rank");
        DEFAULT_INI.put("Team Average Rank", "Team Average Rank");
        DEFAULT_INI.put("Unranked", "Unranked");
        DEFAULT_INI.put("OK", "OK");
        DEFAULT_INI.put("Cancel", "Cancel");
        DEFAULT_INI.put("Select log file", "Select log file");
        DEFAULT_INI.put("Log file (.log)", "Log file (.log)");
        DEFAULT_INI.put("Browse file", "Browse file");
        DEFAULT_INI.put("Log file location:", "Log file location:");
        DEFAULT_INI.put("Steam ID Url", "Steam ID Url");
        DEFAULT_INI.put("Check for Updates", "Check for Updates");
        DEFAULT_INI.put("Donate", "Donate");
    }
    
    /**
     * Language settings from file (or default if not read properly)
     */
    private Map<String, String> ini = DEFAULT_INI;
    
    /**
     * Read a language file; writes the defaults to it if it doesn't exist
     * @param langFile Language file name in the language directory
     */
    public Lang(String langFile) {
        file = new File(langDirectoryName);
        if (!file.exists()) file.mkdir();
        file = new File(langDirectoryName + File.separator + langFile);
        try {
            // A missing file makes readAllLines throw NoSuchFileException and is created from the
            // defaults; any other read error, or a failure to write the defaults, ends the program
            // with status -1.
            ini = parse(file, DEFAULT_INI);
        } catch (NoSuchFileException e1) {
            System.out.println("No lang found");
            try {
                // ini still refers to the shared default table here, so that table is what gets
                // written and used.
                save(ini, file);
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(-1);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            System.exit(-1);
        }
    }
    
    /**
     * Starts from a copy of the defaults, so keys absent from the file keep their English value.
     * Lines without '=' are skipped; others split at the first '=' and both sides are trimmed,
     * e.g. " Scan = Start = now " gives key Scan and value "Start = now". A later line with the
     * same key replaces an earlier one.
     */
    private Map<String, String> parse(File file, Map<String, String> defaultIni) throws IOException {
        Map<String, String> ini = new HashMap<>(defaultIni);
        String[] fields;
        List<String> lines = Files.readAllLines(file.toPath());
        for (String line : lines) {
            if (!line.matches(".*=.*")) continue;
            fields = line.split("=", 2);
            ini.put(fields[0].trim(), fields[1].trim());
        }
        return ini;
    }

    /**
     * Writes one key=value per line in the map's iteration order, which for a HashMap is
     * unspecified.
     */
    private void save(Map<String, String> ini, File file) throws IOException {
        StringJoiner joiner = new StringJoiner("\n");
        for (Map.Entry<String, String> entry : ini.entrySet()) {
            joiner.add(entry.getKey() + "=" + entry.getValue());
        }
        OutputStream out = Files.newOutputStream(file.toPath());
        out.write(joiner.toString().getBytes());
        out.close();
    }
    
    /**
     * Returns null for a key found in neither the file nor the defaults.
     */
    public String get(String key) {
        return ini.get(key);
    }

    /**
     * Read all files from language directory
     * @return List of languages
     */
    public static List<Lang> readLangs() {
        List<Lang> langs = new ArrayList<>();
        //language directory
        File langDir = new File(langDirectoryName);
        if (!langDir.exists()) langDir.mkdir();
        
        //read and add language file objects to list 
        for (File f : langDir.listFiles()) {
            if (f.isFile() && f.getName().endsWith(".ini")) {
                langs.add(new Lang(f.getName()));
            }
        }
        //make sure at least english is loaded
        if (!langs.stream().filter(lang -> lang.get("Language Name").equals("English")).findFirst().isPresent()) {
            langs.add(new Lang("en.ini"));
        }
        return langs;
    }
}
