package palio.modules.hetman;

import palio.PalioException;
import palio.connectors.SQLConnectable;

/**
 * Storing process templates (the XML definitions) made by a designer.
 */
public class DesignerSupport {

	private final HetmanManager manager;

	DesignerSupport(HetmanManager manager) {
		this.manager = manager;
	}

	/** Stores the definition under its process name (replacing the one stored) once it reads as a process. */
	public void createProcessTemplate(String xml) throws PalioException {
		String name = manager.read("", xml).getName();
		SQLConnectable connector = manager.getInstance().getPalioConnector();
		connector.write("delete from H_PROCESS_TEMPLATES where NAME = ?", new Object[] {name});
		connector.write("insert into H_PROCESS_TEMPLATES (NAME, DEFINITION) values (?, ?)", new Object[] {name, xml});
		manager.forget(name);
	}
}
