package palio.compiler;

import org.codehaus.groovy.syntax.SyntaxException;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;

/**
 * A position in an object's code: line and column.
 */
public final class ParamsContainer {

    private final int line;
    private final int column;

    public ParamsContainer(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    /** The position of the first syntax error in the cause chain, or null. */
    public static ParamsContainer of(Throwable ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof MultipleCompilationErrorsException) {
                Object message = ((MultipleCompilationErrorsException) t).getErrorCollector().getError(0);
                if (message instanceof SyntaxErrorMessage) {
                    t = ((SyntaxErrorMessage) message).getCause();
                }
            }
            if (t instanceof SyntaxException) {
                return new ParamsContainer(((SyntaxException) t).getLine(), ((SyntaxException) t).getStartColumn());
            }
        }
        return null;
    }
}
