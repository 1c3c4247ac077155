/*
 * Checked exception that carries only a message, handed to Exception.
 */
package exceptions;

public class FailedResponseException extends Exception {
    public FailedResponseException(String errorMessage) {
        super(errorMessage);
    }
}
