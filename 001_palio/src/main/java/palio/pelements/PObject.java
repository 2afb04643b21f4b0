package palio.pelements;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.ParamsContainer;

/**
 * An object: a named piece of page code (p_objects.TAG).
 */
public class PObject extends PElement {

    private final Long id;
    private final String code;
    private final String name;
    private final String tag;

    private PObject(Instance instance, Long id, String code, String name, String tag) {
        super(instance);
        this.id = id;
        this.code = code;
        this.name = name;
        this.tag = tag;
    }

    /** The object of that id, or null. */
    public static PObject load(Instance instance, Long id) throws PalioException {
        Object[] row = instance.getPalioConnector().readLine("select code, name, tag from p_objects where id = ?", new Object[] {id},
                new Object[] {"String", "String", "String"});
        return row == null ? null : new PObject(instance, id, (String) row[0], (String) row[1], (String) row[2]);
    }

    @Override
    public Long getID() {
        return id;
    }

    @Override
    public Object getIndexedValue() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Runs the object's code into the current writer, in a new object execution context. The first
     * failure is reported (logged and written through the error formatter) where it happens, with
     * the object and, for compile errors, the line and column; it then reaches the caller.
     */
    public Object execute(Current current, Object[] params) throws PalioException {
        ObjectExecutionContext context = new ObjectExecutionContext(this, params);
        current.addObjectExecutionContext(context);
        try {
            return PalioCode.compile(tag != null ? tag : "").execute(current, null);
        } catch (PalioException e) {
            Throwable last = current.getLastException();
            if (last == null || (e != last && e.getCause() != last)) {
                current.setLastException(e);
                context.setActual(ParamsContainer.of(e));
                current.writeError(Messages.getLabel(context.getActual() != null ? "Error.Compile" : "Error.Execute"), null, null, null, e, false);
            }
            throw e;
        } finally {
            current.removeObjectExecutionContext();
        }
    }

    @Override
    public String toString() {
        return "PObject " + id + " (" + code + ')';
    }
}
