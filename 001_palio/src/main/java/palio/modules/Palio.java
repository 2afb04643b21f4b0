package palio.modules;

import java.io.PrintWriter;
import java.io.StringWriter;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.PalioCode;

/**
 * Parameters and code execution for the modules.
 */
public final class Palio {

    private Palio() {
    }

    /** The current request's parameter ("@name": the running object's local variable). */
    public static Object getParam(String name) {
        return Instance.getCurrent().getUniversalParam(name);
    }

    /** False for null and for an empty text. */
    public static boolean isNotNull(Object value) {
        return value != null && !(value instanceof String && ((String) value).isEmpty());
    }

    /** Runs the code and gives back what it wrote. */
    public static String executeToBuffer(String code) throws PalioException {
        Current current = Instance.getCurrent();
        PrintWriter writer = current.getWriter();
        StringWriter buffer = new StringWriter();
        current.setWriter(new PrintWriter(buffer));
        try {
            PalioCode.compile(code).execute(current, null);
        } finally {
            current.setWriter(writer);
        }
        return buffer.toString();
    }
}
