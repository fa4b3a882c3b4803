package watcher2.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import watcher2.main.ApplicationMain;
import watcher2.model.Player;
import watcher2.model.Team;

/**
 * Team information main pane
 */
public class TeamPane extends BorderPane {
    private double REM;
    private ApplicationMain appMain;
    private Text titleLabel;

    public TeamPane(ApplicationMain appMain) {
        // REM comes from appMain, so this pane scales with the same unit as the rest of the
        // application.
        this.REM = appMain.REM;
        this.appMain = appMain;

        setPadding(new Insets(REM * 0.3));

        // Title font will be scaled bigger than default font
        Font titleFont = appMain.font(FontWeight.BLACK, 1.7);

        titleLabel = new Text();
        titleLabel.setFont(titleFont);
        // Add a title and separator at the top of the window
        setTop(new VBox(titleLabel, new Separator()));

        // Create a background image to set the content background
        try (InputStream imageStream = getClass().getResource("/img/hallid_s\u00f5durid3.jpg").openStream()) {
            // If loading the background fails, the error is printed and the pane is left without a
            // background image.
            Image image = new Image(imageStream);
            BackgroundSize backgroundSize = new BackgroundSize(100, 100, true, true, true, true);
            BackgroundImage backgroundImage = new BackgroundImage(image, BackgroundRepeat.NO_REPEAT,
                    BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT,
                    backgroundSize);
            Background background = new Background(backgroundImage);
            setBackground(background);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call builds a new grid and replaces the center. Row 0 is left empty, headers go in row
     * 1, and players start at row 2. The average cell spans rows 2 to 5, next to the first four
     * player rows.
     */
    public void setTeam(Team team) {
        // Make a grid in the center where the team players will be displayed
        GridPane gridPane = new GridPane();
        gridPane.setAlignment(Pos.CENTER);
        gridPane.setHgap(REM * 1.2);
        gridPane.setVgap(REM * 0.3);

        // Create bigger sized font for the table headers
        Font headerFont  = appMain.font(FontWeight.BLACK, 1.4);

        // Set the table header names
        Text iconLabel = new Text("");
        GridPane.setHalignment(iconLabel, HPos.CENTER);
        iconLabel.setFontSmoothingType(FontSmoothingType.LCD);
        iconLabel.setFont(headerFont);
        gridPane.add(iconLabel, 0, 1);

        // Be sure that the column is left aligned when auto expanding
        Text nameLabel = new Text(appMain.lang("Name"));
        GridPane.setHalignment(nameLabel, HPos.LEFT);
        nameLabel.setFontSmoothingType(FontSmoothingType.LCD);
        nameLabel.setFont(headerFont);
        GridPane.setHgrow(nameLabel, Priority.ALWAYS);
        gridPane.add(nameLabel, 1, 1);

        // Be sure that the column is centered when auto expanding
        Text rankLabel = new Text(appMain.lang("Rank"));
        GridPane.setHalignment(rankLabel, HPos.CENTER);
        rankLabel.setFontSmoothingType(FontSmoothingType.LCD);
        rankLabel.setFont(headerFont);
        GridPane.setHgrow(rankLabel, Priority.ALWAYS);
        gridPane.add(rankLabel, 2, 1);

        // Be sure that the column is centered when auto expanding
        Text avgRankLabel = new Text(appMain.lang("Team Average Rank"));
        GridPane.setHalignment(avgRankLabel, HPos.CENTER);
        avgRankLabel.setFontSmoothingType(FontSmoothingType.LCD);
        avgRankLabel.setFont(headerFont);
        GridPane.setHgrow(avgRankLabel, Priority.ALWAYS);
        gridPane.add(avgRankLabel, 3, 1);

        // Create normal sized font for the player rows
        Font rowFont = appMain.font(1.24);

        // Set the average rank, located near the header on the right hand side
        Text avgLabel = new Text(String.valueOf((team.getRankingAverage() == -1) ? appMain.lang("Unranked") : Math.round(team.getRankingAverage())));
        GridPane.setHalignment(avgLabel, HPos.CENTER);
        avgLabel.setFontSmoothingType(FontSmoothingType.LCD);
        avgLabel.setFont(rowFont);
        gridPane.add(avgLabel, 3, 2, 1, 4);

        // This is the player's offset from row 2. It counts every player, so each player gets
        // exactly one row.
        int playerIndex = 0;
        // Create a row for each player
        for (Player p : team.getPlayers()) {
            // Create player faction icon in the first column
            try {
                // An unknown faction throws IOException, so it ends up in the same placeholder
                // branch as a missing image.
                String iconRes = playerFactionToIconName(p.getFaction());
                ImageView iconImg = new ImageView(new Image(getClass().getResource("/img/" + iconRes).toExternalForm()));
                GridPane.setHalignment(iconImg, HPos.CENTER);
                gridPane.add(iconImg, 0, 2 + playerIndex);
            } catch (IOException e) {
                // A "-" in the icon cell keeps the row aligned when no icon could be shown.
                Text noIconLabel = new Text("-");
                noIconLabel.setFont(rowFont);
                noIconLabel.setFontSmoothingType(FontSmoothingType.LCD);
                GridPane.setHalignment(noIconLabel, HPos.CENTER);
                gridPane.add(noIconLabel, 0, 2 + playerIndex);
                e.printStackTrace();
            }

            // Create player name in the second column, as a hyperlink
            // if steam ID was found, otherwise as plain text
            if (p.getSteamId().isEmpty()) {
                Text nLabel = new Text(p.getName());
                GridPane.setHalignment(nLabel, HPos.LEFT);
                nLabel.setFont(rowFont);
                nLabel.setFontSmoothingType(FontSmoothingType.LCD);
                gridPane.add(nLabel, 1, 2 + playerIndex);
            }
            else {
                Hyperlink nLabel = new Hyperlink(p.getName());
                nLabel.setFont(rowFont);
                // AWT's browse waits on the GTK lock that the JavaFX thread holds, so it runs on a
                // thread of its own
                nLabel.setOnAction(event -> new Thread(() -> {
                    try {
                        // Open the player's profile from the configured Steam ID url in systems default browser
                        Desktop.getDesktop().browse(new URI(String.format(appMain.getSettings().get("STEAM_ID_URL"), p.getSteamId())));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }).start());
                GridPane.setHalignment(nLabel, HPos.LEFT);
                gridPane.add(nLabel, 1, 2 + playerIndex);
            }

            // Set the rank in the third column with the ranking number or Unranked as text
            Text rLabel = new Text((p.getRanking() == -1) ? appMain.lang("Unranked") : String.valueOf(p.getRanking()));
            GridPane.setHalignment(rLabel, HPos.CENTER);
            rLabel.setFontSmoothingType(FontSmoothingType.LCD);
            rLabel.setFont(rowFont);
            gridPane.add(rLabel, 2, 2 + playerIndex);

            playerIndex++;
        }

        setCenter(gridPane);
    }

    /**
     * Maps a faction key to an icon resource name under /img/. Any key not listed here throws
     * IOException.
     */
    private String playerFactionToIconName(String faction) throws IOException {
        // There are faction icons for each player, put the correct
        // icon for the faction into the table cell
        switch (faction) {
            case "german":
                return "germans24.png";
            case "west_german":
                return "okw24.png";
            case "aef":
                return "usf24.png";
            case "soviet":
                return "soviets24.png";
            case "british":
                return "ukf24.png";
            default:
                throw new IOException("Faction not found: " + faction);
        }
    }

    public Text getTitleLabel() {
        return titleLabel;
    }
}
