package unnamed;

/**
 * Stand-in for the ad SDK's base exception (the ad SDK can't be had here): it keeps the server
 * status code.
 */
public class BaseAdException extends Exception {
    public final int serverStatusCode;

    public BaseAdException(String message, Throwable cause, int serverStatusCode) {
        super(message, cause);
        this.serverStatusCode = serverStatusCode;
    }
}
