package evvotix.commons.builder;

/**
 * Builds an object from a configuration; each call reads the configuration again.
 */
public interface Builder<T> {

	/** @throws RuntimeException when the configuration cannot be read or is wrong */
	T build();
}
