package watcher2.ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import watcher2.main.ApplicationMain;
import watcher2.main.Settings;
import watcher2.ui.utils.Alerts;

/**
 * Settings gui window
 */
public class SettingsStage extends Stage {
    private final TextField logField;
    private final ApplicationMain appMain;
    private final ComboBox<String> langBox;
    private final ComboBox<String> steamIdUrlBox;
    private final Map<String, String> steamIdUrlMap;

    /**
     * The window is modal to owner. It is centered over owner, so owner must not be null. OK
     * writes to settings only after the log path passes validation.
     */
    public SettingsStage(Window owner, Settings settings, ApplicationMain appMain) {
        this.appMain = appMain;
        // Centering is deferred to a later pulse so it uses the stage's final width and height.
        // For an owner at x 100 and width 800, a 400 wide stage is placed at x 300.
        Platform.runLater(() -> {
            this.setX(owner.getX() + (owner.getWidth() - this.getWidth()) / 2);
            this.setY(owner.getY() + (owner.getHeight() - this.getHeight()) / 2);
        });

        this.initModality(Modality.WINDOW_MODAL);
        this.initOwner(owner);
        this.setTitle(appMain.lang("Settings"));
        // The width to height ratio is about 16:9, scaled by REM. With REM 12 the window is about
        // 426.6 by 240.
        this.setWidth(appMain.REM * 1.7777 * 20);
        this.setHeight(appMain.REM * 20);
        this.setResizable(false);

        try (InputStream iconStream = getClass().getResource("/img/CoH2.png").openStream()) {
            // If reading the icon fails, the error is only printed and the window still opens
            // without an icon.
            this.getIcons().add(new Image(iconStream));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Create OK and Cancel buttons for the window and set
        // the actions as closing this stage
        Button okBtn = new Button(appMain.lang("OK"));
        okBtn.setFont(appMain.font());
        // The stage stays open when validation fails, so the user can correct the path after the
        // error alert.
        okBtn.setOnAction(e -> {
            if (saveSettings(settings)) {
                this.close();
            }
        });
        Button cancelBtn = new Button(appMain.lang("Cancel"));
        cancelBtn.setFont(appMain.font());
        cancelBtn.setOnAction(e -> this.close());

        // The buttons should be put in a HBox and be aligned to the right side
        HBox btnHBox = new HBox(okBtn, cancelBtn);
        btnHBox.setSpacing(10);
        btnHBox.setAlignment(Pos.CENTER_RIGHT);

        // Create the root layout to put the content inside
        BorderPane rootPane = new BorderPane();
        rootPane.setPadding(new Insets(10));
        // Buttons are placed in the root
        rootPane.setBottom(btnHBox);

        // Fill the Scene with the BorderPane layout
        Scene scene = new Scene(rootPane);
        // Now the Scene is ready we can put the Scene on the Stage
        this.setScene(scene);

        logField = new TextField(settings.get("LOG_PATH"));
        logField.setFont(appMain.font());
        // The selection window to select log file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(appMain.lang("Select log file"));
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(appMain.lang("Log file (.log)"), "*.log");
        fileChooser.getExtensionFilters().add(extFilter);
        // When the button is pressed, show the
        // selection window and let the user choose log file
        Button selectLogBtn = new Button(appMain.lang("Browse file"));
        selectLogBtn.setFont(appMain.font());
        selectLogBtn.setOnAction(e -> {
            // Set (if found) the initial directory to where log file was located
            File initialFile = new File(logField.getText());
            String initialParent = initialFile.getParent();
            if (initialParent != null) {
                File initialDirectory = new File(initialParent);
                if(initialDirectory.exists()) {
                    fileChooser.setInitialDirectory(initialDirectory);
                }
            }
            // Show the open dialog
            File file = fileChooser.showOpenDialog(this);
            if (file != null) {
                this.setLogFile(file);
            }
        });

        // Create the text label to present the user where the log file is located
        Text logLocLabel = new Text(appMain.lang("Log file location:"));
        logLocLabel.setFont(appMain.font(FontWeight.BOLD));

        // Create the text to instruct the user to select language
        Label langLabel = new Label(appMain.lang("Language"));
        langLabel.setFont(appMain.font(FontWeight.BOLD));
        langLabel.setPadding(new Insets(10, 0, 0, 0));
        langBox = new ComboBox<>();
        List<String> langNames = appMain.langs().stream().map(lang -> lang.get("Language Name")).collect(Collectors.toList());
        langBox.getItems().addAll(langNames);
        // Items are the "Language Name" value of each language, so the stored LANGUAGE must hold a
        // display name for it to be preselected.
        langBox.getSelectionModel().select(settings.get("LANGUAGE"));

        // Create the text to let the user select the Steam ID profile site
        Label steamIdUrlLabel = new Label(appMain.lang("Steam ID Url"));
        steamIdUrlLabel.setFont(appMain.font(FontWeight.BOLD));
        steamIdUrlLabel.setPadding(new Insets(10, 0, 0, 0));
        // Each display name maps to a format template whose %s is later replaced by a player's
        // Steam ID. The setting stores the template, not the display name. Because this is a
        // HashMap, the order of items in the box is not fixed.
        steamIdUrlMap = new HashMap<>();
        steamIdUrlMap.put("CoH2.org", "http://www.coh2.org/ladders/playercard/steamid/%s");
        steamIdUrlMap.put("CompanyofHeroes.com", "http://www.companyofheroes.com/leaderboards#profile/steam/%s/standings");
        steamIdUrlBox = new ComboBox<>();
        steamIdUrlBox.getItems().addAll(steamIdUrlMap.keySet());
        // The current choice is found by matching the stored template against the values. If
        // nothing matches, nothing is preselected.
        for (Map.Entry<String, String> entry : steamIdUrlMap.entrySet()) {
            if (entry.getValue().equals(settings.get("STEAM_ID_URL"))) {
                steamIdUrlBox.getSelectionModel().select(entry.getKey());
                break;
            }
        }
        steamIdUrlBox.setStyle(appMain.fontStyle());

        // Create a vertical box and add the text label and field
        // and button to the box, this box is placed in the center
        VBox settingsBox = new VBox(logLocLabel, logField, selectLogBtn, langLabel, langBox, steamIdUrlLabel, steamIdUrlBox);

        // Create a background image to set the content background
        try (InputStream imageStream = getClass().getResource("/img/tih.jpg").openStream()) {
            Image image = new Image(imageStream);
            // Both sizes are percentages of the pane, so the image scales with the window.
            BackgroundSize backgroundSize = new BackgroundSize(100, 100, true, true, true, true);
           BackgroundImage backgroundImage = new BackgroundImage(image, BackgroundRepeat.NO_REPEAT,
                    BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT,
                    backgroundSize);
            Background background = new Background(backgroundImage);
            rootPane.setBackground(background);
        } catch (IOException e) {
            e.printStackTrace();
        }

        rootPane.setCenter(settingsBox);
    }

    /**
     * The only check is that the whole file name ends in lowercase ".log". For example,
     * "warnings.log" passes, while "warnings.LOG" and "warnings.log.bak" are rejected. The file is
     * not required to exist. When the check fails, no setting is written.
     */
    private boolean saveSettings(Settings settings) {
        File logFile = new File(logField.getText());
        if (!logFile.getName().matches(".*\\.log")) {
            Alerts.error(this, appMain.lang("Log file '%s' extension must be .log", logFile.getName()));
            return false;
        }

        settings.set("LOG_PATH", logField.getText());
        settings.set("LANGUAGE", langBox.getSelectionModel().getSelectedItem());
        // The language is applied right after it is stored, so labels created later use it.
        appMain.changeLanguage(langBox.getSelectionModel().getSelectedItem());
        settings.set("STEAM_ID_URL", steamIdUrlMap.get(steamIdUrlBox.getSelectionModel().getSelectedItem()));
        return true;
    }

    private void setLogFile(File file) {
        // The field holds an absolute path, so the initial directory lookup above can find its
        // parent.
        logField.setText(file.getAbsolutePath());
    }
}
