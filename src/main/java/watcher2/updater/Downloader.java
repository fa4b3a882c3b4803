/*
 * Checks a remote base URL for a newer version when run as a Runnable. It compares the local
 * version.txt with the remote one and, if the remote value is higher, fetches list.txt, empties
 * the local download folder and saves each listed file under it. Progress and errors go to the
 * shared MessageStage, and the outcome is reported through the abstract success or failed hooks.
 */
package watcher2.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class Downloader implements Runnable {

    public static final String downloadDir = "downloaded";

    private final String updateUrl;

    private MessageStage updateMsgBox;

    public Downloader(String updateUrl, MessageStage updateMsgBox) {
        this.updateUrl = updateUrl;
        this.updateMsgBox = updateMsgBox;
    }

    /**
     * A comma is accepted as the decimal separator, so "1,5" and "1.5" both give 1.5.
     * Double.valueOf ignores surrounding whitespace such as a trailing newline.
     */
    private Double versionParse(String version) {
        version = version.replace(",", ".");
        return Double.valueOf(version);
    }

    @Override
    public void run() {
        try {
            Double currentVersion = versionParse(new String(Files.readAllBytes(new File("version.txt").toPath())));

            updateMsgBox.appendMessage("Read current version " + currentVersion);
            Double version = versionParse(downloadFileToString("version.txt"));
            updateMsgBox.appendMessage("Version available " + version);

            // Versions compare as decimal numbers, so 1.9 to 2.0 updates, but 1.10 reads as 1.1
            // and counts as lower than 1.9. An equal or higher local version ends in failed().
            if (currentVersion < version) {
                String list = downloadFileToString("list.txt");
                if (list != null) {
                    // LF and CRLF endings both work. Trailing empty lines are dropped, but an
                    // empty list still yields one empty entry, which downloadFileToDisk rejects.
                    String[] filePaths = list.split("\r?\n");
                    updateMsgBox.appendMessage("Read list: " + Arrays.toString(filePaths));
                    updateMsgBox.appendMessage("Clearing download directory");
                    clearDownloadDir();
                    updateMsgBox.appendMessage("Cleared download directory");
                    for (String filePath : filePaths) {
                        updateMsgBox.appendMessage("Downloading " + filePath);
                        downloadFileToDisk(filePath);
                        updateMsgBox.appendMessage("Downloaded " + filePath);
                    }
                    success();
                } else {
                    updateMsgBox.appendMessage("Nothing to download. List is null");
                    failed();
                }
            } else {
                updateMsgBox.appendMessage("Already up to date. Update stopped");
                failed();
            }
        } catch (IOException e) {
            updateMsgBox.appendMessage("Error: " + e.getMessage());
            e.printStackTrace();
            // Removes whatever was partly downloaded before failure is reported.
            try {
                clearDownloadDir();
            } catch (IOException e1) {
                updateMsgBox.appendMessage("Error: " + e1.getMessage());
                e1.printStackTrace();
            }
            failed();
        }
    }

    public abstract void failed();

    public abstract void success();

    /**
     * updateUrl is joined by plain concatenation, so it must end with the separator that comes
     * before the file names.
     */
    private String downloadFileToString(String filePath) throws IOException {
        URL url = new URL(updateUrl + filePath);
        return IOUtils.toString(url);
    }

    private void clearDownloadDir() throws IOException {
        FileUtils.deleteDirectory(new File(downloadDir));
    }

    private void downloadFileToDisk(String filePath) throws IOException {

        File baseDir = new File(downloadDir).getCanonicalFile();
        File file = new File(downloadDir + File.separator + filePath).getCanonicalFile();
        // Canonical paths resolve entries like "../x", so a file cannot land outside the download
        // folder, and an entry that names the folder itself is refused.
        if (!file.toPath().startsWith(baseDir.toPath()) || file.equals(baseDir)) {
            throw new IOException("Invalid file path: " + filePath);
        }
        URL url = new URL(updateUrl + filePath);
        ReadableByteChannel rbc = Channels.newChannel(url.openStream());
        // Creates the subfolders for nested entries such as "lib/a.jar" before the file is opened.
        file.getParentFile().mkdirs();
        try (rbc; FileOutputStream fos = new FileOutputStream(file)) {
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
    }
}
