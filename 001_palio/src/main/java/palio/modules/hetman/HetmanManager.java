/*
 * Caches the parsed processes of one instance by name. getProcess reads a definition from
 * H_PROCESS_TEMPLATES through the palio connector on a miss and keeps the result. DesignerSupport
 * uses read to check that a new definition parses before storing it, then calls forget so the next
 * getProcess rereads it.
 */
package palio.modules.hetman;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import palio.Instance;
import palio.PalioException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.resources.PResources;

/**
 * The processes of an instance: read from h_process_templates on first use and kept until their
 * template is stored again.
 */
public class HetmanManager {

	private final Instance instance;
	private final DesignerSupport designerSupport;
	private final Map<String, Process> processes = new ConcurrentHashMap<String, Process>();

	public HetmanManager(Instance instance) {
		this.instance = instance;
		// The designer support only keeps this manager, to call read and forget later.
		designerSupport = new DesignerSupport(this);
	}

	Instance getInstance() {
		return instance;
	}

	public DesignerSupport getDesignerSupport() {
		return designerSupport;
	}

	public Process getProcess(String name) throws PalioException {
		// Two threads that miss at once may each read and parse the definition. The process put
		// last is kept.
		Process process = processes.get(name);
		if (process == null) {
			Object[] row = instance.getPalioConnector().readLine("select DEFINITION from H_PROCESS_TEMPLATES where NAME = ?", new Object[] {name});
			if (row == null) {
				throw new ProcessException(PResources.get("Module.Hetman.Error.NoProcess") + ": " + name);
			}
			// row[0] is the DEFINITION column of the single row read.
			process = read(name, (String) row[0]);
			processes.put(name, process);
		}
		return process;
	}

	/** The process of the definition. */
	Process read(String name, String xml) throws PalioException {
		try {
			return new Process(instance, xml);
		} catch (PalioException e) {
			// PalioExceptions from the process pass through unchanged. Other failures, such as XML
			// parsing or reflection errors, are wrapped with the process name.
			throw e;
		} catch (Exception e) {
			throw new ProcessException(PResources.get("Module.Hetman.Error.InvalidDefinition") + ": " + name + ": " + e, e);
		}
	}

	/** Drops the process read from an older template. */
	void forget(String name) {
		processes.remove(name);
	}
}
