package api;

/**
 * Receives the answer of a call to the online service, on the JavaFX thread.
 *
 * @param <T> the type of the answer's data
 */
@FunctionalInterface
public interface ResponseCallback<T> {

    /**
     * @param response the answer, or null when the server could not be reached
     */
    void onResponse(Response<T> response);
}
