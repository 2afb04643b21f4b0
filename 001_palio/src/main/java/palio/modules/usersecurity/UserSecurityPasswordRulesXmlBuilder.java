package palio.modules.usersecurity;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import evvotix.commons.builder.Builder;
import palio.Instance;
import palio.modules.UserSecurity;
import palio.pelements.PRole;

/**
 * Builds the password rules from the XML held as the code (TAG) of the object (p_objects) of the
 * given code:
 * <pre>
 * &lt;passwordRules&gt;
 *   &lt;rule minLength="8" minDigits="1" maxAge="90"/&gt;            (no role: the default rule)
 *   &lt;rule role="admin" minLength="12" maxLength="20" minLowerCase="1" minUpperCase="1" minSpecial="1" maxAge="30"/&gt;
 * &lt;/passwordRules&gt;
 * </pre>
 * An attribute left out keeps the value of a new {@link UserSecurityPasswordRule}. Without a
 * default rule the module's {@link UserSecurity#DEFAULT_MODULE_PASSWORD_RULE} is the default.
 */
public class UserSecurityPasswordRulesXmlBuilder implements Builder<UserSecurityPasswordRules> {

	private final String objectCode;

	private final Instance instance;

	public UserSecurityPasswordRulesXmlBuilder(String objectCode, Instance instance) {
		this.objectCode = objectCode;
		this.instance = instance;
	}

	@Override
	public UserSecurityPasswordRules build() {
		try {
			Object[] row = instance.getPalioConnector().readLine("select tag from p_objects where code = ?", new Object[] {objectCode},
					new Object[] {"String"});
			if (row == null || row[0] == null) {
				throw new IllegalStateException("No object " + objectCode + " with the password rules");
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader((String) row[0]))).getDocumentElement();
			UserSecurityPasswordRule defaultRule = UserSecurity.DEFAULT_MODULE_PASSWORD_RULE;
			Map<Long, UserSecurityPasswordRule> roleRules = new HashMap<Long, UserSecurityPasswordRule>();
			NodeList elements = root.getElementsByTagName("rule");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				UserSecurityPasswordRule rule = new UserSecurityPasswordRule(palio.Logger.getLogger(instance, "userSecurity"));
				rule.minLength = number(element, "minLength", rule.minLength);
				rule.maxLength = number(element, "maxLength", rule.maxLength);
				rule.minDigits = number(element, "minDigits", rule.minDigits);
				rule.minLowerCase = number(element, "minLowerCase", rule.minLowerCase);
				rule.minUpperCase = number(element, "minUpperCase", rule.minUpperCase);
				rule.minSpecial = number(element, "minSpecial", rule.minSpecial);
				rule.maxAge = number(element, "maxAge", rule.maxAge);
				String roleName = element.getAttribute("role");
				if (roleName.isEmpty()) {
					defaultRule = rule;
				} else {
					PRole role = instance.getRole(roleName);
					if (role == null) {
						throw new IllegalStateException("No role " + roleName + " for a password rule");
					}
					roleRules.put(role.getID(), rule);
				}
			}
			return new UserSecurityPasswordRules(defaultRule, roleRules);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Can't read the password rules " + objectCode, e);
		}
	}

	private static int number(Element element, String name, int defaultValue) {
		String value = element.getAttribute(name);
		return value.isEmpty() ? defaultValue : Integer.parseInt(value.trim());
	}
}
