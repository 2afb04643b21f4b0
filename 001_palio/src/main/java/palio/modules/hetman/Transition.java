/*
 * Builds one transition out of a transition element of a state, at the time State.addTransitions
 * reads it, once every state of the process already exists. ProcessManager later uses the
 * privileges, the condition, the code and the source's subprocess to take it.
 */
package palio.modules.hetman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import palio.modules.hetman.exceptions.ProcessException;
import palio.resources.PResources;

/**
 * A transition from one state to another: its privileges, condition, form, code and parameters.
 */
public class Transition {

	private final State source;
	private final State destination;
	private final String label;
	private final TransitionsGroup group;
	private final Object[] privs;
	private final Condition condition;
	private final Form form;
	private final Condition code;
	private final Map<String, Object> params;
	private final boolean breakAfterTransition;
	private final String redirectAfterTransitionURL;

	Transition(Process process, State source, Element e) throws Exception {
		this.source = source;
		// The destination is found by its id through the process, so it must be a state defined in
		// the same process.
		destination = process.getState(e.getAttribute("destination"));
		label = ConfigUtils.attribute(e, "label");
		String groupName = ConfigUtils.attribute(e, "group");
		group = groupName != null ? source.getGroup(groupName) : null;
		// A group must be declared on the source state; an unknown name stops reading the
		// definition.
		if (groupName != null && group == null) {
			throw new ProcessException(PResources.get("Module.Hetman.Error.NoGroup") + ": " + source.getId() + "/" + groupName);
		}
		List<Long> ids = new ArrayList<Long>();
		for (Element priv : ConfigUtils.children(e, "priv")) {
			ids.add(process.getSecurity().getPrivId(priv));
		}
		// With no priv children the array stays null, so getPrivs reports that no privilege is
		// needed.
		privs = ids.isEmpty() ? null : ids.toArray();
		condition = new Condition(ConfigUtils.code(e, "condition"));
		// This form covers this transition only, while a group's form covers every transition in
		// the group.
		form = new Form(ConfigUtils.code(e, "form"), Collections.singletonList(this));
		// The code is kept as a Condition: ProcessManager runs it after the condition passes, and
		// an unsuccessful Result stops the transition before the state is stored.
		code = new Condition(ConfigUtils.code(e, "code"));
		params = ConfigUtils.params(e);
		// Only the exact text "true" switches this on; a missing attribute gives false.
		breakAfterTransition = "true".equals(e.getAttribute("breakAfterTransition"));
		redirectAfterTransitionURL = ConfigUtils.attribute(e, "redirectAfterTransitionURL");
	}

	State getSource() {
		return source;
	}

	public State getDestination() {
		return destination;
	}

	public String getLabel() {
		return label;
	}

	/** The group, null when the transition is in none. */
	public TransitionsGroup getGroup() {
		return group;
	}

	/** The ids of the privileges of which the user needs one, null when none is needed. */
	public Object[] getPrivs() {
		return privs;
	}

	public Condition getCondition() {
		return condition;
	}

	public Form getForm() {
		return form;
	}

	Condition getCode() {
		return code;
	}

	public Object getParamValue(String name) {
		return params.get(name);
	}

	public boolean isBreakAfterTransition() {
		return breakAfterTransition;
	}

	public String getRedirectAfterTransitionURL() {
		return redirectAfterTransitionURL;
	}
}
