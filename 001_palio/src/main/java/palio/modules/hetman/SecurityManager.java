package palio.modules.hetman;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

import palio.Instance;
import palio.PalioException;
import palio.modules.User;
import palio.modules.hetman.exceptions.HetmanException;
import palio.resources.PResources;

/**
 * Klasa odpowiedzialna za sprawdzanie uprawnien. Jest uproszczona wersja klasy
 * User z moudlu security, bez rol, itp. mechanizmow.
 */
public class SecurityManager {

	
	private static final String XPATH_ID ="@id";
	private static final String XPATH_NAME ="@name";
	
	private User userModule;
	
	public SecurityManager(Instance instance) throws PalioException{
		this.userModule = ((User)instance.getModule("user"));
	}
	
	/**
	 * Metoda zwraca informacje, czy uzytkownik zalogowany posiada jedno z
	 * podanych uprawnien.
	 * 
	 * @return True jesli brak uprawnien do sprawdzenia lub uzytkownik posiada
	 *         jedno z nich.
	 */
	public boolean hasPriv(Object[] privs) {
		boolean result;
		// A null array means no privilege is required, so access is granted; an empty array is
		// still checked by the user module.
		if (privs == null)
			result = true;
		else {
			User u = getUserModule();

			result = u.hasOneOfPrivsID(privs);
		}

		return result;
	}
	
	/**
	 * Metoda zwraca id zalogowanego uzytkownika.
	 * @return id zalogowanego uzytkownika
	 */
	public Long getLoggedUserId() {
		User u = getUserModule();
		return u.userID();
	}
	
	/**
	 * Pobiera id uprawnien
	 * 
	 * @param node
	 *            wezel definicji uprawnienia w procesie
	 * @return Id uprawnien
	 * @throws XPathExpressionException 
	 * @throws HetmanException 
	 * @throws NumberFormatException 
	 */
	Long getPrivId(Node node) throws XPathExpressionException, HetmanException, PalioException {
		/// robocza zmienna
		User u = null;
		
		String id = ConfigUtils.getXPath().evaluate(XPATH_ID, node);
		
		// A non-empty @id attribute takes precedence over @name; a non-numeric value throws
		// NumberFormatException.
		if (id != null && !id.equals("")) {
			Long parsedId = Long.parseLong(id);

			// weryfikacja czy uprawnienie o podanym ID istnieje
			u = getUserModule();
			// Called only for its check that the privilege exists; the returned value is
			// discarded.
			u.getPriv(parsedId);
			return parsedId;
		}
		
		String name = ConfigUtils.getXPath().evaluate(XPATH_NAME, node);

		// XPath evaluate returns an empty string rather than null for a missing attribute, so a
		// node with neither attribute reaches the final exception.
		if (name != null && !name.equals("")) {
			u = getUserModule();
			return u.getPriv(name);
		}

		throw new HetmanException(PResources.get("Module.Hetman.Error.InvalidPrivsDefinition"));
	}
	
	User getUserModule() {
		return userModule;
	}

}
