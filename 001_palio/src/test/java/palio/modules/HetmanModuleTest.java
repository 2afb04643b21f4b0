/*
 * Drives process templates through the hetman module on a running server. Setup adds the module
 * and stores two pages: one creates a template from the posted xml parameter and prints "stored",
 * the other executes the process named by p for instance id. Each test posts a template, then
 * moves an instance by requesting the process page with HTransition, HTransition_<state> or
 * HSubprocess parameters, and compares the view's output. The state view prints state id, message,
 * error message and transitions. Each request reads the state that the one before it stored, and
 * each test uses its own instance ids.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.ServerTestSupport;

/**
 * The process module called from page code on a running server: templates, the state view with its
 * transitions, transitions with privileges, conditions and code, subprocesses and UML conversion.
 */
public class HetmanModuleTest extends ServerTestSupport {

    /**
     * Binds the hetman module to h in run pages.
     */
    private static final String H = "<% def h = palio.Groovy.module('hetman') %>";
    /**
     * Groovy expression for the current state id, read through the module's static execution
     * context.
     */
    private static final String STATE = "palio.modules.Hetman.getProcessExecutionContext().getCurrentState().getId()";
    /** The views: "state|message|errorMessage|transitions", "break|message", "error|exception". */
    private static final String VIEWS = "<stateView><![CDATA[${" + STATE + "}|${message}|${errorMessage}|<% palio.modules.Hetman.displayProcess() %>]]>"
            + "</stateView><breakView><![CDATA[break|${message}]]></breakView><errorView><![CDATA[error|${exception.message}]]></errorView>";
    /**
     * new -> accepted (condition: refused for instance 13 with a message) -> done (own form) -> closed
     * (last, success); new -> rejected (last) in group g with a group form.
     */
    private static final String ORDER = "<process name='order' initial='new'>" + VIEWS
            + "<state id='new'><param name='color'>red</param><group name='g'><form><![CDATA[[g:${instanceId}]]]></form></group>"
            + "<transition destination='accepted' label='Accept'><param name='weight'>3</param><condition><![CDATA[<% result = instanceId == '13'"
            + " ? palio.modules.Hetman.newResult(false, null, 'blocked') : true %>]]></condition></transition>"
            + "<transition destination='rejected' label='Reject' group='g'/></state>"
            + "<state id='accepted'><view>[view]</view><transition destination='done' label='Do'><form>[form]</form></transition></state>"
            + "<state id='done'><transition destination='closed'/></state><state id='closed' last='true' success='true'/>"
            + "<state id='rejected' last='true'/></process>";

    /**
     * Id of the page that creates a template from the posted xml parameter.
     */
    private static long store;
    /**
     * Id of the page that executes process p for instance id.
     */
    private static long process;

    @BeforeClass
    public static void startServer() throws Exception {
        startServer("<module name=\"hetman\" class=\"palio.modules.Hetman\"/>");
        // Both pages are stored once per class; tests post templates to the first and drive
        // instances through the second.
        store = page(null, H + "<% h.createProcessTemplate(palio.modules.Palio.getParam('xml')) %>stored", true);
        process = page(null, H + "<% h.executeProcess(palio.modules.Palio.getParam('p'), palio.modules.Palio.getParam('id')) %>", true);
    }

    private static void store(String xml) throws Exception {
        // Sends the template as the URL-encoded form field xml; the page prints stored only after
        // createProcessTemplate returns without throwing.
        assertEquals("stored", post(query(store), "application/x-www-form-urlencoded", ("xml=" + URLEncoder.encode(xml, "UTF-8")).getBytes("UTF-8")));
    }

    /** The process page's output for the instance, with the extra parameters. */
    private static String step(String name, Object id, String params) throws Exception {
        // Leaves out the id parameter when id is null; trim removes surrounding whitespace before
        // comparison.
        return get(query(process) + "&p=" + name + (id != null ? "&id=" + id : "") + params).trim();
    }

