package palio.modules.hetman;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Transitions of a state shown together by one form (or, without a form, each on its own).
 */
public class TransitionsGroup {

	private final Collection<Transition> transitions = new ArrayList<Transition>();
	private final Form form;

	TransitionsGroup(String formCode) {
		form = formCode != null ? new Form(formCode, transitions) : null;
	}

	/** The group's form, null when it has none. */
	public Form getForm() {
		return form;
	}

	public Collection<Transition> getTransitions() {
		return transitions;
	}
}
