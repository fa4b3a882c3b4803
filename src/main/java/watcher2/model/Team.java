/*
 * Groups players keyed by slot and, on validation, checks that one to four are held and averages
 * their set rankings. Call validate before getRankingAverage, which stays -1 until a validate call
 * finds at least one ranked player.
 */
package watcher2.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import watcher2.exception.InvalidTeamException;

public class Team {

	private Map<Short, Player> players = new HashMap<>(4);
	private double rankingAverage = -1;
	private String name;
	
	public Team(String name) {
		setName(name);
	}
	
	public void addPlayer(Player p) {
		// A player whose slot is already present replaces the earlier one, so each slot counts
		// once toward the size check.
		players.put(p.getSlot(), p);
	}
	
	public void validate() throws InvalidTeamException {
		
		// Player count between [1,4], so the team is playable
		if (!(players.size() >= 1 && players.size() <= 4))
			throw new InvalidTeamException("Team '" + getName() + "' player count isn't in range [1,4]. Player count: " + players.size());
		
		// Set the team's ranking average. Counts players ranking only, if ranking != -1
		{
			int rankingCount = 0;
			int rankingSum = 0;
			for (Player p : players.values()) {
				if (p.getRanking() == -1) continue;
				rankingSum += p.getRanking();
				rankingCount++;
			}
			
			if (rankingCount > 0) {
				// 1D forces floating division: rankings 3 and 4 give 3.5, not 3.
				rankingAverage = 1D*rankingSum/rankingCount;
			}
			
		}
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getRankingAverage() {
		return rankingAverage;
	}
	
	public Collection<Player> getPlayers() {
		return players.values();
	}
}
