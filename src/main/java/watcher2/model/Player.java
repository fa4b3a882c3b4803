package watcher2.model;

import watcher2.exception.InvalidPlayerException;

/**
 * One player's data from the log. The defaults (empty strings, slot -1) fail validate until they
 * are set.
 */
public class Player {

	private String type = "", name = "";
	private short slot = -1; // [0,7] check -1 for unset value
	private int ranking = -1; // -1 means no ranking
	private String faction = "";
	private String steamId = "";

	public Player() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public short getSlot() {
		return slot;
	}

	public void setSlot(short slot) {
		this.slot = slot;
	}

	public int getRanking() {
		return ranking;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	public String getFaction() {
		return faction;
	}

	public void setFaction(String faction) {
		this.faction = faction;
	}

	public String getSteamId() {
		return steamId;
	}

	public void setSteamId(String steamId) {
		this.steamId = steamId;
	}
	
	public boolean isAxis() {
		// Only these two exact strings are axis. Anything else, including an empty faction, makes
		// isAllies true.
		if (faction.equals("west_german") || faction.equals("german")) return true;
		return false;
	}
	
	public boolean isAllies() {
		return !isAxis();
	}
	
	/**
	 * Checks whether the member properties are set to valid values.
	 * <p>
	 * Conditions:
	 * <pre>
	 * <code>
	 * this.type == EMPTY                       -> Throw
	 * this.name == EMPTY                       -> Throw
	 * !(0 <= this.slot <= 7)                   -> Throw
	 * this.ranking < -1                        -> Throw
	 * this.faction == EMPTY                    -> Throw
	 * </code>
	 * </pre>
	 * 
	 * @throws InvalidPlayerException
	 */
	public void validate() throws InvalidPlayerException {

		// Condition: this.type == EMPTY -> Throw
		if (type.isEmpty()) {
			throw new InvalidPlayerException("Player type is empty");
		}
		// Condition: this.name == EMPTY -> Throw
		if (name.isEmpty()) {
			throw new InvalidPlayerException("Player name is empty");
		}
		// Condition: !(0 <= this.slot <= 7) -> Throw
		if (!(slot >= 0 && slot <= 7)) {
			throw new InvalidPlayerException("Player slot is not in range [0, 7]. Slot value: " + slot);
		}
		// Condition: this.ranking < -1 -> Throw
		if (ranking < -1) {
			throw new InvalidPlayerException("Player ranking is less than -1. Ranking value: " + ranking);
		}
		// Condition: this.faction == EMPTY -> Throw
		if (faction.isEmpty()) {
			throw new InvalidPlayerException("Player faction is empty");
		}
	}
}
