/*
 * Shows modal warning and error dialogs through one shared builder, optionally centered over a
 * parent window, and blocks the caller until the user closes the dialog.
 */
package watcher2.ui.utils;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Window;

public class Alerts {

    public static void warning(Window parent, String msg) {
        alertBase(parent, Alert.AlertType.WARNING, msg);
    }

    public static void error(Window parent, String msg) {
        alertBase(parent, Alert.AlertType.ERROR, msg);
    }

    private static void alertBase(Window parent, Alert.AlertType alertType, String msg) {
        Alert alert = new Alert(alertType, msg);
        if (parent != null) {
            // center the alert over its parent once it has been laid out
            Platform.runLater(() -> {
                alert.setX(parent.getX() + (parent.getWidth() - alert.getWidth()) / 2);
                alert.setY(parent.getY() + (parent.getHeight() - alert.getHeight()) / 2);
            });
        }
        // showAndWait must be called on the JavaFX thread and keeps processing FX events while it
        // waits, which lets the queued centering step run while the dialog is open.
        alert.showAndWait();
    }
}
