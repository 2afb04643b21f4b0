package palio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the server on a free port with an instance "t" (checksum key "k", module user) on its own
 * in-memory database per test class, puts pages into that database and opens them with a client
 * that keeps cookies. Each test starts without cookies.
 */
public abstract class ServerTestSupport {

    /** Page code that binds the user module to u. */
    protected static final String USER = "<% def u = palio.Groovy.module('user') %>";

    private static int databases;
    private static long ids;
    private static Server server;
    private static Connection db;
    private static CookieManager cookies;
    private static String base;

    /** Status and content type of the last response. */
    protected static int status;
    protected static String contentType;

    @BeforeClass
    public static void startServer() throws Exception {
        startServer(config -> config);
    }

    /** Starts the server with more modules (module elements) in the instance "t". */
    protected static void startServer(String modules) throws Exception {
        startServer(config -> config.replace("</instance>", modules + "</instance>"));
    }

    /** Starts the server with more modules in "t" and a second instance "t2" on its database with modules2. */
    protected static void startServer(String modules, String modules2) throws Exception {
        startServer(config -> config.replaceFirst("<instance name=\"t\"(.*)</instance>", "$0<instance name=\"t2\"$1" + modules2 + "</instance>")
                .replaceFirst("</instance>", modules + "</instance>"));
    }

    /**
     * Starts the server with the configuration text as edited. A subclass calls it from its own
     * {@code @BeforeClass public static void startServer()}, which hides this class's.
     */
    protected static void startServer(java.util.function.UnaryOperator<String> edit) throws Exception {
        String url = "jdbc:h2:mem:server" + ++databases + ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
        File config = File.createTempFile("palio", ".xml");
        config.deleteOnExit();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(config), "UTF-8")) {
            writer.write(edit.apply("<server charset=\"UTF-8\"><http port=\"0\"/><instance name=\"t\" checksumKey=\"k\">"
                    + "<connector name=\"palio\" url=\"" + url + "\" user=\"sa\" password=\"\"/>"
                    + "<module name=\"user\" class=\"palio.modules.User\"/></instance></server>"));
        }
        server = PalioServer.start(config.getPath());
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/html.run?";
        db = DriverManager.getConnection(url, "sa", "");
        sql("insert into p_mime_types (id, name, value) values (1, 'html', 'text/html'), (2, 'text', 'text/plain')");
        cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookies);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        CookieHandler.setDefault(null);
        server.stop();
        db.close();
    }

    @Before
    public void clearCookies() {
        cookies.getCookieStore().removeAll();
    }

    protected static void sql(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    private static long object(String code) throws SQLException {
        long id = ++ids;
        sql("insert into p_objects (id, code, name, tag) values (?, ?, ?, ?)", id, "obj" + id, "Object " + id, code);
        return id;
    }

    /**
     * Puts a text/html page (header may be null) into the database; its body object's id is one
     * less than the page's.
     */
    protected static long page(String header, String body, boolean noChecksum) throws SQLException {
        Long headerID = header != null ? object(header) : null;
        long bodyID = object(body);
        long id = ++ids;
        sql("insert into p_pages (id, code, name, p_object_id_header, p_object_id_body, p_mime_type_id, is_protected, no_checksum)"
                + " values (?, ?, ?, ?, ?, 1, 'N', ?)", id, "page" + id, "Page " + id, headerID, bodyID, noChecksum ? "Y" : "N");
        return id;
    }

    protected static String query(long page) {
        return "_Instance=t&_PageID=" + page;
    }

    /** Runs code (u bound to the user module) as a new page without checksum. */
    protected static String run(String code) throws IOException, SQLException {
        return get(query(page(null, USER + code, true)));
    }

    /** Runs code as run does, on the instance "t2". */
    protected static String run2(String code) throws IOException, SQLException {
        return get("_Instance=t2&_PageID=" + page(null, USER + code, true));
    }

    protected static String get(String query) throws IOException {
        return get("html.run", query, 0);
    }

    /** Requests another servlet, with If-Modified-Since when the time is not 0. */
    protected static String get(String servlet, String query, long ifModifiedSince) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base.replace("html.run", servlet) + query).openConnection();
        connection.setIfModifiedSince(ifModifiedSince);
        return read(connection);
    }

    /** Opens an address the server built ("html.run?..."). */
    protected static String open(String url) throws IOException {
        return get(url.substring(url.indexOf('?') + 1));
    }

    protected static String post(String query, String type, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + query).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        status = connection.getResponseCode();
        contentType = connection.getContentType();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in == null) {
                return "";
            }
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }
}
