/*
 * End-to-end tests that start the real application on a fresh Stage, drive its controls on the FX
 * thread and read the result back from the scene graph. Each test clears the working directory
 * first, so the program writes its ini, language, version and list files anew. A test that needs a
 * log path writes a one-line ini before start. The settings test then opens the settings dialog
 * against the running app and checks both the stored values and the relabelled main window.
 */
package watcher2.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.javafx.application.ParametersImpl;

import watcher2.Fx;
import watcher2.ui.SettingsStage;

/**
 * Needed for the raw casts of the dialog's children to ComboBox<String>.
 */
@SuppressWarnings("unchecked")
class ApplicationMainTest {
    /**
     * Set by start on the FX thread and read by each test and by hide.
     */
    private ApplicationMain app;
    private Stage stage;
    private BorderPane root;

    @BeforeEach
    void clear() throws Exception {
        // Removes files left by an earlier test, so each start writes defaults again.
        Fx.clearWorkDir();
    }

    @AfterEach
    void hide() throws Exception {
        // Only hides the stage. The toolkit keeps running for the next test because implicit exit
        // is off.
        Fx.call(() -> { stage.hide(); return null; });
    }

    private void start() throws Exception {
        Fx.call(() -> {
            app = new ApplicationMain();
            // The app is built directly and not through Application.launch, so its parameters are
            // registered here, as an empty argument list.
            ParametersImpl.registerParameters(app, new ParametersImpl(new String[0]));
            stage = new Stage();
            app.start(stage);
            root = (BorderPane) stage.getScene().getRoot();
            return null;
        });
    }

    private void startWithLog(String logPath) throws Exception {
        // The program reads this ini at start, so the log path is in place before start is called.
        Files.writeString(new File("CoH2Watcher.ini").toPath(), "LOG_PATH=" + logPath);
        start();
    }

    private List<String> texts(int pane) throws Exception {
        // Panes 0 and 1 are the first two children of the centre VBox, the Allies and Axis blocks.
        // Any other number takes the right-hand node, the map information.
        return Fx.call(() -> Fx.texts(pane < 2 ? ((VBox) root.getCenter()).getChildren().get(pane) : root.getRight()));
    }

    @Test
    void startsWithEnglishLabelsAndWritesItsFiles() throws Exception {
        start();
        assertTrue(Fx.call(stage::isShowing));
        List<String> texts = Fx.call(() -> Fx.texts(root));
        assertTrue(texts.containsAll(List.of("Scan", "Allies:", "Axis:", "Map Information")), texts.toString());
        for (String name : new String[] {"CoH2Watcher.ini", "lang/en.ini", "version.txt", "list.txt"}) {
            assertTrue(new File(name).isFile(), name);
        }
    }

    @Test
    void scanShowsTeamsAndMap() throws Exception {
        // The game's stand-in, seen from the tests' working directory target/test-work
        startWithLog("../../stubs/warnings.log");
        // The scan control is the root's left node. It switches itself off when the scan is done,
        // which is what the next wait relies on.
        ToggleButton scan = (ToggleButton) root.getLeft();
        Fx.call(() -> { scan.fire(); return null; });
        Fx.waitFor(() -> !scan.isSelected());

        List<String> allies = texts(0);
        assertTrue(allies.containsAll(List.of("Alice", "1520", "Clara", "Unranked")), allies.toString());
        // Bruno sits on the Axis side only.
        assertFalse(allies.contains("Bruno"));
        // Clara is unranked and is left out of the average, so Alice's 1520 alone gives 1520.
        assertEquals("1520", allies.get(allies.indexOf("Team Average Rank") + 1));
        List<String> axis = texts(1);
        assertTrue(axis.containsAll(List.of("Bruno", "870", "Dmitri", "312")), axis.toString());
        // (870 + 312) / 2 = 591.
        assertEquals("591", axis.get(axis.indexOf("Team Average Rank") + 1));
        assertTrue(texts(2).containsAll(List.of("Victory Point", "Lake Crossing")), texts(2).toString());
    }

    @Test
    void scanOfMissingLogShowsErrorAndStaysOff() throws Exception {
        startWithLog("missing/warnings.log");
        ToggleButton scan = (ToggleButton) root.getLeft();
        // Fired with runLater and not through Fx.call, so the test thread does not wait on the
        // click and can go on to find and close the error alert.
        Platform.runLater(scan::fire);
        assertTrue(Fx.closeAlert().contains("doesn't exist"));
        assertFalse(Fx.call(scan::isSelected));
    }

    @Test
    void settingsStoresLogLanguageAndProfileSite() throws Exception {
        Files.createDirectories(new File("lang").toPath());
        // Written before start so that Eesti is one of the language choices. It has no Axis:
        // entry, which the final check relies on.
        Files.writeString(new File("lang/et.ini").toPath(), "Language Name=Eesti\nAllies:=Liitlased:\nScan=Skanni");
        startWithLog("old.log");
        Settings settings = app.getSettings();
        // Built on the FX thread against the running app's Settings object.
        SettingsStage dialog = Fx.call(() -> new SettingsStage(stage, settings, app));
        VBox fields = (VBox) ((BorderPane) dialog.getScene().getRoot()).getCenter();
        // The dialog's bottom HBox holds the OK button as its first child.
        Button ok = (Button) ((HBox) ((BorderPane) dialog.getScene().getRoot()).getBottom()).getChildren().get(0);

        // A path that does not end in .log keeps the dialog open and the settings unchanged
        Fx.call(() -> {
            // In the dialog's centre VBox, child 1 is the log path field, child 4 the language box
            // and child 6 the profile site box.
            dialog.show();
            ((TextField) fields.getChildren().get(1)).setText("new.txt");
            ((ComboBox<String>) fields.getChildren().get(4)).getSelectionModel().select("Eesti");
            // Queued rather than fired here, because the alert it raises must be closed by the
            // test thread after this call returns.
            Platform.runLater(ok::fire);
            return null;
        });
        // The alert names the rejected path.
        assertTrue(Fx.closeAlert().contains("new.txt"));
        assertTrue(Fx.call(dialog::isShowing));
        assertEquals("old.log", settings.get("LOG_PATH"));
        assertEquals("English", settings.get("LANGUAGE"));

        Fx.call(() -> {
            ((TextField) fields.getChildren().get(1)).setText("new.log");
            ((ComboBox<String>) fields.getChildren().get(6)).getSelectionModel().select("CompanyofHeroes.com");
            // Fired directly, because a valid path raises no alert.
            ok.fire();
            return null;
        });
        assertFalse(Fx.call(dialog::isShowing));
        assertEquals("new.log", settings.get("LOG_PATH"));
        assertEquals("Eesti", settings.get("LANGUAGE"));
        // The %s marks where a player's Steam id is put into the profile link.
        assertEquals("http://www.companyofheroes.com/leaderboards#profile/steam/%s/standings", settings.get("STEAM_ID_URL"));
        List<String> texts = Fx.call(() -> Fx.texts(root));
        // Texts that et.ini lacks, such as Axis:, stay in English after the switch to Eesti.
        assertTrue(texts.containsAll(List.of("Liitlased:", "Skanni", "Axis:")), texts.toString());
        // Settings keep their values in one map for the whole JVM
        settings.set("LANGUAGE", "English");
    }
}
