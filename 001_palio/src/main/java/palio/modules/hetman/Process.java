/*
 * Builds a process from its XML in a fixed order: views, then subprocesses, then all states, then
 * every state's transitions, then checks of the initial states, and last the manager object.
 * Transitions are added only after every state is registered, so a transition may lead to a state
 * declared later. Lookups by state or subprocess name throw ProcessException for unknown names.
 * getStatesBefore and getStatesAfter do a breadth-first search over sources or destinations.
 */
package palio.modules.hetman;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import palio.Instance;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.resources.PResources;

/**
 * A process read from its XML definition (see DESIGN.md, "Process definitions"): states,
 * subprocesses, views, its manager and its security.
 */
public class Process {

	private final String name;
	private final String initial;
	private final SecurityManager security;
	private final ProcessManager processManager;
	private final View stateView;
	private final View breakView;
	private final View errorView;
	private final Map<String, State> states = new LinkedHashMap<String, State>();
	private final Map<String, Subprocess> subprocesses = new LinkedHashMap<String, Subprocess>();

	Process(Instance instance, String xml) throws Exception {
		Element root = ConfigUtils.parse(xml);
		name = root.getAttribute("name");
		security = new SecurityManager(instance);
		stateView = new View(ConfigUtils.code(root, "stateView"));
		breakView = new View(ConfigUtils.code(root, "breakView"));
		errorView = new View(ConfigUtils.code(root, "errorView"));
		// Subprocesses are read first so that states can join them by name just below.
		for (Element e : ConfigUtils.children(root, "subprocess")) {
			subprocesses.put(e.getAttribute("name"), new Subprocess(e.getAttribute("name"), e.getAttribute("initial")));
		}
		for (Element e : ConfigUtils.children(root, "state")) {
			State state = new State(e);
			states.put(state.getId(), state);
			if (state.getSubprocess() != null) {
				getSubprocess(state.getSubprocess()).getStates().add(state);
			}
		}
		// In this second pass every state id already resolves, so forward references between
		// states work.
		for (Element e : ConfigUtils.children(root, "state")) {
			states.get(e.getAttribute("id")).addTransitions(this, e);
		}
		// Fails with ProcessException when the root's initial names no declared state.
		initial = getState(root.getAttribute("initial")).getId();
		for (Subprocess s : subprocesses.values()) {
			// The result is discarded; the call only checks that each subprocess's initial state
			// exists.
			getState(s.getInitial());
		}
		String manager = ConfigUtils.attribute(root, "manager");
		// A custom manager class must be a ProcessManager with a public (Process, Instance)
		// constructor. Reflection failures leave the constructor and are wrapped by
		// HetmanManager.read.
		processManager = manager == null ? new ProcessManager(this, instance)
				: (ProcessManager) Class.forName(manager).getConstructor(Process.class, Instance.class).newInstance(this, instance);
	}

	String getName() {
		return name;
	}

	String getInitial() {
		return initial;
	}

	/** Runs one request of the process for the instance (see {@link ProcessDispatcher}). */
	public void executeProcess(Object instanceId, Map<String, Object> contextParams) throws HetmanException {
		// Each request gets its own dispatcher.
		new ProcessDispatcher(this).executeProcess(instanceId, contextParams);
	}

	public ProcessManager getProcessManager() {
		// ProcessManager.selected is called with this process on every call, before the manager is
		// returned.
		ProcessManager.selected(this);
		return processManager;
	}

	public SecurityManager getSecurity() {
		return security;
	}

	public View getStateView() {
		return stateView;
	}

	public View getBreakView() {
		return breakView;
	}

	public View getErrorView() {
		return errorView;
	}

	public State getState(String id) throws ProcessException {
		State state = states.get(id);
		if (state == null) {
			throw new ProcessException(PResources.get("Module.Hetman.Error.NoState") + ": " + name + "/" + id);
		}
		return state;
	}

	/** The subprocess of the name, null for a null name (the main line). */
	public Subprocess getSubprocess(String name) throws ProcessException {
		Subprocess subprocess = subprocesses.get(name);
		// A null name finds no entry and returns null instead of throwing, which stands for the
		// main line.
		if (subprocess == null && name != null) {
			throw new ProcessException(PResources.get("Module.Hetman.Error.NoSubprocess") + ": " + this.name + "/" + name);
		}
		return subprocess;
	}

	public boolean subprcessesEnabled() {
		return !subprocesses.isEmpty();
	}

	/** The states from which the state can be reached. */
	public HashSet<State> getStatesBefore(State state, Boolean includeRefState) {
		return reach(state, includeRefState, true);
	}

	/** The states that can be reached from the state. */
	public HashSet<State> getStatesAfter(State state, Boolean includeRefState) {
		return reach(state, includeRefState, false);
	}

	/**
	 * includeRefState decides alone whether the start state is in the result: TRUE adds it, false
	 * or null removes it even when a cycle reaches it. Example: with A→B→A, getStatesAfter(A,
	 * false) is {B} and getStatesAfter(A, true) is {A, B}.
	 */
	private static HashSet<State> reach(State state, Boolean includeRefState, boolean backwards) {
		HashSet<State> reached = new HashSet<State>();
		Deque<State> todo = new ArrayDeque<State>();
		todo.add(state);
		while (!todo.isEmpty()) {
			State s = todo.poll();
			Collection<State> next = backwards ? s.getSourceStates() : destinations(s);
			for (State n : next) {
				// add is false for a state already reached, so cycles end the search.
				if (reached.add(n)) {
					todo.add(n);
				}
			}
		}
		if (Boolean.TRUE.equals(includeRefState)) {
			reached.add(state);
		} else {
			reached.remove(state);
		}
		return reached;
	}

	private static Collection<State> destinations(State s) {
		// The set keeps one entry when several transitions lead to the same state.
		Collection<State> list = new HashSet<State>();
		for (Transition t : s.getTransitions().values()) {
			list.add(t.getDestination());
		}
		return list;
	}
}
