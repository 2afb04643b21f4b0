package palio;

/**
 * Is told of changes of an instance's elements.
 */
public interface InstanceListener {

    void handleInstanceEvent(InstanceEvent event) throws PalioException;
}
