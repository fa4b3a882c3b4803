/*
 * Checked exception that only passes its message string to Exception.
 */
package watcher2.exception;

public class InvalidTeamException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidTeamException(String message) {
		super(message);
	}

}
