// Stand-in for the PDF SDK's checked exception (soldebex.Common); the SDK itself is not available.
package soldebex.Common;

public class PDFNetException extends Exception {
    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
