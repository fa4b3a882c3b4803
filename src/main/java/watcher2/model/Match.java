/*
 * Gathers the data read for one match: players keyed by slot, map path, victory-condition name and
 * two times of day. It checks that this data is complete before use. Fields are filled piecemeal
 * through the setters and getPlayer. validate then checks counts and fields, validates each player
 * and splits the players into Allies and Axis teams. getAllies and getAxis return null until
 * validate has reached the team split, while getMapName and getGameMode turn the stored
 * underscore-separated names into capitalized words.
 */
package watcher2.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

import watcher2.exception.InvalidMatchException;
import watcher2.exception.InvalidPlayerException;
import watcher2.exception.InvalidTeamException;

public class Match {
    private Date matchStartedTime;
    private Date gameScenarioTime;
    /**
     * Keyed by slot; the initial capacity of 8 matches the upper limit that validate enforces.
     */
    private Map<Short, Player> players = new HashMap<Short, Player>(8);
    private String mapPath = "";
    private String gameMode = "";
    private Team allies;
    private Team axis;

    public Map<Short, Player> getPlayers() {
        return players;
    }

    /**
     * Creates and stores an empty Player for an unseen slot, so log lines can fill in one player's
     * fields in any order; each new slot also raises the count that validate checks.
     */
    public Player getPlayer(short slot) {
        Player player = players.get(slot);
        if (player == null) {
            player = new Player();
            players.put(slot, player);
        }
        return player;
    }

    /**
     * Checks run in order and stop at the first failure: player count in 1..8, non-empty game mode
     * and map path, each player, then the team split. Player and team failures are rethrown as
     * InvalidMatchException carrying the cause's message.
     */
    public void validate() throws InvalidMatchException {
        if (players.size() < 1 || players.size() > 8) {
            throw new InvalidMatchException("Player count isn't in range [1,8]. Player count: " + players.size());
        }
        if (gameMode.isEmpty()) {
            throw new InvalidMatchException("Game mode is empty");
        }
        if (mapPath.isEmpty()) {
            throw new InvalidMatchException("Map path is empty");
        }

        // Updated before each player check so the error message names the slot whose player
        // failed.
        short slot = -1;
        try {
            for (Map.Entry<Short, Player> e : players.entrySet()) {
                slot = e.getKey();
                e.getValue().validate();
            }
        } catch (InvalidPlayerException e) {
            throw new InvalidMatchException("Invalid player (slot " + slot + "): " + e.getMessage());
        }

        try {
            setTeams();
        } catch (InvalidTeamException e) {
            throw new InvalidMatchException("Invalid team: " + e.getMessage());
        }
    }

    /**
     * Rebuilds both teams on each call, so a repeated validate does not add players twice. Every
     * player whose isAllies is false goes to Axis.
     */
    private void setTeams() throws InvalidTeamException {
        allies = new Team("Allies");
        axis = new Team("Axis");

        for (Player p : getPlayers().values()) {
            if (p.isAllies()) {
                allies.addPlayer(p);
            } else {
                axis.addPlayer(p);
            }
        }

        allies.validate();
        axis.validate();
    }

    public Team getAllies() {
        return allies;
    }

    public Team getAxis() {
        return axis;
    }

    public String getMapPath() {
        return mapPath;
    }

    public void setMapPath(String mapPath) {
        this.mapPath = mapPath;
    }

    /**
     * Underscores become spaces and each word is capitalized with the rest lowercased:
     * VICTORY_POINTS gives Victory Points.
     */
    public String getGameMode() {
        return WordUtils.capitalizeFully(gameMode.replaceAll("_", " "));
    }

    public void setGameMode(String gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * Keeps the text after the last backslash, then drops everything up to and including the first
     * underscore: maps\pvp\4p_red_river gives 4p_red_river, then red_river, then Red River. With
     * no backslash or no underscore, indexOf returns -1, plus one gives 0, so nothing is cut.
     */
    public String getMapName() {
        String mapUglyName = mapPath.substring(mapPath.lastIndexOf('\\') + 1);
        return WordUtils.capitalizeFully(mapUglyName.substring(mapUglyName.indexOf("_") + 1).replaceAll("_", " "));
    }

    public Date getMatchStartedTime() {
        return matchStartedTime;
    }

    public void setMatchStartedTime(Date matchStartedTime) {
        this.matchStartedTime = matchStartedTime;
    }

    public Date getGameScenarioTime() {
        return gameScenarioTime;
    }

    public void setGameScenarioTime(Date gameScenarioTime) {
        this.gameScenarioTime = gameScenarioTime;
    }
}
