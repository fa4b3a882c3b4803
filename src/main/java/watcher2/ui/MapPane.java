package watcher2.ui;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import watcher2.main.ApplicationMain;
import watcher2.model.Match;

/**
 * Map information main pane
 */
public class MapPane extends BorderPane {
    /**
     * Every size in this pane is a multiple of REM, read once from the default font size when the
     * pane is built. With a 12 pt default, the padding below is 3.6 and the close button is about
     * 204.6 wide.
     */
    private final double REM = Font.getDefault().getSize();
    private ApplicationMain appMain;
    private Text titleLabel;
    private Button closeBtn;

    public MapPane(ApplicationMain appMain) {
        this.appMain = appMain;

        setPadding(new Insets(REM * 0.3));

        // Title font will be scaled bigger than default font
        Font titleFont = appMain.font(FontWeight.BLACK, 1.7);

        titleLabel = new Text();
        titleLabel.setFont(titleFont);
        // Add a title and separator at the top of the window
        setTop(new VBox(titleLabel, new Separator()));

        closeBtn = new Button();
        closeBtn.setFont(appMain.font(FontWeight.BLACK, 1.7));
        closeBtn.setPrefWidth(REM * 17.05);
        setBottom(closeBtn);

        // The button text is never set here, so a caller must set it through getCloseBtn.
        closeBtn.setOnAction(e -> appMain.close());
    }

    /**
     * Each call builds a new grid and replaces the center, so calling it again swaps the rows
     * instead of adding to them. The title is left unchanged and is set through getTitleLabel.
     * Everything sits in column 0: the bold captions go in rows 0 and 2, and the values go under
     * them in rows 1 and 3.
     */
    public void setMatch(Match match) {
        // Make a grid in the center where the match data will be displayed
        GridPane gridPane = new GridPane();
        gridPane.setAlignment(Pos.TOP_CENTER);
        gridPane.setHgap(REM * 1.2);
        gridPane.setVgap(REM * 0.3);

        // Create normal sized font
        Font rowFont = appMain.font(1.24);
        Font rowBoldFont = appMain.font(FontWeight.BOLD, 1.24);

        // Be sure that the column is centered when auto expanding
        Text gameModeText = new Text(appMain.lang("Game mode:"));
        GridPane.setHalignment(gameModeText, HPos.CENTER);
        gameModeText.setFontSmoothingType(FontSmoothingType.LCD);
        gameModeText.setFont(rowBoldFont);
        gridPane.add(gameModeText, 0, 0);

        // Be sure that the column is centered when auto expanding
        Text gameMode = new Text(match.getGameMode());
        GridPane.setHalignment(gameMode, HPos.CENTER);
        gameMode.setFontSmoothingType(FontSmoothingType.LCD);
        gameMode.setFont(rowFont);
        gridPane.add(gameMode, 0, 1);

        // Be sure that the column is centered when auto expanding
        Text mapNameText = new Text(appMain.lang("Map name:"));
        GridPane.setHalignment(mapNameText, HPos.CENTER);
        mapNameText.setFontSmoothingType(FontSmoothingType.LCD);
        mapNameText.setFont(rowBoldFont);
        gridPane.add(mapNameText, 0, 2);

        // Be sure that the column is centered when auto expanding
        Text mapName = new Text(match.getMapName());
        GridPane.setHalignment(mapName, HPos.CENTER);
        mapName.setFontSmoothingType(FontSmoothingType.LCD);
        mapName.setFont(rowFont);
        gridPane.add(mapName, 0, 3);

        setCenter(gridPane);
    }

    public Text getTitleLabel() {
        return titleLabel;
    }

    public Button getCloseBtn() {
        return closeBtn;
    }
}
