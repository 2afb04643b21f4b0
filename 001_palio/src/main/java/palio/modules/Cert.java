/*
 * Reads the client certificate chain that the servlet container attaches to the current request
 * and exposes details of its first certificate to scripts. Every public accessor goes through
 * getCertificate, which throws PalioException when the request carries no certificate. The
 * accessors catch failures and return null or FALSE instead of throwing. The module keeps no state
 * of its own; each call reads the current request again.
 */
package palio.modules;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Moduł do obsługi certyfikatów klienta przesłanych w żądaniu.
 */
public final class Cert extends Module {
	private static final String VERSION = "1.0.3";

	static {
		// Registers this class with ModuleManager under the module name cert when the class is
		// loaded.
		ModuleManager.registerModule("cert", Cert.class, 2);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Zwraca certyfikat.
	 * 
	 * @return certyfikat X509
	 * @throws PalioException
	 */
	private static X509Certificate getCertificate() throws PalioException {
		// This is the standard servlet request attribute holding the client's X509Certificate
		// array. Element 0 is the client's own certificate, and the rest of the chain is ignored.
		X509Certificate[] certificates = (X509Certificate[]) palio.Instance
				.getCurrent().getRequest().getAttribute(
						"javax.servlet.request.X509Certificate");
		if (certificates == null) {
			throw new PalioException("Brak certyfikatu w żądaniu");
		}
		return certificates[0];
	}

	/**
	 * Zwraca zakodowaną w DER część TBS certyfikatu.
	 * <p>
	 * Metoda <code>Cert.getEncoded()</code> zwraca <code>byte[]</code>
	 * 
	 * @return zakodowany certyfikat
	 */
	public static byte[] getDerEncoded() {
		try {
			// Any failure here, including a missing certificate or an encoding error, ends in the
			// null return below.
			return getCertificate().getTBSCertificate();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Zwraca tzw. The ASN.1 DER encoded form of this certificate.
	 * <p>
	 * Metoda <code>Cert.getDerEncoded()</code> zwraca
	 * <code>byte[]</code>
	 * 
	 * @return zakodowany certyfikat
	 */
	public static byte[] getEncoded() {
		try {
			return getCertificate().getEncoded();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Zwraca podpis certyfikatu.
	 * 
	 * @return podpis certyfikatu
	 */
	public static byte[] getSignature() {
		try {
			return getCertificate().getSignature();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Zwraca dn zwykle zawierające CN, OU, O, L, ST, C. (cn - czesto imie i
	 * nazwisko).
	 * 
	 * @return nazwa podmiotu
	 */
	public static String getEntityName() {
		try {
			return getCertificate().getSubjectX500Principal().getName();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Zwraca termin wygaśnięcia.
	 * 
	 * @return termin wygaśnięcia
	 */
	public static Date getNotAfter() {
		try {
			return getCertificate().getNotAfter();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Zwraca termin wstępnej ważności.
	 * 
	 * @return termin wstępnej ważności
	 */
	public static Date getNotBefore() {
		try {
			return getCertificate().getNotBefore();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Zwraca czy certyfikat jest dostarczony.
	 * 
	 * @return czy certyfikat dostarczony
	 */
	public static Boolean isSupplied() {
		try {
			// Only the missing-certificate case maps to FALSE; the certificate's contents and
			// dates are not examined.
			getCertificate();
			return Boolean.TRUE;
		} catch (PalioException e) {
		}
		return Boolean.FALSE;
	}

	/**
	 * Zwraca numer seryjny.
	 * 
	 * @return numer seryjny certyfikatu
	 */
	public static String getSerialNumber() {
		try {
			return getCertificate().getSerialNumber().toString();
		} catch (PalioException e) {
		}
		return null;
	}

	/**
	 * Sprawdza czy certyfikat jest aktualny.
	 * 
	 * @return czy jest ważny?
	 */
	public static Boolean isValid() {
		try {
			// checkValidity throws when the current time lies outside the notBefore to notAfter
			// range. The catch turns that, like a missing certificate, into FALSE.
			getCertificate().checkValidity();
			return Boolean.TRUE;
		} catch (Exception e) {
		}
		return Boolean.FALSE;
	}

	/**
	 * Sprawdza czy certyfikat jest aktualny określający datę
	 * <code>Date</code>.
	 * 
	 * @param date
	 *            data ważności certyfikatu
	 * @return czy jest ważny?
	 */
	public static Boolean isValid(Date date) {
		try {
			// Same check against the given date instead of now; for example, a date later than
			// getNotAfter() gives FALSE.
			getCertificate().checkValidity(date);
			return Boolean.TRUE;
		} catch (Exception e) {
		}
		return Boolean.FALSE;
	}

	public Cert(Instance instance, Properties parameters) {
		super(instance, parameters);
	}
}
