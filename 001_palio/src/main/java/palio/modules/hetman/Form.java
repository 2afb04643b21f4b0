package palio.modules.hetman;

import java.util.Collection;

import palio.PalioException;
import palio.modules.Hetman;

/**
 * The form of a transition or of a group of transitions: its code, or without code the default
 * button of each of its transitions.
 */
public class Form {

	private final String code;
	private final Collection<Transition> transitions;

	Form(String code, Collection<Transition> transitions) {
		this.code = code;
		this.transitions = transitions;
	}

	public Collection<Transition> getTransitions() {
		return transitions;
	}

	public void execute(Object instanceId) throws PalioException {
		if (code != null) {
			ConfigUtils.execute(code, instanceId);
		} else {
			for (Transition t : transitions) {
				Hetman.displayTransitionButton(t.getDestination().getId());
			}
		}
	}
}
