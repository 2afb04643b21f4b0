package palio;

import java.io.PrintWriter;

/**
 * Writes an error into the page being produced.
 */
public interface ErrorFormatter {

    void writeError(PrintWriter writer, String message, String error);

    void writeError(PrintWriter writer, String message, Throwable exception);
}
