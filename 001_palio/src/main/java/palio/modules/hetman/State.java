package palio.modules.hetman;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.w3c.dom.Element;

import palio.modules.hetman.exceptions.ProcessException;
import palio.resources.PResources;

/**
 * A state of a process: its view, parameters, groups and the transitions leaving it (by
 * destination state id).
 */
public class State {

	private final String id;
	private final boolean last;
	private final boolean success;
	private final String subprocess;
	private final View view;
	private final Map<String, Object> params;
	private final Map<String, TransitionsGroup> groups = new LinkedHashMap<String, TransitionsGroup>();
	private final Map<String, Transition> transitions = new LinkedHashMap<String, Transition>();
	private final Collection<State> sourceStates = new LinkedHashSet<State>();

	State(Element e) {
		id = e.getAttribute("id");
		last = "true".equals(e.getAttribute("last"));
		success = "true".equals(e.getAttribute("success"));
		subprocess = ConfigUtils.attribute(e, "subprocess");
		view = new View(ConfigUtils.code(e, "view"));
		params = ConfigUtils.params(e);
		for (Element group : ConfigUtils.children(e, "group")) {
			groups.put(group.getAttribute("name"), new TransitionsGroup(ConfigUtils.code(group, "form")));
		}
	}

	/** Reads the transitions of the state's element (all states of the process exist by now). */
	void addTransitions(Process process, Element e) throws Exception {
		for (Element t : ConfigUtils.children(e, "transition")) {
			Transition transition = new Transition(process, this, t);
			transitions.put(transition.getDestination().getId(), transition);
			transition.getDestination().sourceStates.add(this);
			if (transition.getGroup() != null) {
				transition.getGroup().getTransitions().add(transition);
			}
		}
	}

	public String getId() {
		return id;
	}

	public boolean isLast() {
		return last;
	}

	public boolean isSuccess() {
		return success;
	}

	/** The name of the subprocess the state belongs to, null for the main line. */
	String getSubprocess() {
		return subprocess;
	}

	public View getView() {
		return view;
	}

	public Object getParamValue(String name) {
		return params.get(name);
	}

	public Map<String, TransitionsGroup> getGroups() {
		return groups;
	}

	/** The group, null when the state has none of that name. */
	public TransitionsGroup getGroup(String name) {
		return groups.get(name);
	}

	public Map<String, Transition> getTransitions() {
		return transitions;
	}

	/** The transition to the given state. */
	public Transition getTransition(String destinationStateId) throws ProcessException {
		Transition t = transitions.get(destinationStateId);
		if (t == null) {
			throw new ProcessException(PResources.get("Module.Hetman.Error.NoTransition") + ": " + id + " -> " + destinationStateId);
		}
		return t;
	}

	/** The states with a transition to this one. */
	public Collection<State> getSourceStates() {
		return sourceStates;
	}
}
