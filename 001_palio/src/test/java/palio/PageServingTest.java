/*
 * Serves pages through html.run and checks what a request can see and what it is refused. It
 * covers header and body output, query and multipart parameters, the request locale and markup. It
 * also covers error reports naming page, object and position, and the end of a transaction a page
 * leaves open. Pages are made by page(header, body, flag). With the flag false, the page opens
 * only through a checksummed URL. The tests also cover access to a page that needs a privilege,
 * and html.script.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * html.run serving pages: output, parameters, errors, checksum and access.
 */
public class PageServingTest extends ServerTestSupport {

    @BeforeClass
    public static void startServer() throws Exception {
        // The sql module is needed only by the transaction test, which calls it from page code.
        startServer("<module name=\"sql\" class=\"palio.modules.Sql\"/>");
    }

    @Test
    public void pageRunsHeaderAndBodyWithParamsLocaleAndMarkup() throws Exception {
        long id = page("[${current.getLocaleAsString()}]", "${current.getGlobalParam('a')}<% current.getMarkupBuilder().b('bold') %>", true);
        sql("update p_pages set p_mime_type_id = 2 where id = ?", id);
        // The + in a=x+y is decoded to a space, and _Locale=en overrides the instance locale in
        // the header.
        assertEquals("[en]x y<b>bold</b>", get(query(id) + "&a=x+y&_Locale=en"));
        assertEquals(200, status);
        assertTrue(contentType, contentType.startsWith("text/plain"));
        // Without a and _Locale the global param prints null and the header shows pl.
        assertEquals("[pl]null<b>bold</b>", get(query(id))); // the instance's locale
    }

    @Test
    public void multipartFormWithFileReachesCurrent() throws Exception {
        // For a file field, getParam gives the file's name at index 1, while getGlobalParam gives
        // its bytes. They are decoded here as UTF-8.
        long id = page(null, "${current.getGlobalParam('t')}|${current.getParam('f')[1]}|${new String(current.getGlobalParam('f'), 'UTF-8')}", true);
        String form = "--B\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\nhello\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n--B--\r\n";
        assertEquals("hello|a.txt|file body", post(query(id), "multipart/form-data; boundary=B", form.getBytes("UTF-8")));
    }

    @Test
    public void contextIsCopiedAlsoWithoutARunningObject() throws Exception {
        // Builds a Current from another one outside any running object; the copy must still point
        // at the same instance.
        assertEquals("true", run("${new palio.Current(new palio.Current(instance), true).getInstance() == instance}"));
    }

    @Test
    public void unknownInstanceOrPageIsNotFound() throws Exception {
        get("_Instance=nope&_PageID=1");
        assertEquals(404, status);
        get("_Instance=t&_PageID=999999");
        assertEquals(404, status);
    }

    @Test
    public void failingCodeIsReportedWithPageObjectAndPosition() throws Exception {
        // The syntax error is on the third line of the body. The report must give that line and
        // column, plus the page id and an object id one below it.
        long broken = page(null, "<% def a = 1 %>\n<% def b = 2 %>\nc ${ 1 + }", true);
        String out = get(query(broken));
        assertTrue(out, out.contains("Error compiling object"));
        assertTrue(out, Pattern.compile("Page: " + broken + " \\(page" + broken + "\\) \\| Object: " + (broken - 1) + " \\(obj" + (broken - 1)
                + "\\) Line: 3, Col: 8").matcher(out).find());
        long throwing = page(null, "<% throw new IllegalStateException('boom') %>", true);
        out = get(query(throwing));
        assertTrue(out, out.contains("Error executing object") && out.contains("boom") && out.contains("Object: " + (throwing - 1)));
        out = get(query(page(null, "<% assert 1 == 2 %>", true)));
        assertTrue(out, out.contains("Error executing object") && out.contains("assert 1 == 2"));
        // Calls itself without end. The overflow must come back as an execution error in the page
        // output.
        out = get(query(page(null, "<% def f; f = { f() }; f() %>", true)));
        assertTrue(out, out.contains("Error executing object") && out.contains("java.lang.StackOverflowError"));
    }

    @Test
    public void transactionLeftOpenByAPageEndsWithItsRequest() throws Exception {
        sql("create table t_rows (n number)");
        // Starts a transaction and inserts 1 without ever ending it.
        long open = page(null, "<% def s = palio.Groovy.module('sql'); s.transactionStart(); s.transactionAdd('data');"
                + " s.write('insert into t_rows values (1)', null) %>", true);
        long plain = page(null, "<% palio.Groovy.module('sql').write('insert into t_rows values (2)', null) %>", true);
        // The open and plain pages take turns. An open transaction leaking into the next request
        // would let rows of 1 survive or be committed by the plain page.
        for (int i = 0; i < 8; i++) {
            get(query(open));
            get(query(plain));
        }
        // Only 2s remain and there are exactly eight rows. So each insert of 1 was dropped when
        // its request ended, and each plain insert of 2 was kept.
        assertEquals("[[2]]", run("${instance.getPalioConnector().read('select n from t_rows group by n', null)*.toList()}"));
        assertEquals("8", run("${instance.getPalioConnector().read('select n from t_rows', null).size()}"));
    }

    @Test
    public void checksumRefusesMissingOrTamperedQuery() throws Exception {
        // Built with the flag false, so a bare query is expected to be refused with 403.
        long id = page(null, "opened", false);
        get(query(id));
        assertEquals(403, status);
        String url = run("${u.login(" + id + ")}");
        assertEquals("opened", open(url));
        // Inserting a parameter into the signed URL changes the checked text, so the same URL no
        // longer opens.
        open(url.replace("&_SessionID", "&a=1&_SessionID"));
        assertEquals(403, status);
    }

    @Test
    public void protectedPageOpensOnlyForSessionWithItsPrivilege() throws Exception {
        // Prints the id that is then stored as the privilege the page requires; only pat's
        // assignment leads to it.
        String priv = run("<% def id = u.addUser('pat', 'pw'); u.addUser('quinn', 'pw'); def role = u.createRole('viewer', null, null);"
                + " def p = u.createPriv(1L, 'View', 'view', null); u.addPrivToRole(role, p);"
                + " u.addRole(id, role, u.createRegion('hall', null, null)) %>${p}");
        long id = page(null, "secret", true);
        sql("update p_pages set is_protected = 'Y' where id = ?", id);
        sql("insert into p_pages_privs (p_priv_id, p_page_id) values (?, ?)", Long.valueOf(priv), id);
        get(query(id));
        assertEquals(403, status);
        // The following request runs in the session created last. quinn holds nothing that carries
        // the privilege, so the page stays closed.
        run("<% u.createSession('quinn') %>");
        get(query(id));
        assertEquals(403, status);
        run("<% u.createSession('pat') %>");
        assertEquals("secret", get(query(id)));
    }

    @Test
    public void scriptServletServesScriptsOnce() throws Exception {
        assertTrue(get("html.script", "_Instance=t&_fileName=test.js", 0).contains("function palioTest()"));
        assertTrue(contentType, contentType.startsWith("text/javascript"));
        get("html.script", "_Instance=t&_fileName=test.js", PalioServer.StartedDate.getTime());
        assertEquals(304, status);
        get("html.script", "_Instance=t&_fileName=../js/test.js", 0);
        assertEquals(404, status);
        get("html.script", "_Instance=nope&_fileName=test.js", 0);
        assertEquals(404, status);
    }
}
