package palio.pelements;

import palio.Instance;

/**
 * An element of an instance kept in its database: user, role, privilege, region, page, object.
 */
public abstract class PElement {

    protected final Instance instance;

    protected PElement(Instance instance) {
        this.instance = instance;
    }

    public abstract Long getID();

    /** The value the element is found by besides its id (login, name, code). */
    public abstract Object getIndexedValue();
}
