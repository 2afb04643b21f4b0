/*
 * Holds the state of one execution run: its instance, session, locale, web request and response,
 * query parameters, output writer, error formatter and the stack of object execution contexts.
 * Parameters are kept as name to Object[] arrays; names starting with '@' are routed to the
 * current object context as locals, and every other name goes to the shared global map. The web
 * constructor builds the map from the request, picks the locale, registers the context through
 * Instance.setCurrent and parses multipart uploads, while the copy constructor derives a child
 * context from a parent. addObjectExecutionContext and removeObjectExecutionContext push and pop
 * the stack in pairs, and per-context and per-instance listeners are notified of execution events.
 * Error reports combine instance, session, page, object and stack details into one line that is
 * logged and, when possible, written to the output.
 */
package palio;

import groovy.xml.MarkupBuilder;

import html.ValidParameterReader;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

import palio.compiler.ParamsContainer;
import palio.config.PalioConfig;
import palio.connectors.SQLTransaction;
import palio.modules.Util;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 *  Execution context informations
 *
 */
public final class Current {

    /**
     * Final and passed on to every child context; its locale is the last fallback and its name
     * starts every error message.
     */
    private final Instance instance;

    /**
     * May be null; createSession and setSessionParam create one lazily, and clearSession can drop
     * it.
     */
    private PSession session;

    /**
     * Set to "scheduler" by the constructors that take only an instance, and left null by the
     * error-formatter constructor.
     */
    private String clientType;

    // Web query parameters
    private HashMap<String, Object[]> paramsMap = new HashMap<>();

    private String clientIP;
    private Map<String, String> headers;
    private String queryProtocol;
    private String queryHost;
    private String queryURI;
    private String queryParams;

    /**
     * Only the web-request constructor sets these; the copy constructor does not carry them over,
     * so child and scheduler contexts have null request and response.
     */
    private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * Output
     */
    private OutputStream outputStream;

    /**
     * Target of getMarkupBuilder and of error output; writeError skips formatted output while this
     * is null.
     */
    private PrintWriter writer;

    private ErrorFormatter errorFormatter;

    private Date startTime;

    /**
     * Raw list kept only through setSqlDebug and getSqlDebug; nothing else in this class reads it.
     */
    private LinkedList sqlDebug;

    /**
     * Inherited by child contexts, so a child starts with the parent's last exception.
     */
    private Throwable lastException;

    private PPage page;

    //current object execution context, may be null
    private ObjectExecutionContext object;
    //stack of object execution contexts
    private LinkedList<ObjectExecutionContext> stack = new LinkedList<>();

    /**
     * Created on the first setModuleData with capacity 32, and null until then; child contexts get
     * a shallow copy of it.
     */
    private HashMap<String, Object> moduleData = null;

    /**
     * Starts at 1 and is raised by counterCheck; once it passes 100000 the next check throws.
     */
    private int iteratorCounter;

    private Locale locale;

    /**
     * Copy-on-write lists let listeners be added or removed while an event is being fired without
     * a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<CurrentListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Static and keyed by Instance, so listeners registered here reach every context of that
     * instance, not only the one that added them.
     */
    private static final Map<Instance, CopyOnWriteArrayList<CurrentListener>> staticListenersMap = new ConcurrentHashMap<>();

    /**
     * @return Web query parameters in a structural view (core)
     */
    public Map<String, Object[]> getParams() {
        return paramsMap;
    }


    public Map<String, Object[]> getParamsClone() {
        // Shallow clone: the map is new, but the value arrays are shared with the live map.
        return (Map<String, Object[]>) paramsMap.clone();
    }

