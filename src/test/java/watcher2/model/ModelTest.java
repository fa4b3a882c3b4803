/*
 * Tests the validate rules of Player, Team and Match. Each test starts from a valid object, breaks
 * one thing and checks the exception and its message. The match test also shows the order of the
 * checks: player count, then game mode, then map, then each player's slot, and where a valid
 * player ends up.
 */
package watcher2.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import watcher2.exception.InvalidMatchException;
import watcher2.exception.InvalidPlayerException;
import watcher2.exception.InvalidTeamException;

class ModelTest {
    /**
     * Fills every field a player must have with a valid value, so one later change is the only
     * fault.
     */
    private static Player player(Player p, int slot, int ranking, String faction) {
        p.setType("Human Player");
        p.setName("P" + slot);
        p.setSlot((short) slot);
        p.setRanking(ranking);
        p.setFaction(faction);
        return p;
    }

    /**
     * Starts from a valid slot-0 player, applies the one change and returns the message of the
     * InvalidPlayerException that validate throws.
     */
    private static String playerError(Consumer<Player> change) {
        Player p = player(new Player(), 0, 10, "soviet");
        change.accept(p);
        return assertThrows(InvalidPlayerException.class, p::validate).getMessage();
    }

    @Test
    void playerValidateRejectsEachUnsetField() {
        assertTrue(playerError(p -> p.setType("")).contains("type"));
        assertTrue(playerError(p -> p.setName("")).contains("name"));
        // Slot 8 is rejected.
        assertTrue(playerError(p -> p.setSlot((short) 8)).contains("slot"));
        // -2 is rejected, while -1 passes as "unranked", as the team test below uses it.
        assertTrue(playerError(p -> p.setRanking(-2)).contains("ranking"));
        assertTrue(playerError(p -> p.setFaction("")).contains("faction"));
    }

    @Test
    void teamValidateCountsPlayersAndAveragesRankedOnes() throws Exception {
        // A team with no players fails.
        assertThrows(InvalidTeamException.class, new Team("Allies")::validate);
        Team team = new Team("Allies");
        // Five players, one of them unranked, is too many for a team.
        for (int slot = 0; slot < 5; slot++) team.addPlayer(player(new Player(), slot, slot == 1 ? -1 : 10 * slot, "soviet"));
        assertThrows(InvalidTeamException.class, team::validate);

        Team four = new Team("Axis");
        for (int slot = 0; slot < 4; slot++) four.addPlayer(player(new Player(), slot, slot == 1 ? -1 : 10 * slot, "german"));
        four.validate();
        // Rankings 0, -1, 20 and 30: the unranked -1 is left out, so (0 + 20 + 30) / 3 = 50 / 3.
        assertEquals(50 / 3.0, four.getRankingAverage(), 1e-9);
    }

    @Test
    void matchValidateChecksCountModeMapAndNamesFailingSlot() throws Exception {
        Match match = new Match();
        assertThrows(InvalidMatchException.class, match::validate);
        // getPlayer hands out the match's own Player for a slot, so filling nine of them makes the
        // count invalid.
        for (int slot = 0; slot < 9; slot++) player(match.getPlayer((short) slot), slot, 10, "soviet");
        assertTrue(assertThrows(InvalidMatchException.class, match::validate).getMessage().contains("count"));

        match = new Match();
        player(match.getPlayer((short) 0), 0, 10, "soviet");
        // Slot 3 is a German player with an empty name. It stays hidden until the match-level
        // checks pass.
        player(match.getPlayer((short) 3), 3, 10, "german").setName("");
        // With a valid count the game mode is checked next, then the map, then the players.
        assertTrue(assertThrows(InvalidMatchException.class, match::validate).getMessage().contains("mode"));
        match.setGameMode("victory_point");
        assertTrue(assertThrows(InvalidMatchException.class, match::validate).getMessage().contains("Map"));
        match.setMapPath("scenarios\\mp\\2p_some_map");
        // The player error is reported with the slot it came from.
        assertTrue(assertThrows(InvalidMatchException.class, match::validate).getMessage().contains("slot 3"));
        match.getPlayer((short) 3).setName("P3");
        match.validate();
        // The German player in slot 3 is put into the Axis team.
        assertEquals("P3", match.getAxis().getPlayers().iterator().next().getName());
    }
}
