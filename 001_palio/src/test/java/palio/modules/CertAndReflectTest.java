/*
 * Tests the cert module over an HTTPS connector with a client certificate, the reflect module, and
 * the refusal of reflect on a SLAVE instance. Setup generates a self-signed PKCS12 store with
 * keytool and reserves a free port. It then edits the configuration: an https element uses that
 * store as both key and trust store, "t" gets both modules, and a SLAVE instance "s" gets the same
 * connector element, the same modules and userSecurity. The HTTPS test builds a TLS context from
 * the same store, so the client both presents that certificate and trusts the server's.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.ServerTestSupport;

/**
 * The cert module on the HTTPS connector (client certificate) and the reflect module, offered by
 * the MASTER instance "t" and refused by the SLAVE instance "s" (same database).
 */
public class CertAndReflectTest extends ServerTestSupport {

	/**
	 * Prints, joined by '|': whether a certificate came with the request, its entity name, its
	 * validity and whether its encoded form is present.
	 */
	private static final String CERT = "<% def c = palio.Groovy.module('cert') %>${c.isSupplied()}|${c.getEntityName()}|${c.isValid()}|${c.getEncoded() != null}";

	private static File keyStore;
	private static int httpsPort;

	@BeforeClass
	public static void startServer() throws Exception {
		keyStore = File.createTempFile("palio", ".p12");
		// createTempFile leaves an empty file behind; deleting it lets keytool create a new store
		// at that path.
		keyStore.delete();
		keyStore.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// A nonzero exit code fails setup before any server starts.
		assertEquals(0, keytool.waitFor());
		// Binds port 0 to learn a free port, then closes the socket so the server can bind that
		// port for the https element.
		try (ServerSocket socket = new ServerSocket(0)) {
			httpsPort = socket.getLocalPort();
		}
		// The quoted store path followed by its password attribute; replacing "key" with "trust"
		// reuses it for the trust store attributes.
		String store = "\"" + keyStore.getPath() + "\" keyStorePassword=\"secret\"";
		startServer(config -> {
			// Copies the connector element of "t", from "<connector" to its closing "/>", so that
			// "s" uses the same database.
			String connector = config.substring(config.indexOf("<connector"), config.indexOf("/>", config.indexOf("<connector")) + 2);
			String modules = "<module name=\"cert\" class=\"palio.modules.Cert\"/><module name=\"reflect\" class=\"palio.modules.Reflect\"/>";
			// Puts the https element before the instance, appends the modules to "t" and adds "s"
			// after it.
			return config.replace("<instance", "<https port=\"" + httpsPort + "\" keyStore=" + store + " trustStore=" + store.replace("key", "trust")
					+ "/><instance").replace("</instance>", modules + "</instance><instance name=\"s\" type=\"SLAVE\" checksumKey=\"k\">" + connector
					+ modules + "<module name=\"userSecurity\" class=\"palio.modules.UserSecurity\"/></instance>");
		});
	}

	@Test
	public void certificateOfTheClientIsRead() throws Exception {
		// The generated store serves as key material, so the client sends the certificate, and as
		// trust material, so the client accepts the server's self-signed certificate.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + httpsPort + "/html.run?"
				+ query(page(null, CERT, true))).openConnection();
		// Sets the socket factory on this connection only; the JVM's default factory stays
		// unchanged.
		connection.setSSLSocketFactory(ssl.getSocketFactory());
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole body at once.
			assertEquals("true|CN=localhost|true|true", in.useDelimiter("\\A").next());
		}
	}

	@Test
	public void noCertificateWithoutOne() throws Exception {
		// Over plain HTTP no certificate is supplied: the name is null, and validity and encoding
		// are false.
		assertEquals("false|null|false|false", run(CERT));
	}

	@Test
	public void reflectCreatesObjectsAndCallsMethods() throws Exception {
		// Expected: a StringBuilder built from 'ab' and reversed gives ba; Math.max with long
		// parameter types gives 7; the short name 'HashMap' yields java.util.HashMap; toChar of
		// 'xyz' gives x.
		assertEquals("ba|7|java.util.HashMap|x", run("<% def r = palio.Groovy.module('reflect') %>"
				+ "${r.callMethod(r.createObject('java.lang.StringBuilder', ['String'] as Object[], ['ab'] as Object[]), 'reverse')}"
				+ "|${r.callStaticMethod('java.lang.Math', 'max', ['long', 'long'] as Object[], [3L, 7L] as Object[])}"
				+ "|${r.className(r.createObject('HashMap'))}|${r.toChar('xyz')}"));
	}

	@Test
	public void slaveInstanceRefusesReflect() throws Exception {
		// The page prints refused only when asking for reflect on "s" throws a PalioException.
		assertEquals("refused", get("_Instance=s&_PageID=" + page(null, "<% try { palio.Groovy.module('reflect'); out.print('offered') }"
				+ " catch (palio.PalioException e) { out.print('refused') } %>", true)));
	}

	@Test
	public void withoutRulesEveryPasswordPasses() throws Exception {
		// On "s" the test expects an empty password, with null as the second argument, to pass.
		assertEquals("true", get("_Instance=s&_PageID=" + page(null, "${palio.Groovy.module('userSecurity').testRolePassword('', null)}", true)));
	}
}
