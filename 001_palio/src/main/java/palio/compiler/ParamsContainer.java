package palio.compiler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    private static final Pattern POSITION = Pattern.compile("@ line (\\d+), column (\\d+)\\.");

    /** The position of the syntax error the exception (or its cause) tells of, or null. */
    public static ParamsContainer of(Throwable ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            Matcher matcher = POSITION.matcher(String.valueOf(t.getMessage()));
            if (matcher.find()) {
                return new ParamsContainer(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
            }
        }
        return null;
    }
}