    @Test
    public void templateRunsThroughTransitionsWithConditionAndForm() throws Exception {
        // Instance 1 starts in new. The group form prints [g:1], Accept appears as a button, and
        // Reject, in group g, is not among the listed transitions.
        store(ORDER);
        String shown = step("order", 1, "");
        assertTrue(shown, shown.startsWith("new|null|null|[g:1]"));
        assertTrue(shown, shown.contains("id=\"HTransition_accepted\" name=\"HTransition_accepted\" value=\"Accept\" class=\"HButton\""));
        assertFalse(shown, shown.contains("HTransition_rejected"));
        // The button parameter HTransition_accepted moves the instance to accepted. The output
        // shows the transition's [form] before the state's [view]; (?s) lets \s* match across line
        // breaks.
        assertTrue(step("order", 1, "&HTransition_accepted=Accept").matches("(?s)accepted\\|null\\|null\\|\\[form]\\s*\\[view]"));
        // HTransition=done names the destination directly; done then offers a submit button for
        // closed.
        assertTrue(step("order", 1, "&HTransition=done").startsWith("done|null|null|<input type=\"submit\" id=\"HTransition_closed\""));
    }

    @Test
    public void transitionWithoutPrivilegeIsRefused() throws Exception {
        // Creates two privileges and splits their printed ids: ids[0] is order.approve, ids[1] is
        // order.other.
        Object[] ids = run("${u.createPriv(1L, 'Approve', 'order.approve', null)},${u.createPriv(1L, 'Other', 'order.other', null)}").split(",");
        // The transition names order.other by id and order.approve by name.
        store("<process name='approval' initial='open'>" + VIEWS + "<state id='open'><transition destination='approved' label='Approve'>"
                + "<priv id='" + ids[1] + "'/><priv name='order.approve'/></transition></state><state id='approved'/></process>");
        // With no user session the transition is refused: the state stays open and the error
        // message names approved.
        assertEquals("open|null|The transition is not allowed: approved|", step("approval", 2, "&HTransition=approved"));
        // Creates user boss with a role holding only order.approve and opens a session, whose
        // cookie the shared cookie manager sends with the next request; that privilege alone is
        // expected to allow the transition.
        run("<% def id = u.addUser('boss', 'pw'); def role = u.createRole('approver', null, null); u.addPrivToRole(role, "
                + ids[0] + "L); u.addRole(id, role, null as Long); u.createSession('boss') %>");
        assertEquals("approved|null|null|", step("approval", 2, "&HTransition=approved"));
    }

    @Test
    public void subprocessKeepsItsOwnState() throws Exception {
        // unpaid, paid and failed belong to subprocess payment, which starts in unpaid; the main
        // process starts in new.
        store("<process name='shop' initial='new'>" + VIEWS + "<subprocess name='payment' initial='unpaid'/><state id='new'/>"
                + "<state id='unpaid' subprocess='payment'><transition destination='paid'/><transition destination='failed'/></state>"
                + "<state id='paid' subprocess='payment' last='true' success='true'/><state id='failed' subprocess='payment' last='true'/></process>");
        // Page code used before and after the step, checking whether payment for instance 4 has
        // finished and whether it finished successfully.
        String finished = "${h.isSubprocessFinished('shop', 4L, 'payment')}|${h.isSubprocessFinishedSuccessfully('shop', 4L, 'payment')}";
        // Before any step the subprocess is not finished, and the listing with false is expected
        // as [unpaid, paid].
        assertEquals("false|false|[unpaid, paid]", run(H + finished + "|${h.getSubprocessStates('shop', 'payment', false)}"));
        // HSubprocess selects payment, so paid is shown as its current state.
        assertEquals("paid|null|null|", step("shop", 4, "&HSubprocess=payment&HTransition=paid"));
        // Without HSubprocess the main process is shown, still in new.
        assertEquals("new|null|null|", step("shop", 4, ""));
        // paid is last and success, so the subprocess counts as finished successfully.
        assertEquals("true|true", run(H + finished));
    }

