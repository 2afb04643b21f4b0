/*
 * Boots the server from one configuration file. It starts the designer services, builds an
 * Instance from each instance element, registers each one by name in a shared map that getInstance
 * reads, and stamps the start time. It then builds a Jetty server with a plain HTTP connector, an
 * optional HTTPS connector and three servlets on the root context, and starts it. Every instance
 * is registered before server.start, so requests can look up any configured instance.
 */
package palio;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.w3c.dom.Element;

import palio.config.PalioConfig;
import palio.services.designer.DesignerServices;

/**
 * Starts the server: {@code PalioServer <configuration file>}.
 */
public final class PalioServer {

    /** When the server started. */
    public static Date StartedDate;

    /**
     * Keyed by instance name; an instance whose name repeats an earlier one replaces it.
     */
    private static final Map<String, Instance> INSTANCES = new ConcurrentHashMap<>();

    private PalioServer() {
    }

    /** The instance of that name, or null. */
    public static Instance getInstance(String name) {
        // ConcurrentHashMap throws NullPointerException on a null key, hence the explicit check.
        return name != null ? INSTANCES.get(name) : null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: PalioServer <configuration file>");
            // Exits with status 1 when no configuration path is given; any further arguments are
            // ignored.
            System.exit(1);
        }
        // join blocks the main thread until the Jetty server stops.
        start(args[0]).join();
    }

    /** Reads the configuration, creates its instances and starts the HTTP server. */
    public static Server start(String configPath) throws Exception {
        PalioConfig config = new PalioConfig(configPath);
        DesignerServices.startServer();
        for (Element element : config.getInstances()) {
            Instance instance = new Instance(element);
            INSTANCES.put(instance.getName(), instance);
        }
        StartedDate = new Date();

        Server server = new Server();
        Element http = config.get("http");
        ServerConnector connector = new ServerConnector(server);
        // Without an http element the plain connector listens on 8080. With one, its port
        // attribute must be a number: an absent attribute reads as "", and parseInt then throws
        // NumberFormatException.
        connector.setPort(http != null ? Integer.parseInt(http.getAttribute("port")) : 8080);
        server.addConnector(connector);
        Element https = config.get("https");
        if (https != null) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(https.getAttribute("keyStore"));
            ssl.setKeyStorePassword(https.getAttribute("keyStorePassword"));
            // getAttribute returns "" for an absent attribute, so a trust store is configured only
            // when trustStore is given and non-empty.
            if (!https.getAttribute("trustStore").isEmpty()) {
                ssl.setTrustStorePath(https.getAttribute("trustStore"));
                ssl.setTrustStorePassword(https.getAttribute("trustStorePassword"));
            }
            // the cert module reads the client's certificate when the browser gives one
            ssl.setWantClientAuth(true);
            // puts the client's certificate into the request (javax.servlet.request.X509Certificate)
            HttpConfiguration secureConfig = new HttpConfiguration();
            secureConfig.addCustomizer(new SecureRequestCustomizer());
            ServerConnector secure = new ServerConnector(server, ssl, new HttpConnectionFactory(secureConfig));
            secure.setPort(Integer.parseInt(https.getAttribute("port")));
            server.addConnector(secure);
        }
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // Each servlet class is mapped to one exact path under the root context.
        context.addServlet(html.run.class, "/html.run");
        context.addServlet(html.script.class, "/html.script");
        context.addServlet(html.media.class, "/html.media");
        server.setHandler(context);
        server.start();
        return server;
    }
}
