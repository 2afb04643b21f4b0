package palio.modules.hetman;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A part of a process with its own current state: the states that name it in their subprocess
 * attribute.
 */
public class Subprocess {

	private final String name;
	private final String initial;
	private final Collection<State> states = new ArrayList<State>();

	Subprocess(String name, String initial) {
		this.name = name;
		this.initial = initial;
	}

	String getName() {
		return name;
	}

	String getInitial() {
		return initial;
	}

	public Collection<State> getStates() {
		return states;
	}
}