    @Test
    public void umlStateMachineBecomesAProcess() throws Exception {
        // A small XMI state machine: an initial pseudostate i, Draft, Sent and the final state
        // End, with transitions i to Draft, Draft to Sent labelled send, and Sent to End.
        String xmi = "<XMI xmi.version='1.2' xmlns:UML='org.omg.xmi.namespace.UML'><XMI.content><UML:StateMachine xmi.id='m'>"
                + "<UML:Pseudostate xmi.id='i' kind='initial'/><UML:SimpleState xmi.id='a' name='Draft'/><UML:SimpleState xmi.id='b' name='Sent'/>"
                + "<UML:FinalState xmi.id='c' name='End'/>" + transition("i", "a", "") + transition("a", "b", "send") + transition("b", "c", "")
                + "</UML:StateMachine></XMI.content></XMI>";
        // fromUML turns the posted XMI into template XML named uml, with u_ in front of each state
        // id; the page prints that XML.
        String xml = post(query(page(null, "${palio.modules.Hetman.fromUML('uml', 'u_', null, palio.modules.Palio.getParam('xmi'))}", true)),
                "application/x-www-form-urlencoded", ("xmi=" + URLEncoder.encode(xmi, "UTF-8")).getBytes("UTF-8"));
        // The target of the initial pseudostate's transition, Draft, becomes the initial state,
        // and the final state becomes last and success.
        assertTrue(xml, xml.contains("<process initial=\"u_Draft\" name=\"uml\">"));
        assertTrue(xml, xml.contains("<transition destination=\"u_Sent\" label=\"send\"/>"));
        assertTrue(xml, xml.contains("<state id=\"u_End\" label=\"End\" last=\"true\" success=\"true\"/>"));
        // Stores the converted XML, so the template page must accept it.
        store(xml);
        // With true, the result includes u_Draft itself; the false call below leaves out its
        // starting state.
        assertEquals("[u_Draft, u_End, u_Sent]", run(H + "${h.getStatesAfter('uml', 'u_Draft', true).sort()}"));
    }

