/*
 * Test helper that starts the JavaFX toolkit once, when the class is first used, and keeps it
 * running for the rest of the JVM. call is the bridge from a test thread to the FX thread;
 * waitFor, texts and closeAlert build on it to poll UI state, gather visible text and dismiss
 * dialogs. clearWorkDir removes the program's own output files so each test starts from the same
 * directory.
 */
package watcher2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

/**
 * Starts the JavaFX toolkit once per test JVM and runs UI work on its thread.
 */
public final class Fx {
    static {
        // Platform.startup may only succeed once per JVM, and a static initializer runs once per
        // class load, so every test class can touch Fx safely.
        Platform.startup(() -> {});
        // Without this, hiding the last test window would end the toolkit and later runLater calls
        // would never run.
        Platform.setImplicitExit(false);
    }

    public static <T> T call(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        // A failure inside work reaches the caller wrapped in an ExecutionException, and a task
        // that never finishes fails the test after 20 seconds.
        return task.get(20, TimeUnit.SECONDS);
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times, 50 ms apart, about ten seconds in all, with each check run on the
        // FX thread.
        for (int i = 0; i < 200 && !call(condition::getAsBoolean); i++) {
            Thread.sleep(50);
        }
        // One last check, so a condition that turns true during the final sleep still passes.
        if (!call(condition::getAsBoolean)) throw new AssertionError("Timed out");
    }

    /** Texts of all Text and Labeled nodes under a node. */
    public static List<String> texts(Node node) {
        List<String> out = new ArrayList<>();
        if (node instanceof Text) out.add(((Text) node).getText());
        if (node instanceof Labeled) out.add(((Labeled) node).getText());
        // Recurses through the whole subtree in child order, so callers can look up a label and
        // read the text right after it.
        if (node instanceof Parent) ((Parent) node).getChildrenUnmodifiable().forEach(n -> out.addAll(texts(n)));
        return out;
    }

    /** Waits for an alert, closes it with OK and returns its message. */
    public static String closeAlert() throws Exception {
        waitFor(() -> alert() != null);
        return call(() -> {
            DialogPane pane = alert();
            ((ButtonBase) pane.lookupButton(ButtonType.OK)).fire();
            return pane.getContentText();
        });
    }

    private static DialogPane alert() {
        for (Window w : Window.getWindows()) {
            // Takes the first showing Stage whose scene root is a DialogPane. It returns null when
            // there is none, which is what waitFor polls for.
            if (w instanceof Stage && w.getScene().getRoot() instanceof DialogPane) return (DialogPane) w.getScene().getRoot();
        }
        return null;
    }

    /** Removes what the program writes into the working directory. */
    public static void clearWorkDir() throws Exception {
        // Holds both files and folders. deleteQuietly removes folders recursively and ignores
        // names that do not exist.
        for (String name : new String[] {"CoH2Watcher.ini", "version.txt", "list.txt", "lang", "downloaded"}) {
            FileUtils.deleteQuietly(new File(name));
        }
    }
}
