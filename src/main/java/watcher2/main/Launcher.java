package watcher2.main;

/**
 * Start class of the runnable jar. java -jar refuses a main class that extends Application when
 * JavaFX lies on the class path, so this class hands on to ApplicationMain.
 */
public class Launcher {
    public static void main(String[] args) {
        ApplicationMain.main(args);
    }
}
