/*
 * Starts the JavaFX window that shows allied and axis teams and map details parsed from a game
 * log, and runs a self-update that relaunches the jar in stages. start picks a mode from a single
 * command-line argument: none, several or an unknown one gives the full window, "downloaded" gives
 * a bare window that installs files from the downloaded directory, and "clear_downloaded" gives
 * the full window and then removes that directory. In the full window a Parser thread reports each
 * match through a callback that hops onto the FX thread to fill the team and map panes, while the
 * Scan toggle pauses and resumes it. Window geometry is read from settings at start and written
 * back by close, and all visible text goes through lang, so changeLanguage can only run after
 * every labelled control exists.
 */
package watcher2.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;

import watcher2.parse.Parser;
import watcher2.ui.MapPane;
import watcher2.ui.SettingsStage;
import watcher2.ui.TeamPane;
import watcher2.ui.utils.Alerts;
import watcher2.updater.Downloader;
import watcher2.updater.MessageStage;

/**
 * This is application start point where do all init and make listeners, binds, etc.
 *
 */
public class ApplicationMain extends Application {
    //Application metadata
    private final String VERSION = "1.201";
    private final String WINDOW_TITLE = "CoH2Watcher";
    private final String AUTHOR = "";
    private final String TITLE_FORMAT = "%1$s (v%2$s)";
    /**
     * Relative paths that saveList writes to list.txt; during an update checkForUpdatesDownloaded
     * deletes exactly these paths before copying the new version in, so a file shipped with the
     * application but not named here survives the update.
     */
    private final String LIST_FILES = String.join("\n", "CoH2Watcher.jar", "CoH2Watcher.ini", "lang/en.ini", "version.txt", "list.txt");

    private Stage primaryStage;
    private Settings settings;

