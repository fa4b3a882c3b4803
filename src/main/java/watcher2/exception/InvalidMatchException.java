/*
 * Checked exception that only passes its message string to Exception.
 */
package watcher2.exception;

public class InvalidMatchException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public InvalidMatchException(String message) {
		super(message);
	}

}
