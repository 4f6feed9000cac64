package api;

/**
 * An answer of the online service: its code, a message and the data of the call.
 *
 * @param <T> the type of the data
 */
public class Response<T> {

    private ResponseCode code;
    private String message;
    private T data;

    public Response() {
    }

    public Response(ResponseCode code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public ResponseCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
