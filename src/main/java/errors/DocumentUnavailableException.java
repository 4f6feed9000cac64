package errors;

/** Thrown when a WebView has no document to read. */
public class DocumentUnavailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public DocumentUnavailableException() {
        super("The web page has no document");
    }
}