    /**
     * @return Stringifed complete list of HTTP params
     */
    public String getParamsAsString() {
        // Builds "name=[{v1}{v2}] " per entry; for example a -> ["x","y"] gives "a=[{x}{y}] ", and
        // entries whose array is null are skipped.
        StringBuilder str = new StringBuilder(3500);
        Object[] values;
        for (Map.Entry<String, Object[]> entry : paramsMap.entrySet()) {
            values = entry.getValue();
            if (values != null) {
                str.append(entry.getKey())
                        .append('=')
                        .append('[');
                for (Object obj : values) {
                    str.append('{')
                            .append(obj)
                            .append('}');
                }
                str.append("] ");
            }
        }
        // A result of exactly 3500 characters is returned whole, while a longer one is cut to its
        // first 3499 characters.
        if (str.length() <= 3500) {
            return str.toString();
        } else {
            return str.substring(0, 3499);
        }
    }

    private MarkupBuilder markupBuilder = null;

    /**
     * Created on the first call and bound to the writer set at that time; a later setWriter does
     * not rebind an existing builder.
     */
    public MarkupBuilder getMarkupBuilder() {
        if (markupBuilder == null) {
            markupBuilder = new MarkupBuilder(writer);
        }

        return markupBuilder;
    }


    /**
     * Construct new execution context reading/copying execution data and parameters from parent context
     * @param org             parent context
     * @param copyGlobalParams forces global parameters to be copied instead of shared
     */
    public Current(Current org, boolean copyGlobalParams) {
        // Each child gets its own start time, while identity, request data and page are copied
        // from the parent by reference.
        this.startTime = new Date();
        this.instance = org.instance;
        this.session = org.session;
        this.clientType = org.clientType;
        this.locale = org.locale;

        //if forced, global parameters copied to new context
        if (copyGlobalParams) {
            // A shared map means setGlobalParam in the child is seen by the parent; the clone is
            // shallow, so the value arrays stay shared either way.
            this.paramsMap = (HashMap<String, Object[]>) org.paramsMap.clone();
        } else {
            this.paramsMap = org.paramsMap;
        }

        this.clientIP = org.clientIP;
        this.headers = org.headers;
        this.queryProtocol = org.queryProtocol;
        this.queryHost = org.queryHost;
        this.queryURI = org.queryURI;
        this.queryParams = org.queryParams;
        this.lastException = org.lastException;

        this.page = org.page;
        //object execution context is from parent context, if it has one
        this.object = org.object != null ? org.object.clone() : null;
        this.stack = (LinkedList<ObjectExecutionContext>) org.stack.clone();
        //module data from parent context
        if (org.moduleData != null) {
            this.moduleData = (HashMap<String, Object>) org.moduleData.clone();
        }
    }

    /**
     * Create new context for object execution with no given request (for example inside situations or scheduler)
     *
     * @param instance
     */
    public Current(Instance instance) {
        // Used where no request exists; the client type becomes "scheduler" and page, session and
        // request stay null, so error messages leave out the page part.
        this(instance, "scheduler");
    }

    public Current(Instance instance, String clientType) {
        this.startTime = new Date();
        this.instance = instance;
        this.locale = instance.getLocale();
        iteratorCounter = 1;
        this.clientType = clientType;
    }

    public Current(Instance instance, String clientType, String clientIP) {
        this(instance, clientType);
        this.clientIP = clientIP;
    }

    /**
     * Create new context for object execution with no given request - only error view is passed
     *
     * @param instance
     */
    public Current(Instance instance, ErrorFormatter formatter) {
        // Same as the scheduler constructor but with a formatter and a null client type, so errors
        // can be written once a writer is set.
        this.startTime = new Date();
        this.instance = instance;
        this.locale = instance.getLocale();
        this.errorFormatter = formatter;
        iteratorCounter = 1;
    }

