package palio;

import palio.pelements.PObject;

/**
 * Is told when a request's execution starts, runs an object and finishes.
 */
public interface CurrentListener {

    void executionStarted();

    void willExecuteObject(PObject object);

    void executionFinished();
}
