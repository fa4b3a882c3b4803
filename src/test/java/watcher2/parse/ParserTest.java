/*
 * Tests the log Parser as a background thread that follows a growing log file and hands each
 * accepted match to a queue. Log text is built from match blocks with chosen times, written or
 * appended to a temporary file, and the queue is polled with timeouts. The tests cover the pause
 * after each hand-off and resumeParsing, the rule that only a match later than the last one is
 * handed on, including across midnight, and rejection of a start too far from the scenario line or
 * a block without a win condition.
 */
package watcher2.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import watcher2.model.Match;

class ParserTest {
    @TempDir
    File dir;

    /**
     * Scenario, win condition and player lines carry scenarioTime, and the two Match Started lines
     * carry startTime. Slot 0 is ranked 10 and slot 1 is unranked at -1.
     */
    private static String match(String scenarioTime, String startTime, String map, boolean winCondition) {
        return scenarioTime + "   GAME -- Scenario: DATA:scenarios\\mp\\" + map + "\n"
                + (winCondition ? scenarioTime + "   GAME -- Win Condition Name: victory_point\n" : "")
                + scenarioTime + "   GAME -- Human Player: 0 Alice 1011 0 soviet\n"
                + scenarioTime + "   GAME -- Human Player: 1 Bruno 1012 1 german\n"
                + startTime + "   MOD -- Match Started - [/steam/101], slot =  0, ranking =   10\n"
                + startTime + "   MOD -- Match Started - [/steam/102], slot =  1, ranking =   -1\n";
    }

    /**
     * Shared by every parser in a test, so the rejection test can see that neither of its parsers
     * delivers anything.
     */
    private final BlockingQueue<Match> matches = new LinkedBlockingQueue<>();

    private Parser parse(String name, String log) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), log);
        // Each accepted match is added to the queue from the parser's thread.
        Parser parser = new Parser(file, StandardCharsets.UTF_8, matches::add);
        // A daemon thread, so a parser still following its file does not keep the JVM alive after
        // the tests.
        parser.setDaemon(true);
        parser.start();
        return parser;
    }

    @Test
    void handsOnOnlyALaterMatchAfterResume() throws Exception {
        Parser parser = parse("warnings.log", match("20:00:00.00", "20:00:10.00", "2p_first_map", true));
        // The map name is made from the path's last part: 2p_first_map becomes First Map.
        assertEquals("First Map", matches.poll(10, TimeUnit.SECONDS).getMapName());
        Path log = new File(dir, "warnings.log").toPath();

        // Same times as the first match, so it is not later and must not be handed on.
        Files.writeString(log, match("20:00:00.00", "20:00:10.00", "2p_same_time", true), StandardOpenOption.APPEND);
        // The parser pauses itself just after it hands a match on
        while (parser.getState() != Thread.State.WAITING) Thread.sleep(10);
        // Resumed only once the thread waits, so the resume is not lost before the pause.
        parser.resumeParsing();
        // Two seconds with nothing means the same-time match was skipped.
        assertNull(matches.poll(2, TimeUnit.SECONDS));

        Files.writeString(log, match("21:00:00.00", "21:00:10.00", "2p_later_map", true), StandardOpenOption.APPEND);
        assertEquals("Later Map", matches.poll(10, TimeUnit.SECONDS).getMapName());

        // A match that starts after midnight is later too, though its times are smaller
        while (parser.getState() != Thread.State.WAITING) Thread.sleep(10);
        parser.resumeParsing();
        // Scenario at 23:59:50 and start at 00:00:05 are 15 seconds apart across midnight.
        Files.writeString(log, match("23:59:50.00", "00:00:05.00", "2p_after_midnight", true), StandardOpenOption.APPEND);
        assertEquals("After Midnight", matches.poll(10, TimeUnit.SECONDS).getMapName());
    }

    @Test
    void rejectsFarScenarioAndMissingWinCondition() throws Exception {
        // The start is 3 minutes 1 second after the scenario line, too far apart to be the same
        // match.
        parse("far.log", match("20:00:00.00", "20:03:01.00", "2p_far", true));
        parse("nowin.log", match("20:00:00.00", "20:00:10.00", "2p_no_win", false));
        // Neither log, read by its own parser, puts a match into the shared queue within two
        // seconds.
        assertNull(matches.poll(2, TimeUnit.SECONDS));
    }
}