    /**
     * Create new context for object execution in context of web request
     * @param instance             default object exeution context
     * @param errorFormatter error view object for errors handling
     * @param clientType
     * @param page           object root
     * @param request
     * @param response
     * @param params
     * @param session
     * @param clientIP
     * @param headers
     * @param queryProtocol
     * @param queryHost
     * @param queryURI
     * @param queryParams
     */
    @SuppressWarnings("unchecked")
    public Current(Instance instance, ErrorFormatter errorFormatter, String clientType, PPage page, HttpServletRequest request, HttpServletResponse response,
                   Map params, PSession session, String clientIP, Map<String, String> headers,
                   String queryProtocol, String queryHost, String queryURI, String queryParams) throws PalioException {
        // The locale is chosen in this order: the "_Locale" request parameter (for example "pl"
        // gives new Locale("pl")), then the session locale, then the instance locale.
        this.startTime = new Date();
        this.instance = instance;
        this.session = session;

        //set request, session or application specific locale
        String urlLocale = ValidParameterReader.getParameter(request, "_Locale");

        if (urlLocale != null && !urlLocale.isEmpty()) {
            this.locale = new Locale(urlLocale);
        } else {
            if (session != null) {
                Locale sessionLocale = session.getLocale();
                if (sessionLocale != null) {
                    this.locale = sessionLocale;
                } else {
                    this.locale = instance.getLocale();
                }
            } else {
                this.locale = instance.getLocale();
            }
        }
        this.clientType = clientType;
        this.page = page;

        this.clientIP = clientIP;
        this.headers = headers;
        this.request = request;
        this.response = response;

        // Keys are normalised through ValidParameterReader.getParameterName, and each value is
        // cast to Object[], so the incoming map must hold arrays.
        Map.Entry entry;
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            paramsMap.put(ValidParameterReader.getParameterName((String) entry.getKey()), (Object[]) entry.getValue());
        }

        this.queryProtocol = queryProtocol;
        this.queryHost = queryHost;
        this.queryURI = queryURI;
        this.queryParams = queryParams;

        this.errorFormatter = errorFormatter;

        iteratorCounter = 1;

        // page must be non-null here; because it is set after the request parameters are copied,
        // an incoming "_PageID" is overwritten.
        setGlobalParam("_PageID", page.getID());

        // Registered before the upload is parsed; getErrorMessage reads the session through
        // Instance.getCurrent(), not through this object's field.
        Instance.setCurrent(this);

        if (session != null) {
            session.activate();
        }

