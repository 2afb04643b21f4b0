/*
 * Holds the state of one run of a PObject: the parameter array it was called with, a map of local
 * variables and the code position last reached. clone gives a copy with its own locals map, so
 * locals set on one copy don't show in the other. The object, the parameter array and the position
 * are shared between the copies.
 */
package palio;

import java.util.HashMap;

import palio.compiler.ParamsContainer;
import palio.pelements.PObject;

/**
 * One running object: its parameters, local variables and the position reached.
 */
public final class ObjectExecutionContext implements Cloneable {

    private final PObject object;
    private final Object[] params;
    private HashMap<String, Object> locals = new HashMap<>();
    private ParamsContainer actual;

    public ObjectExecutionContext(PObject object, Object[] params) {
        this.object = object;
        this.params = params;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ObjectExecutionContext clone() {
        try {
            ObjectExecutionContext copy = (ObjectExecutionContext) super.clone();
            // HashMap.clone is shallow: only the map is new, so a value object changed in place is
            // seen by both copies.
            copy.locals = (HashMap<String, Object>) locals.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public PObject getObject() {
        return object;
    }

    public Long getID() {
        return object.getID();
    }

    public String getCode() {
        return object.getCode();
    }

    /** The compatibility level of the object's code; -1 means the instance's. */
    public int getCompatible() {
        // Returns -1 for every object.
        return -1;
    }

    public Object[] getParams() {
        return params;
    }

    public long getParamsCount() {
        // A null parameter array counts as zero parameters.
        return params == null ? 0 : params.length;
    }

    public Object getLocal(String name) {
        return locals.get(name);
    }

    public void setLocal(String name, Object value) {
        locals.put(name, value);
    }

    /** The position reached in the code, or null. */
    public ParamsContainer getActual() {
        return actual;
    }

    public void setActual(ParamsContainer actual) {
        this.actual = actual;
    }
}
