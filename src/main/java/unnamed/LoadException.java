/*
 * Load failure exception that passes its message, cause and server status code straight to
 * BaseAdException.
 */
package unnamed;

public final class LoadException extends BaseAdException {
    public LoadException(String message, Throwable cause, int serverStatusCode) {
       super(message, cause, serverStatusCode);
    }
}