        //if is parsing of input commons form needed
        if (ServletFileUpload.isMultipartContent(new ServletRequestContext(request))) {
            parseUploadForm();
        }

    }


    public final Locale getLocale() {
        return locale;
    }

    /**
     * Only the language code is returned, so a pl_PL locale gives "pl".
     */
    public final String getLocaleAsString() {
        return locale.getLanguage();
    }

    /**
     * Builds a locale from a language alone, without country or variant.
     */
    public final void setLocale(String lang) {
        this.locale = new Locale(lang);
    }


    public ErrorFormatter getErrorFormatter() {
        return errorFormatter;
    }

    public void setErrorFormatter(ErrorFormatter errorFormatter) {
        this.errorFormatter = errorFormatter;
    }


    /**
     * Null unless a multipart request was parsed; it keeps every parsed item, including plain form
     * fields.
     */
    private List<FileItem> uploadFormItems = null;

    public List<FileItem> getUploadFormItems() {
        return uploadFormItems;
    }

    private void parseUploadForm() throws PalioException {
        try {
            DiskFileItemFactory itemFactory = new DiskFileItemFactory();
            // Items up to 64 KiB are kept in memory and larger ones go to temporary files,
            // following DiskFileItemFactory behaviour.
            itemFactory.setSizeThreshold(65536);

            //parse request instance
            ServletFileUpload upload = new ServletFileUpload(itemFactory);
            uploadFormItems = upload.parseRequest(request);

            Object[] paramValue;

            for (FileItem item : uploadFormItems) {
                if (item.isFormField()) {
                    // Regular form field request
                    try {
                        // Plain fields are decoded with the configured charset; the first value
                        // makes a one-element array and later ones are appended, so field "a" sent
                        // as x then y gives ["x","y"].
                        Object[] param = paramsMap.get(ValidParameterReader.getParameterName(item.getFieldName()));
                        if (param == null) {
                            paramsMap.put(ValidParameterReader.getParameterName(item.getFieldName()), new Object[]{item.getString(PalioConfig.getCharset())});
                        } else {
                            paramsMap.put(ValidParameterReader.getParameterName(item.getFieldName()), expandArray(param, item.getString(PalioConfig.getCharset())));
                        }

                        // Skips the file handling below for plain fields.
                        continue;
                    } catch (UnsupportedEncodingException e) {
                        throw PalioException.putException(e);
                    }
                }

                // Form item is file name
                String fieldName = ValidParameterReader.getParameterName(item.getFieldName());
                String fileName = ValidParameterReader.getParameterName(item.getName());
                // A file becomes a four-element array: the bytes, the file name with its path
                // removed, the size and the content type.
                paramValue = new Object[]{item.get(), Util.removePath(fileName), item.getSize(), item.getContentType()};
                // A second file under the same field wraps the first array and the new one in a
                // List, stored as the only element; later files are added to that List, so two
                // files on "doc" give [List[{bytes1,...},{bytes2,...}]].
                if (paramsMap.containsKey(fieldName)) {
                    if (paramsMap.get(fieldName)[0] instanceof List) {
                        List<Object[]> oldListValue = ((List<Object[]>) paramsMap.get(fieldName)[0]);
                        oldListValue.add(paramValue);
                    } else {
                        List<Object[]> newListValue = new ArrayList<>();
                        newListValue.add(paramsMap.get(fieldName));
                        newListValue.add(paramValue);
                        paramsMap.put(fieldName, new Object[]{newListValue});
                    }
                } else {
                    paramsMap.put(fieldName, paramValue);
                }
            }

        } catch (FileUploadException e) {
            throw PalioException.putException(e);
        }
    }

    /**
     * Expands array by one new element
     */
    private static Object[] expandArray(Object[] array, Object newValue) {
        // Copies the array into a new one that is one slot longer; for example [a,b] plus c gives
        // [a,b,c].
        int l = array.length;
        Object[] a = new Object[l + 1];
        System.arraycopy(array, 0, a, 0, l);
        a[l] = newValue;
        return a;
    }

    public Instance getInstance() {
        return instance;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setSqlDebug(LinkedList sqlDebug) {
        this.sqlDebug = sqlDebug;
    }

    public LinkedList getSqlDebug() {
        return sqlDebug;
    }

    /**
     * Getter for pointer to argument or local variable given by identifier.
     * Object and execution context must exist.
     *
     * @param name of local variable or arrgument as '@#'
     * @return in case of not defined for current object returns null
     */
    public Object getLocalParam(String name) throws RuntimeException {
        // Requires a current object context; a null name returns null, and an empty name fails in
        // charAt with StringIndexOutOfBoundsException.
        if (object == null) {
            throw new RuntimeException("No object execution context");
        }

        if (name == null) {
            return null;
        }

        // A name without '@' is logged as a warning and then looked up with the prefix added, so
        // "x" reads "@x".
        if (name.charAt(0) != '@') {
            Logger.warn(getErrorMessage("No '@' in method getLocalParam(" + name + ')', null, null, null));
            name = '@' + name;
        }

        return object.getLocal(name);
    }

    /**
     * Setter for pointer to argument or local variable give by identifier
     *
     * @param name Name of local variable or arrgument as '@#'
     * @param value
     * @throws RuntimeException
     */
    public void setLocalParam(String name, Object value) throws RuntimeException {
        if (object == null) {
            throw new RuntimeException("No object execution context");
        }

        // As in getLocalParam, a missing '@' is logged and then added; a null name fails with a
        // NullPointerException here.
        if (name.charAt(0) != '@') {
            Logger.warn(getErrorMessage("No '@' in method setLocalParam(", name, ") in ", object.getObject().toString()), null);
            name = '@' + name;
        }

        object.setLocal(name, value);
    }

    /**
     * Getter for global paramter or its array fisrt (id=0) element
     *
     * @param name
     * @return
     */
    public Object getGlobalParam(String name) {
        // The name is looked up exactly as given, whereas the setters store it under
        // ValidParameterReader.getParameterName(name).
        Object[] param = paramsMap.get(name);
        return param != null ? param[0] : null;
    }

    /**
     * @param name
     * @return null or whole array of values because it can be array of values
     */
    public Object[] getGlobalParamTable(String name) {
        return paramsMap.get(name);
    }

    /**
     * @param name
     * @param value will be stored as array of Object[1]
     */
    public void setGlobalParam(String name, Object value) {
        // Wraps the value in a one-element array; an argument whose static type is Object[] picks
        // the overload below instead.
        paramsMap.put(ValidParameterReader.getParameterName(name), new Object[]{value});
    }

    /**
     * Set any array as global param including internal representation of file parameters
     *
     * @param name
     * @param value
     * @see setGlobalParam(name, Object)
     */
    public void setGlobalParam(String name, Object[] value) {
        paramsMap.put(ValidParameterReader.getParameterName(name), value);
    }

    public void clearGlobalParams() {
        paramsMap.clear();
    }

    /**
     * A '@' name returns the local value; any other name returns only the first element of the
     * global array.
     */
    public Object getUniversalParam(String name) {
        if (name == null) {
            return null;
        }

        if (name.charAt(0) == '@') {
            return getLocalParam(name);
        }

        return getGlobalParam(name);
    }

    public Object[] getUniversalParamTable(String name) {
        if (name == null) {
            return null;
        }

        // Locals must already hold an Object[]; any other value, null included, raises a
        // RuntimeException.
        if (name.charAt(0) == '@') {
            Object value = getLocalParam(name);

            if (value instanceof Object[]) {
                return (Object[]) value;
            } else {
                throw new RuntimeException("Local variable is not a vector: " + name);
            }
        }

        return getGlobalParamTable(name);
    }

    /**
     * The overload is chosen by the argument's static type, whereas setDynamicParam checks the
     * runtime type.
     */
    public void setUniversalParam(String name, Object value) {
        if (name.charAt(0) == '@') {
            setLocalParam(name, value);
        } else {
            setGlobalParam(name, value);
        }
    }

    public void setUniversalParam(String name, Object[] value) {
        if (name.charAt(0) == '@') {
            setLocalParam(name, value);
        } else {
            setGlobalParam(name, value);
        }
    }

    public void setDynamicParam(String name, Object value) {
        if (name.charAt(0) == '@') {
            setLocalParam(name, value);
        } else if (value instanceof Object[]) {
            setGlobalParam(name, (Object[]) value);
        } else {
            setGlobalParam(name, value);
        }
    }

    /**
     * Unlike getUniversalParam, a global name returns the whole value array instead of its first
     * element.
     */
    public Object getDynamicParam(String name) {
        if (name == null) {
            return null;
        }

        if (name.charAt(0) == '@') {
            return getLocalParam(name);
        } else {
            return getGlobalParamTable(name);
        }
    }

    @Deprecated
    public Object[] getParam(String name) {
        return getGlobalParamTable(name);
    }

    @Deprecated
    public void setParam(String name, Object[] value) {
        paramsMap.put(ValidParameterReader.getParameterName(name), value);
    }

    @Deprecated
    public void setParam(String name, Object value) {
        paramsMap.put(ValidParameterReader.getParameterName(name), new Object[]{value});
    }

    @SuppressWarnings("unchecked")
    public Long createSession(PUser user) throws PalioException {

        // With a user, the login builds the session from the current one; without a user, an
        // existing session is reused and otherwise an anonymous one is created.
        if (user != null) {
            session = user.login(clientIP, null, headers, session);
        } else {
            if (session == null) {
                session = new PSession(instance, null, clientIP, null, headers);
            }
        }

        // The cookie is only sent when a response exists, so scheduler contexts get a session
        // without one.
        if (response != null) {
            instance.addCookieSession(response, session);
        }

        return session.getID();
    }

    @SuppressWarnings("unchecked")
    public Long createSessionAdmin(PUser user) throws PalioException {
        // Always replaces the current session with a new one bound to the user, then sets its
        // cookie.
        session = new PSession(instance, user, clientIP, null, headers);
        instance.addCookieSession(response, session);
        return session.getID();
    }

    /**
     * A null argument does nothing; an existing session is dropped only when its ID matches the
     * argument's ID.
     */
    public void clearSession(PSession sessionToCompare) {
        if (sessionToCompare != null) {
            if (session != null) {
                if (session.getID().equals(sessionToCompare.getID())) {
                    session = null;
                }
            } else {
                session = null;
            }
        }
    }


    public PSession getSession() {
        return session;
    }

    public Object getSessionParam(String name) {
        if (session != null) {
            return session.getParam(name);
        } else {
            return null;
        }
    }

    public void setSessionParam(String name, Object value) throws PalioException {
        // Creates an anonymous session first so the value has somewhere to be stored.
        if (session == null) {
            createSession(null);
        }

        session.setParam(name, value);

    }

    public void setSession(PSession session) {
        this.session = session;
    }


    public Throwable getLastException() {
        return lastException;
    }

    public void setLastException(Throwable throwable) {
        lastException = throwable;
    }


    // ----------------------------------------------------------------------
    // error writting
    // ----------------------------------------------------------------------

    /**
     * Write error to log and error view using label
     *
     * @param labelMessage   message by label
     * @param labelExtension parameter of label
     */
    public void writeError(String labelMessage, Object labelExtension) {
        writeError(labelMessage, labelExtension, null, null, null, false);
    }

    public void writeError(String labelMessage, Object labelExtension, String message, Object extension) {
        writeError(labelMessage, labelExtension, message, extension, null, false);
    }

    /**
     * @param labelMessage
     * @param labelExtension
     * @param message
     * @param extension
     * @return joined string od messages and parameters
     */
    private String getErrorMessage(String labelMessage, Object labelExtension, String message, Object extension) {
        // The builder is pre-sized to 512 plus the lengths of the known text parts; IDs, line
        // numbers and the stack trail must fit within that 512 slack.
        Long sessionID = null;
        String labelExtensionString = null;
        String extensionString = null;
        int stringCount = 512;
        // The session comes from the context registered with Instance, which may differ from this
        // object's own session field.
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            sessionID = session.getID();
        }

        if (page != null) {
            String code = page.getCode();
            if (code != null) {
                stringCount += code.length();
            }
        }

        if (object != null) {
            String code = object.getCode();
            if (code != null) {
                stringCount += code.length();
            }
        }

        stringCount += instance.getName().length();

        if (labelMessage != null) {
            stringCount += labelMessage.length();
        }

        if (labelExtension != null) {
            labelExtensionString = labelExtension.toString();
            stringCount += labelExtensionString.length();
        }

        // The extension is only counted and appended when a message is present.
        if (message != null) {
            stringCount += message.length();

            if (extension != null) {
                extensionString = extension.toString();
                stringCount += extensionString.length();
            }
        }

        StringBuilder buf = new StringBuilder(stringCount);
        // Produces for example "Instance X | SessionID: 5 | Page: 3 (home) | Object: 7 (obj) Line:
        // 2, Col: 4 | Stack ->7[2,4] | label".
        buf.append("Instance ").append(instance.getName()).append(" | ");
        if (sessionID != null) {
            buf.append("SessionID: ")
                    .append(sessionID)
                    .append(" | ");
        }

        if (page != null) {
            buf.append("Page: ")
                    .append(page.getID())
                    .append(" (")
                    .append(page.getCode())
                    .append(") | ");
        }

        if (object != null) {
            buf.append("Object: ")
                    .append(object.getID())
                    .append(" (")
                    .append(object.getCode())
                    .append(')');
            ParamsContainer actual = object.getActual();
            if (actual != null) {
                buf.append(" Line: ")
                        .append(actual.getLine())
                        .append(", Col: ")
                        .append(actual.getColumn());
            }

            buf.append(" | Stack ");
            for (ObjectExecutionContext curr : stack) {
                buf.append("->")
                        .append(curr.getID());
                actual = curr.getActual();
                if (actual != null) {
                    buf.append('[')
                            .append(actual.getLine())
                            .append(',')
                            .append(actual.getColumn())
                            .append(']');
                }
            }
        }

        // A null labelMessage is appended as the text "null".
        buf.append(" | ")
                .append(labelMessage);

        if (labelExtension != null) {
            buf.append(labelExtensionString);
        }

        if (message != null) {
            buf.append(" | ")
                    .append(message);
            if (extension != null) {
                buf.append(extensionString);
            }
        }

        // Reports when the estimate was too small, giving the real and reserved sizes; the message
        // itself is still returned whole.
        if (buf.length() > stringCount) {
            Logger.fatal(instance, "Current log count: " + buf.length() + ", reserved: " + stringCount);
        }

        return buf.toString();
    }

    private static String getLogger(Throwable ex) {
        // Uses a PalioException's own logger name when it has one, otherwise the fixed default
        // name below.
        if (ex instanceof PalioException) {
            String logger = ((PalioException) ex).getLogger();
            if (logger != null) {
                return logger;
            }
        }

        return "evvotix.error";
    }

    public void writeError(String labelMessage, Object labelExtension, String message, Object extension, Throwable exception, boolean stackTrace) {
        writeError(labelMessage, labelExtension, message, extension, exception, getLogger(exception), stackTrace);
    }

    public void writeError(String labelMessage, Object labelExtension, String message, Object extension, Throwable exception, String logger, boolean stackTrace) {
        String result = getErrorMessage(labelMessage, labelExtension, message, extension);

        String error = null;
        // For a SQLException the vendor error code is put in front, giving "<code> : <exception
        // text>".
        if (exception != null) {
            if (exception instanceof SQLException) {
                error = ((SQLException) exception).getErrorCode() + " : " + exception.toString();
            } else {
                error = exception.toString();
            }

            Logger.getLogger(instance, logger).error(result + " (" + error + ')', exception);
        } else {
            Logger.getLogger(instance, logger).error(result);
        }

        // Formatted output needs both a writer and a formatter; stackTrace passes the exception
        // itself, otherwise the error text, which is null when there was no exception.
        try {
            if (writer != null) {
                if (errorFormatter != null) {
                    if (stackTrace) {
                        errorFormatter.writeError(writer, result, exception);
                    } else {
                        errorFormatter.writeError(writer, result, error);
                    }
                }
            }
        } catch (Throwable exc) {
            Logger.error(instance, "Can't write Error:", exc);
        }
    }

    public PPage getPage() {
        return page;
    }

    public Long getPageID() {
        return page != null ? page.getID() : null;
    }

    public String getPageCode() {
        return page != null ? page.getCode() : null;
    }

    public Long getObjectID() {
        return object == null ? null : object.getID();
    }

    public ObjectExecutionContext getObjectExecutionContext() {
        return object;
    }

    /**
     * The object's level wins unless it is -1, in which case the instance's level is used.
     */
    public int getCompatible() {
        if (object != null) {
            int compatible = object.getCompatible();
            if (compatible != -1) {
                return compatible;
            }
        }

        return instance.getCompatible();
    }

    /**
     * With parameters of length 2 and nr 5, a compatibility level of 6007 or more returns null
     * while a lower one throws; a null nr fails with a NullPointerException.
     */
    public final Object getObjectParam(Long nr) {
        if (object == null) {
            return null;
        }

        Object[] objectParams = object.getParams();
        int index = nr.intValue();

        if (objectParams != null && objectParams.length > index) {
            return objectParams[index];
        }

        if (getCompatible() >= 6007) {
            return null;
        }

        //exception throwed for compatibility
        throw new ArrayIndexOutOfBoundsException();
    }

    public final long getObjectParamsCount() {
        if (object == null) {
            return 0;
        }

        return object.getParamsCount();
    }

    /**
     * Listeners are told before the push, so during the callback the stack still ends with the
     * previous context; each call must be matched by removeObjectExecutionContext.
     */
    public void addObjectExecutionContext(ObjectExecutionContext object) {
        this.object = object;
        fireWillExecuteObject(object.getObject());
        stack.addLast(object);
    }

    /**
     * On an empty stack nothing happens; otherwise the new top, or null, becomes the current
     * object.
     */
    public void removeObjectExecutionContext() {
        if (stack.size() > 0) {
            stack.removeLast();
            object = stack.size() > 0 ? stack.getLast() : null;
        }
    }

    public final String getClientType() {
        return clientType;
    }

    public final String getClientIP() {
        return clientIP;
    }

    public final String getQueryProtocol() {
        return queryProtocol;
    }

    public final String getQueryHost() {
        return queryHost;
    }

    public final String getQueryURI() {
        return queryURI;
    }

    public final String getQueryParams() {
        return queryParams;
    }

    public final void counterCheck() throws PalioException {
        // The old value is compared before it is raised: starting from 1, calls 1 to 100000 pass
        // and call 100001 throws; nothing shown here resets the counter.
        if (iteratorCounter++ > 100000) {
            throw new PalioException(Messages.getLabel("Error.ObjectKink"));
        }
    }

    public final Object getModuleData(String key) {
        return moduleData != null ? moduleData.get(key) : null;
    }

    public final void setModuleData(String key, Object data) {
        if (moduleData == null) {
            moduleData = new HashMap<>(32);
        }
        moduleData.put(key, data);
    }

    /**
     * Gets SQLTransaction for current thread if exsists
     *
     * @return
     * @throws PalioException
     * @see SQLTransaction.get();
     */
    @Deprecated
    public SQLTransaction transactionGet() throws PalioException {
        return SQLTransaction.get();
    }

    @Deprecated
    public SQLTransaction transactionStart() {
        return SQLTransaction.start();
    }

    /**
     * Finishes transaction connected with current thread - @see SQLTransaction.stop();
     */
    @Deprecated
    public void transactionStop() throws PalioException {
        SQLTransaction.stop();
    }

    public void addCurrentListener(CurrentListener listener) {
        listeners.add(listener);
    }

    public void addCurrentStaticListener(CurrentListener listener) {
        if (staticListenersMap.get(instance) != null) {
            staticListenersMap.get(instance).add(listener);
        } else {
            // putIfAbsent keeps a list that another thread may have created in the meantime, and
            // the following get adds to whichever list won.
            staticListenersMap.putIfAbsent(instance, new CopyOnWriteArrayList<CurrentListener>());
            staticListenersMap.get(instance).add(listener);
        }
    }

    public void removeCurrentListener(CurrentListener listener) {
        listeners.remove(listener);
    }

    public void removeCurrentStaticListener(CurrentListener listener) {
        if (staticListenersMap.get(instance) != null) {
            staticListenersMap.get(instance).remove(listener);
        }
    }

    /**
     * Per-context listeners are notified first, then the listeners registered for the instance.
     */
    public void fireExecutionFinished() {
        for (CurrentListener listener : listeners) {
            listener.executionFinished();
        }
        if (staticListenersMap.get(instance) != null) {
            for (CurrentListener listener : staticListenersMap.get(instance)) {
                listener.executionFinished();
            }
        }
    }

    public void fireWillExecuteObject(PObject object) {
        for (CurrentListener listener : listeners) {
            listener.willExecuteObject(object);
        }
        if (staticListenersMap.get(instance) != null) {
            for (CurrentListener listener : staticListenersMap.get(instance)) {
                listener.willExecuteObject(object);
            }
        }
    }

    public void fireExecutionStarted() {
        for (CurrentListener listener : listeners) {
            listener.executionStarted();
        }
        if (staticListenersMap.get(instance) != null) {
            for (CurrentListener listener : staticListenersMap.get(instance)) {
                listener.executionStarted();
            }
        }
    }

    private long uniqueID = 0;

    /**
     * The first call stores the current time T and returns it; every later call returns -T, so a
     * positive result marks the first call.
     */
    public long getUniqueID() {
        if (uniqueID == 0) {
            this.uniqueID = System.currentTimeMillis();
            return uniqueID;
        }
        return -uniqueID;
    }
}