    /**
     * Base unit for all sizes: the platform default font size in pixels. Stored window sizes are
     * in these units, so with a default size of 12 a saved WINDOW_WIDTH of 50 opens a 600 pixel
     * wide window.
     */
    public double REM = Font.getDefault().getSize();
    private Lang language;
    private List<Lang> languages;
    private TeamPane alliesPane;
    private TeamPane axisPane;
    private ToggleButton scanBtn;
    private MapPane mapPane;
    private Label settingsLabel;
    private Label exitLabel;
    private Parser parser;
    private Label checkForUpdatesLabel;
    private Label donateLabel;

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Only an argument list of exactly one item selects a special mode. The update tasks are
        // queued with runLater so they run after start returns and the stage is already showing.
        List<String> raw = getParameters().getRaw();
        if (raw.size() == 1) {
            if (raw.get(0).equals("downloaded")) {
                startSilent(primaryStage);
                Platform.runLater(() -> checkForUpdatesDownloaded());
            }
            else if (raw.get(0).equals("clear_downloaded")) {
                startNormal(primaryStage);
                Platform.runLater(() -> checkForUpdatesClearDownloaded());
            }
            else {
                startNormal(primaryStage);
            }
        }
        else {            
            startNormal(primaryStage);
        }
    }
    
    /**
     * Builds the full window. Settings and languages load first because window geometry, the log
     * path and the initial language all come from them; version.txt and list.txt are written here
     * only if they are absent.
     */
    private void startNormal(Stage primaryStage) throws Exception {
        //load settings
        settings = new Settings();
        languages = Lang.readLangs();
        saveVersion();
        saveList();
        this.primaryStage = primaryStage;
        double wx = Double.parseDouble(settings.get("WINDOW_X"));
        // A stored X or Y of -1 leaves placement to the platform; width and height are always
        // applied after scaling by REM.
        if (wx != -1) primaryStage.setX(wx);
        double wy = Double.parseDouble(settings.get("WINDOW_Y"));
        if (wy != -1) primaryStage.setY(wy);
        double ww = Double.parseDouble(settings.get("WINDOW_WIDTH"));
        primaryStage.setWidth(ww * REM);
        double wh = Double.parseDouble(settings.get("WINDOW_HEIGHT"));
        primaryStage.setHeight(wh * REM);
        primaryStage.setTitle(String.format(TITLE_FORMAT, WINDOW_TITLE, VERSION, AUTHOR));
        primaryStage.setOnCloseRequest(we -> close());
        primaryStage.getIcons().add(new Image(getClass().getResource("/img/CoH2.png").toExternalForm()));
        
        
        //create panes with elements
        alliesPane = new TeamPane(this);
        axisPane = new TeamPane(this);
        
        BorderPane rootPane = new BorderPane();
        //make background
        try (InputStream imageStream = getClass().getResource("/img/tagataust.jpg").openStream()) {
            Image image = new Image(imageStream);
            BackgroundSize backgroundSize = new BackgroundSize(100, 100, true, true, true, true);
            BackgroundImage backgroundImage = new BackgroundImage(image, BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT, backgroundSize);
            Background background = new Background(backgroundImage);
            rootPane.setBackground(background);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        //add nodes to VBox
        VBox.setVgrow(alliesPane, Priority.ALWAYS);
        VBox.setVgrow(axisPane, Priority.ALWAYS);
        VBox teamPanes = new VBox(alliesPane, axisPane);
        teamPanes.setSpacing(REM * 0.2);
        teamPanes.setPadding(new Insets(REM * 0.4));
        
        //add elements to window
        rootPane.setCenter(teamPanes);
        
            //scan button
            scanBtn = new ToggleButton();
            // The radar animation is created once and set as the toggle's graphic only while
            // scanning.
            ImageView scanGif = new ImageView(new Image(getClass().getResource("/img/radar.gif").toExternalForm(), REM * 1.7, REM * 1.7, true, true));
            scanBtn.setFont(font(FontWeight.BLACK, 1.7));
            scanBtn.setPrefWidth(REM * 17.05);
        rootPane.setLeft(scanBtn);
        
            mapPane = new MapPane(this);
        rootPane.setRight(mapPane);

        //parsing events
        parser = new Parser(new File(settings.get("LOG_PATH")), Charset.forName(settings.get("LOG_CHARSET")), m -> {
            Platform.runLater(() -> {
                alliesPane.setTeam(m.getAllies());
                axisPane.setTeam(m.getAxis());
                mapPane.setMatch(m);
                scanBtn.setText(lang("Scan"));
                scanBtn.setGraphic(null);
                scanBtn.setSelected(false);
            });
        });
        // Paused before the thread starts so nothing is read until the user selects Scan.
        parser.pauseParsing();
        parser.start();
        //scan button event listener
        scanBtn.setOnAction(e -> {
            // Before resuming, the log path is checked: it must exist and its whole name must end
            // in .log, e.g. warnings.log passes but warnings.txt or warnings.log.bak does not. On
            // failure the toggle is unselected again so its state matches the still paused parser.
            if (scanBtn.isSelected()) {
                File f = new File(settings.get("LOG_PATH"));
                if (!f.exists()) {
                    scanBtn.setSelected(false);
                    Alerts.error(primaryStage, lang("File '%s' doesn't exist", f.getAbsolutePath()));
                    return;
                }
                if (!f.getName().matches(".*\\.log")) {
                    scanBtn.setSelected(false);
                    Alerts.error(primaryStage, lang("Log file '%s' extension must be .log", f.getName()));
                    return;
                }
                scanBtn.setText(lang("Scanning..."));
                scanBtn.setGraphic(scanGif);
                parser.resumeParsing();
            } else {
                scanBtn.setText(lang("Scan"));
                scanBtn.setGraphic(null);
                parser.pauseParsing();
            }
        });
        
        //menu
        MenuBar leftBar = new MenuBar();
        MenuBar rightBar = new MenuBar();
        
        // The spacer carries the menu-bar style class so the gap between the two bars is styled
        // like them, and its grow priority pushes the Donate bar to the right edge.
        Region spacer = new Region();
        spacer.getStyleClass().add("menu-bar");
        HBox.setHgrow(spacer, Priority.SOMETIMES);
        HBox menubars = new HBox(leftBar, spacer, rightBar);
        rootPane.setTop(menubars);
        
            Menu openSettingsMenu = new Menu();
                settingsLabel = new Label();
                settingsLabel.setFont(font());
                // The settings dialog blocks in showAndWait; afterwards the parser is pointed at
                // whatever LOG_PATH now holds, even if it did not change.
                settingsLabel.setOnMouseClicked(e -> {
                    SettingsStage settingsStage = new SettingsStage(primaryStage, settings, this);
                    settingsStage.showAndWait();
                    parser.setFile(new File(settings.get("LOG_PATH")));
                });
            openSettingsMenu.setGraphic(settingsLabel);
            
            Menu exitMenu = new Menu();
                exitLabel = new Label();
                exitLabel.setFont(font());
                exitLabel.setOnMouseClicked(e -> close());
            exitMenu.setGraphic(exitLabel);
            
            Menu checkForUpdatesMenu = new Menu();
                checkForUpdatesLabel = new Label();
                checkForUpdatesLabel.setFont(font());
                checkForUpdatesLabel.setOnMouseClicked(e -> checkForUpdates());
            checkForUpdatesMenu.setGraphic(checkForUpdatesLabel);
            
            Menu donateMenu = new Menu();
                donateLabel = new Label();
                donateLabel.setFont(font());
                donateLabel.setOnMouseClicked(e -> Alerts.warning(primaryStage, "Not implemented"));
            HBox hb = new HBox(donateLabel);
            donateMenu.setGraphic(hb);
            
            leftBar.getMenus().addAll(openSettingsMenu, checkForUpdatesMenu, exitMenu);
            rightBar.getMenus().addAll(donateMenu);

        Scene scene = new Scene(rootPane);
        primaryStage.setScene(scene);
        
        // Must come after every label, pane and the parser exist, since changeLanguage sets their
        // texts and reads the parser's last match; until it runs, lang returns empty strings and
        // the controls are blank.
        changeLanguage(settings.get("LANGUAGE"));
        primaryStage.show();
    }

    /**
     * Bare window used by the downloaded copy while it installs itself; settings stay null here,
     * so close saves no window geometry in this mode.
     */
    private void startSilent(Stage primaryStage) throws Exception {

        
        primaryStage.setTitle(String.format(TITLE_FORMAT, WINDOW_TITLE, VERSION, AUTHOR));
        primaryStage.setOnCloseRequest(we -> close());
        primaryStage.getIcons().add(new Image(getClass().getResource("/img/CoH2.png").toExternalForm()));
        
        VBox rootPane = new VBox();
        Scene scene = new Scene(rootPane, 25 * REM, 6 * REM);
        
        
        primaryStage.setScene(scene);
        primaryStage.show();
    }    
    
    /**
     * Update step one, run from the menu: the menu entry is disabled while a Downloader fetches
     * from UPDATE_URL on a new thread. On success the jar in downloaded/ is launched with the
     * argument downloaded and this instance closes; on failure the entry is enabled again.
     */
    private void checkForUpdates() {
        MessageStage updateMsgBox = new MessageStage(primaryStage, this);
        updateMsgBox.start(true);
        checkForUpdatesLabel.setDisable(true);
        Downloader updater = new Downloader(settings.get("UPDATE_URL"), updateMsgBox) {
            @Override
            public void success() {
                try {
                    updateMsgBox.appendMessage("Files downloaded. Starting downloaded application in 'downloaded/CoH2Watcher.jar'");
                    // The relative jar path resolves against this process's working directory,
                    // which the child process inherits, so the child sees the same application
                    // directory.
                    Runtime.getRuntime().exec("java -jar downloaded/CoH2Watcher.jar downloaded");
                    updateMsgBox.appendMessage("Closing current application");
                    updateMsgBox.stop();
                    ApplicationMain.this.close();
                } catch (IOException e) {
                    updateMsgBox.appendMessage("Error: " + e.getMessage());
                    e.printStackTrace();
                }
                updateMsgBox.stop();
                checkForUpdatesLabel.setDisable(false);
            }

            @Override
            public void failed() {
                updateMsgBox.stop();
                checkForUpdatesLabel.setDisable(false);
            }
        };
        new Thread(updater).start();
    }

    /**
     * Update step two, run by the downloaded copy: merge settings, remove the old files, copy the
     * new ones over, then launch the updated jar with clear_downloaded and exit. An IOException
     * stops the sequence at that point and leaves the error in the message window.
     */
    private void checkForUpdatesDownloaded() {
        MessageStage updateMsgBox = new MessageStage(primaryStage, this);
        updateMsgBox.start(false);
        try {
            // The application directory is the current working directory, resolved from an empty
            // path.
            File oldFilesDir = new File("").getCanonicalFile();
            File newFilesDir = new File("downloaded").getCanonicalFile();

            updateMsgBox.appendMessage("Application directory: " + oldFilesDir.getAbsolutePath() + " Downloaded files directory: " + newFilesDir.getAbsolutePath());
            
            Settings oldSettings = new Settings();
            Settings newSettings = new Settings(new File("downloaded/CoH2Watcher.ini"), false);
            // Only keys absent from the downloaded ini are copied from the old settings, so for a
            // key present in both the downloaded value is kept, while keys only the old file has
            // carry over.
            for (String oldKey : oldSettings.ini().keySet()) {
                if (newSettings.get(oldKey) == null) {
                    newSettings.set(oldKey, oldSettings.get(oldKey));
                }
            }
            newSettings.save();
            updateMsgBox.appendMessage("Merged settings");

            updateMsgBox.appendMessage("Deleting old version");
            File listFile = new File(oldFilesDir.getAbsolutePath() + File.separator + "list.txt");
            // list.txt holds one relative path per line, with LF or CRLF endings; each listed file
            // is deleted and reported whether or not the delete succeeded.
            for (String filePath : new String(Files.readAllBytes(listFile.toPath())).split("\r?\n")) {
                File f = new File(oldFilesDir.getAbsolutePath() + File.separator + filePath);
                f.delete();
                updateMsgBox.appendMessage("Deleted " + f.getAbsolutePath());
            }

            updateMsgBox.appendMessage("Deleting empty directories");
            // File.delete removes a directory only when it is empty, so this clears directories
            // emptied by the previous step, such as lang if en.ini was its only file, while
            // downloaded and any directory still holding files remain.
            for (File f : oldFilesDir.listFiles()) {
                if (f.isDirectory()) {
                    f.delete();
                    updateMsgBox.appendMessage("Deleted " + f.getAbsolutePath());
                }
            }

            updateMsgBox.appendMessage("Copying downloaded files to application directory");
            // Copies the whole downloaded tree, including its ini, list.txt and version.txt, over
            // the application directory.
            FileUtils.copyDirectory(newFilesDir, oldFilesDir);

            updateMsgBox.appendMessage("Files downloaded. Starting application in 'CoH2Watcher.jar'");
            Runtime.getRuntime().exec("java -jar CoH2Watcher.jar clear_downloaded");

            updateMsgBox.appendMessage("Closing current application");

            updateMsgBox.stop();
            close();
        } catch (IOException e) {
            updateMsgBox.appendMessage("Error: " + e.getMessage());
            e.printStackTrace();
            updateMsgBox.stop();
        }
    }
    
    /**
     * Update step three, run by the updated jar after startNormal: removes the downloaded
     * directory; the message window is stopped whether or not that succeeds.
     */
    private void checkForUpdatesClearDownloaded() {
        MessageStage updateMsgBox = new MessageStage(primaryStage, this);
        updateMsgBox.start(false);
        try {
            FileUtils.deleteDirectory(new File("downloaded"));
            updateMsgBox.appendMessage("Deleted download directory");
            updateMsgBox.appendMessage("Update completed");
        } catch (IOException e) {
            updateMsgBox.appendMessage("Error: " + e.getMessage());
            e.printStackTrace();
        }
        updateMsgBox.stop();
    }

    /**
     * Shared exit path for the window close button, the Exit menu and the updater. Geometry is
     * stored divided by REM, the inverse of startNormal, e.g. 600 pixels at REM 12 is saved as
     * 50.0.
     */
    public void close() {
        if (settings != null) {
            settings.set("WINDOW_X", String.valueOf(primaryStage.getX()));
            settings.set("WINDOW_Y", String.valueOf(primaryStage.getY()));
            settings.set("WINDOW_WIDTH", String.valueOf(primaryStage.getWidth() / REM));
            settings.set("WINDOW_HEIGHT", String.valueOf(primaryStage.getHeight() / REM));
            settings.save();
        }
        Platform.exit();
        System.exit(0);
    }
     
    /**
     * All fonts use Times New Roman with the size given in REM units; font() is 1.2 REM, e.g. 14.4
     * pixels when REM is 12.
     */
    public Font font(FontWeight weight, double size) {
        return Font.font("Times New Roman", weight, size * REM);
    }
    public Font font(double size) {
        return font(FontWeight.NORMAL, size);
    }
    public Font font(FontWeight weight) {
        return font(weight, 1.2);
    }
    public Font font() {
        return font(1.2);
    }
    
    /**
     * CSS form of font for controls styled by string; the size is truncated to whole pixels, so
     * 14.4 becomes 14px, and the weight is not part of the string.
     */
    public String fontStyle(FontWeight weight, double size) {
        Font f = font(weight, size);
        return "-fx-font: " + ((int) f.getSize()) + "px \"" + f.getFamily() + "\"";
    }
    public String fontStyle(double size) {
        Font f = font(FontWeight.NORMAL, size);
        return "-fx-font: " + ((int) f.getSize()) + "px \"" + f.getFamily() + "\"";
    }
    public String fontStyle() {
        Font f = font(1.2);
        return "-fx-font: " + ((int) f.getSize()) + "px \"" + f.getFamily() + "\"";
    }

    
    /**
     * Looks up the key in the current language and formats it with args, e.g. the key File '%s'
     * doesn't exist with a path fills that path in. Returns an empty string before any language
     * has been chosen.
     */
    public String lang(String key, Object... args) {
        if (language == null) {
            return "";
        }
        return String.format(language.get(key), args);
    }
    public List<Lang> langs() {
        return languages;
    }
    public Settings getSettings() {
        return settings;
    }
    /**
     * Change the UI language and refresh the shown texts
     * @param langName Name of the language to change to
     */
    public void changeLanguage(String langName) {
        // The first loaded language whose Language Name equals langName is used; if none matches,
        // the current language and all texts stay as they were.
        Optional<Lang> optLang = languages.stream().filter(l -> l.get("Language Name").equals(langName)).findFirst();
        if (optLang.isPresent()) {
            language = optLang.get();
            alliesPane.getTitleLabel().setText(lang("Allies:"));
            axisPane.getTitleLabel().setText(lang("Axis:"));
            scanBtn.setText(lang("Scan"));
            mapPane.getTitleLabel().setText(lang("Map Information"));
            settingsLabel.setText(lang("Settings"));
            exitLabel.setText(lang("Exit"));
            checkForUpdatesLabel.setText(lang("Check for Updates"));
            donateLabel.setText(lang("Donate"));
            mapPane.getCloseBtn().setText(lang("Exit"));
            // Re-applies the last parsed match, if any, to the map and team panes after the
            // switch.
            if (parser.getLastMatch() != null) {
                mapPane.setMatch(parser.getLastMatch());
                alliesPane.setTeam(parser.getLastMatch().getAllies());
                axisPane.setTeam(parser.getLastMatch().getAxis());
            }
        }
    }
    
    /**
     * Writes VERSION to version.txt in the working directory only when the file is missing, so an
     * existing file, such as one copied in by an update, is never overwritten.
     */
    private void saveVersion() {
        File versionFile = new File("version.txt");
        if (!versionFile.exists()) {
            try {
                OutputStream out = Files.newOutputStream(versionFile.toPath());
                out.write(VERSION.getBytes());
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Same rule as saveVersion: list.txt is created only when missing, so an update's copied list
     * is kept for the next update.
     */
    private void saveList() {
        File listFile = new File("list.txt");
        if (!listFile.exists()) {
            try {
                OutputStream out = Files.newOutputStream(listFile.toPath());
                out.write(LIST_FILES.getBytes());
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
