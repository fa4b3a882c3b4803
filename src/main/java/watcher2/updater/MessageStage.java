/*
 * Modal log window that shows timestamped progress lines and mirrors them to update.log. start
 * opens the log file for appending and shows the window, appendMessage queues lines onto the
 * JavaFX thread, and stop closes the file. A running flag makes repeated start or stop calls do
 * nothing.
 */
package watcher2.updater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

import watcher2.main.ApplicationMain;

public class MessageStage extends Stage {
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");


    private final TextArea textArea = new TextArea();

    private String logPath = "update.log";
    private PrintWriter logWriter;
    private boolean running = false;

    public MessageStage(Window owner, ApplicationMain appMain) {
        initModality(Modality.WINDOW_MODAL);
        initOwner(owner);
        setTitle("Update log");


        // Deferred until the stage has a size, so it can be centered over its owner.
        Platform.runLater(() -> {
            setX(owner.getX() + (owner.getWidth() - getWidth()) / 2);
            setY(owner.getY() + (owner.getHeight() - getHeight()) / 2);
        });

        try (InputStream iconStream = this.getClass().getResource("/img/CoH2.png").openStream()) {
            getIcons().add(new Image(iconStream));
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        setOnCloseRequest(e -> {
        });

        Scene scene = new Scene(textArea);
        setScene(scene);
    }

    public void start(boolean clear) {
        if (running) {
            return;
        }
        running = true;
        textArea.clear();
        // true starts from an empty log; false reloads the previous log into the text area so that
        // new lines follow it.
        if (clear) {
            new File(logPath).delete();
        } else {
            try {
                textArea.setText(FileUtils.readFileToString(new File(logPath)));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        try {
            // Opened in append mode without auto-flush, so written lines may stay buffered until
            // stop() closes the writer.
            logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logPath, true)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        show();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (logWriter != null) {
            logWriter.close();
        }
    }


    public void appendMessage(String msg) {
        // The whole step runs on the JavaFX thread, so background code such as Downloader may call
        // this method. The timestamp is taken when the step runs, not when it was queued.
        Platform.runLater(() -> {
            String logLine = dateFormat.format(new Date()) + ": " + msg;
            textArea.appendText(logLine + "\n");
            if (logWriter != null) {
                logWriter.println(logLine);
            }
        });
    }

}
