/*
 * Checked exception that only passes its message string to Exception.
 */
package watcher2.exception;

public class InvalidPlayerException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPlayerException(String message) {
		super(message);
	}

}
