/*
 * Watches a game log file from a background thread and turns its most recent match into a
 * validated Match for a callback. Each pass of run waits while paused. If the file exists and its
 * length has changed since the last read, the pass reads the file from the last line backwards
 * through parse until a match start and its scenario line are paired. It then sleeps three
 * seconds. A new match goes to the handler and pauses the thread until resumeParsing is called.
 * setFile and the read share the object's monitor, while the pause flag is set under pauseLock.
 */
package watcher2.parse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.ReversedLinesFileReader;

import watcher2.exception.InvalidMatchException;
import watcher2.model.Match;
import watcher2.model.Player;

public class Parser extends Thread {
    private File file;
    private final Charset charset;
    private long lastFileLength;
    private final long sleepTime = 3000;
    /**
     * Largest gap, 180000 ms or three minutes, allowed between a slot-0 start line and a scenario
     * line for them to count as one match.
     */
    private final long matchTimeAllowedDiff = 180000;
    /**
     * One day in ms, so a gap is measured the short way round the clock: from 23:59 to 00:01 is
     * two minutes.
     */
    private final long dayMs = 86400000;
    private final Pattern matchStartedPattern = Pattern.compile("(\\d\\d:\\d\\d:\\d\\d.\\d\\d).+\\/steam\\/(\\d+).+slot\\s+=\\s+(\\d+).+ranking\\s+=\\s+(-1|\\d+)", Pattern.CASE_INSENSITIVE);
    private final Pattern gamePattern = Pattern.compile(".+(Human\\s+Player|AI\\s+Player):\\s+(\\d+)\\s+(.+)\\s+(-1|\\d+)\\s+(\\d+)\\s+(.*)", Pattern.CASE_INSENSITIVE);
    private final Pattern victoryConditionPattern = Pattern.compile(".+Win\\s+Condition\\s+Name:\\s+(.*)", Pattern.CASE_INSENSITIVE);
    private final Pattern scenarioPattern = Pattern.compile("(\\d\\d:\\d\\d:\\d\\d.\\d\\d).*Scenario:\\s+DATA:(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * Log times carry no day, so parsed values differ only by time of day. A latest match whose
     * start time differs from the last one's is therefore new, even when it started after
     * midnight.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SS");
    /**
     * Last match handed to the handler; read compares each new match's start time against it.
     */
    private Match lastMatch;
    private final Consumer<Match> matchHandler;
    /**
     * Set and cleared under pauseLock; run waits on unpaused while it is true.
     */
    private boolean isPaused;

    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition unpaused = pauseLock.newCondition();

    public Parser(File file, Charset charset, Consumer<Match> matchHandler) {
        this.file = file;
        this.charset = charset;
        this.matchHandler = matchHandler;
    }

    /**
     * Synchronized so the switch cannot happen while run is inside read. Resetting lastFileLength
     * makes the next poll read the new file unless its length is 0, and clearing lastMatch makes
     * that file's latest match count as new.
     */
    public synchronized void setFile(File f) {
        if (file.equals(f)) return;

        file = f;
        lastFileLength = 0;
        lastMatch = null;
        // Interrupting ends the current three-second sleep so the new file is checked at once. It
        // is skipped while paused, because an interrupt during await would leave the wait loop and
        // let one read run.
        if (!isPaused) {
            interrupt();
        }
    }


    /**
     * Takes effect at the next pass of run; a read already under way finishes first.
     */
    public void pauseParsing() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resumeParsing() {
        pauseLock.lock();
        try {
            isPaused = false;
            // signalAll wakes run from await, and its while loop rechecks the flag before going
            // on.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    @Override
    public void run() {
        while (true) {
            pauseLock.lock();
            try {
                // A loop, not an if, so a wake-up while the flag is still true waits again.
                while (isPaused) {
                    System.out.println("Paused");
                    unpaused.await();
                }
            } catch (InterruptedException ie) {
                // Sets the interrupt flag again, since catching the exception cleared it.
                interrupt();
            } finally {
                pauseLock.unlock();
            }

            synchronized (this) {
                // Only a change in length triggers a read, so a rewrite that keeps the same length
                // is not read. The length is stored before reading, so a failed read is not
                // retried until the length changes again.
                if (file.exists() && lastFileLength != file.length()) {
                    lastFileLength = file.length();
                    read();
                }
            }
            // Calls the private no-argument sleep below, not Thread.sleep.
            sleep();
        }
    }

    /**
     * Returns without waiting when paused, so after acceptMatch the loop goes straight back to
     * await. The interrupt from setFile ends sleep(sleepTime) early; the exception is printed and
     * the loop continues.
     */
    private void sleep() {
        if (isPaused) {
            return;
        }
        try {
            System.out.println("Sleep " + sleepTime + " ms");
            sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the parser thread: lastMatch is stored before the handler runs, and parsing pauses
     * afterwards until resumeParsing.
     */
    private void acceptMatch(Match match) {
        lastMatch = match;
        matchHandler.accept(match);
        pauseParsing();
    }

    /**
     * Builds a fresh Match on each pass. Lines come from the end of the file toward its start, so
     * parse sees the newest entries first. A ParseException, InvalidMatchException or IOException
     * is printed and the match dropped, leaving lastMatch as it was.
     */
    private void read() {
        ReversedLinesFileReader reader = null;
        try {
            reader = new ReversedLinesFileReader(file, charset);
            try {
                Match match = new Match();
                System.out.println("Parsing file...");
                while (parse(reader.readLine(), match));
                match.validate();

                // On the first read, or after setFile cleared lastMatch, any valid match is
                // accepted.
                if (lastMatch == null) {
                    System.out.println("Valid first match");
                    acceptMatch(match);
                } else if (!match.getMatchStartedTime().equals(lastMatch.getMatchStartedTime())) {
                    System.out.println("Valid next match");
                    acceptMatch(match);
                } else {
                    System.out.println("New match not found");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (InvalidMatchException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true to read the next, older line and false to stop, either at the start of the file
     * (null) or once a slot-0 start line and a scenario line have been compared. Patterns are
     * tried in this order, and a line matching none is skipped.
     */
    private boolean parse(String line, Match match) throws ParseException {
        if (line == null) {
            return false;
        }

        Matcher matchStartedMatcher = matchStartedPattern.matcher(line);
        Matcher gameMatcher = gamePattern.matcher(line);
        Matcher victoryConditionMatcher = victoryConditionPattern.matcher(line);
        Matcher scenarioMatcher = scenarioPattern.matcher(line);

        if (matchStartedMatcher.matches()) {
            String time = matchStartedMatcher.group(1);
            String steamId = matchStartedMatcher.group(2);
            short slot = Short.parseShort(matchStartedMatcher.group(3));
            int ranking = Integer.parseInt(matchStartedMatcher.group(4));

            Player player = match.getPlayer(slot);
            player.setSteamId(steamId);
            player.setSlot(slot);
            player.setRanking(ranking);

            // Only slot 0's line sets the start time that is paired with the scenario time.
            if (slot == 0) {
                match.setMatchStartedTime(dateFormat.parse(time));
                if (match.getGameScenarioTime() != null) {
                    // Both Dates hold only a time of day. Example: scenario 10:00:00.00 and start
                    // 10:02:30.00 give 150000 ms, and the wrap value is 86250000. The minimum
                    // stays 150000, which is below 180000, so reading stops with this pair.
                    long timeDiffMs = Math.abs(match.getGameScenarioTime().getTime() - match.getMatchStartedTime().getTime());
                    timeDiffMs = Math.min(timeDiffMs, dayMs - timeDiffMs);
                    System.out.println("Match time diff " + timeDiffMs + " ms");
                    if (timeDiffMs < matchTimeAllowedDiff) {
                        return false;
                    }
                    // reset match
                    match.getPlayers().values().forEach(p -> {
                        p.setSteamId("");
                        p.setSlot((short) -1);
                        p.setRanking(-1);
                    });
                    return false;
                }
            }
        } else if (gameMatcher.matches()) {
            // The name group is greedy and gives back only as much text as the numeric fields and
            // the faction after it need.
            String type = gameMatcher.group(1);
            short slot = Short.parseShort(gameMatcher.group(2));
            String name = gameMatcher.group(3);
            String faction = gameMatcher.group(6);

            Player player = match.getPlayer(slot);
            player.setType(type);
            player.setName(name);
            player.setFaction(faction);
        } else if (victoryConditionMatcher.matches()) {
            String victoryCondition = victoryConditionMatcher.group(1);
            match.setGameMode(victoryCondition);
        } else if (scenarioMatcher.matches()) {
            String time = scenarioMatcher.group(1);
            String scenario = scenarioMatcher.group(2);

            // Read backwards, each scenario line seen before a slot-0 start line overwrites the
            // previous time and map path.
            match.setGameScenarioTime(dateFormat.parse(time));
            match.setMapPath(scenario);
            // Same pairing test as for the start line, run here when the start line came first in
            // reading order, that is, later in the file.
            if (match.getMatchStartedTime() != null) {
                long timeDiffMs = Math.abs(match.getGameScenarioTime().getTime() - match.getMatchStartedTime().getTime());
                timeDiffMs = Math.min(timeDiffMs, dayMs - timeDiffMs);
                System.out.println("Match time diff " + timeDiffMs + " ms");
                if (timeDiffMs < matchTimeAllowedDiff) {
                    return false;
                }
                // reset match
                match.setGameScenarioTime(null);
                match.setMapPath("");
                match.setGameMode("");
                match.getPlayers().values().forEach(p -> {
                    p.setType("");
                    p.setName("");
                    p.setFaction("");
                });
                return false;
            }
        }
        return true;
    }

    public Match getLastMatch() {
        return lastMatch;
    }
}