    /**
     * Builds a UML:Transition whose id joins the source and target ids and which refers to both by
     * idref.
     */
    private static String transition(String source, String target, String name) {
        return "<UML:Transition xmi.id='" + source + target + "' name='" + name + "'><UML:Transition.source><UML:StateVertex xmi.idref='"
                + source + "'/></UML:Transition.source><UML:Transition.target><UML:StateVertex xmi.idref='" + target
                + "'/></UML:Transition.target></UML:Transition>";
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void failedConditionShowsItsMessagesAndKeepsTheState() throws Exception {
        store(ORDER);
        // Instance 13 fails Accept's condition, so the state view already shows the condition's
        // message, blocked, in an HErrorMessage div.
        assertTrue(step("order", 13, "").contains("<div class=\"HErrorMessage\">blocked</div>"));
        // Taking the transition anyway keeps the state at new and prints blocked as errorMessage.
        assertTrue(step("order", 13, "&HTransition=accepted").startsWith("new|null|blocked|"));
    }

    @Test
    public void codeResultsBreakRedirectAndAutoTransition() throws Exception {
        // The target of the redirect; it prints landed.
        long landing = page(null, "landed", true);
        // From a: b breaks after code whose result carries the message saved; c redirects to the
        // landing page through a URL padded with spaces; d sets e as an automatic next transition;
        // x's code sets the result to false.
        store("<process name='flow' initial='a'>" + VIEWS + "<state id='a'>"
                + "<transition destination='b' breakAfterTransition='true'><code><![CDATA[<% result = palio.modules.Hetman.newResult(true, 'saved') %>]]></code></transition>"
                + "<transition destination='c' redirectAfterTransitionURL=' html.run?_Instance=t&amp;_PageID=${" + landing + "} '/>"
                + "<transition destination='d'><code><![CDATA[<% palio.modules.Hetman.setAutoTransition('e') %>]]></code></transition>"
                + "<transition destination='x'><code><![CDATA[<% result = false %>]]></code></transition></state>"
                + "<state id='b'/><state id='c'/><state id='d'><transition destination='e'/></state><state id='e'/><state id='x'/></process>");
        // A false code result keeps the instance in a and lists its transitions again.
        assertTrue(step("flow", 5, "&HTransition=x").startsWith("a|null|null|<input"));
        // breakAfterTransition shows the break view with the result's message instead of the state
        // view.
        assertEquals("break|saved", step("flow", 5, "&HTransition=b"));
        // HttpURLConnection follows the redirect, so the body is the landing page's output.
        assertEquals("landed", step("flow", 6, "&HTransition=c"));
        // After d, the automatic transition moves straight on to e.
        assertEquals("e|null|null|", step("flow", 7, "&HTransition=d"));
    }

    @Test
    public void stateReachedBeforeARefusedAutoTransitionIsStored() throws Exception {
        // The step from a to b sets an automatic transition to c, whose condition always refuses
        // with the message later.
        store("<process name='auto' initial='a'>" + VIEWS + "<state id='a'><transition destination='b'><code><![CDATA["
                + "<% palio.modules.Hetman.setAutoTransition('c') %>]]></code></transition></state><state id='b'><transition destination='c'>"
                + "<condition><![CDATA[<% result = palio.modules.Hetman.newResult(false, null, 'later') %>]]></condition></transition></state>"
                + "<state id='c'/></process>");
        // The automatic transition is refused, so the instance shows b with the error message
        // later.
        assertTrue(step("auto", 9, "&HTransition=b").startsWith("b|null|later|"));
        // A plain request still shows b, so the state reached before the refusal was stored.
        assertTrue(step("auto", 9, "").startsWith("b|null|null|"));
    }

    @Test
    public void exceptionsGoToTheStateOrErrorViewAndRollBack() throws Exception {
        // The transition to b writes a row with id 9 into p_mime_types and then throws a
        // BussinessException; the transition to c throws an IllegalStateException.
        store("<process name='risky' initial='a'>" + VIEWS + "<state id='a'><transition destination='b'><code><![CDATA[<%"
                + " instance.getPalioConnector().write(\"insert into p_mime_types (id, name, value) values (9, 'x', 'x')\", null);"
                + " throw new palio.modules.hetman.exceptions.BussinessException('no stock') %>]]></code></transition>"
                + "<transition destination='c'><code><![CDATA[<% throw new IllegalStateException('boom') %>]]></code></transition></state>"
                + "<state id='b'/><state id='c'/></process>");
        // The business exception appears as the error message in the state view, and the instance
        // stays in a.
        assertTrue(step("risky", 8, "&HTransition=b").startsWith("a|null|no stock|<input"));
        // The row written before the exception is gone, so the transition's writes were rolled
        // back.
        assertEquals("0", run("${instance.getPalioConnector().read('select id from p_mime_types where id = 9', null).size()}"));
        // Any other exception goes to the error view with its message.
        assertEquals("error|boom", step("risky", 8, "&HTransition=c"));
        // An HTransition_ parameter naming an unknown destination also ends in the error view.
        assertTrue(step("risky", 8, "&HTransition_z=1").startsWith("error|No such transition: a -> z"));
        // Without an id parameter, the error view reports the missing instance id.
        assertEquals("error|No process instance id", step("risky", null, ""));
    }

    @Test
    public void definitionQueriesAndTransitionsOutsideTheDispatcher() throws Exception {
        store(ORDER);
        // Reads a state parameter and a transition parameter, source states and the states before
        // and after, then executes accepted for instance 20 directly through the module.
        assertEquals("red|3|[new]|[accepted, done, new]|[closed, done]|true",
                run(H + "${h.getStateParamValue('order', 'new', 'color')}|${h.getTransitionParamValue('order', 'new', 'accepted', 'weight')}"
                + "|${h.getSourceStates('order', 'accepted')}|${h.getStatesBefore('order', 'closed', false).sort()}"
                + "|${h.getStatesAfter('order', 'accepted', false).sort()}|${h.executeTransition('order', 20, 'accepted').isSuccessful()}"));
        // Instance 20 is now in accepted, so a context created for it offers only [done, Do] for a
        // drop list, and done is possible.
        assertEquals("[[done, Do]]|true", run(H + "<% h.createProcessExecutionContext('order', 20, null) %>"
                + "${palio.modules.Hetman.getTransitionsForDropList()}|${palio.modules.Hetman.isTransitionPossible('done')}"));
        // Page that asks for a context parameter and prints the exception message when no context
        // exists.
        long ask = page(null, "<% try { palio.modules.Hetman.getProcessExecutionContextParam('a') } catch (e) { out << e.message } %>", true);
        // In each round, a context created with parameter a by one request must not be visible to
        // the next request, which reports no context.
        for (int i = 0; i < 8; i++) {
            run(H + "<% h.createProcessExecutionContext('order', 20, [a: 1]) %>");
            assertEquals("No process execution context", get(query(ask)));
        }
    }
}
