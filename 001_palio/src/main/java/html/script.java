/*
 * Serves bundled JavaScript files from the resources/js classpath folder for an enabled instance.
 * When the class loads, the static block reads js.xml and preloads each listed script into a
 * shared map. service looks the requested name up in that map and reads any other file on demand.
 * isScriptPath rejects names with a ".." segment before any lookup. Successful responses use the
 * server start time as Last-Modified, so a matching If-Modified-Since gets a 304 with no body.
 */
package html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.PalioServer;
import palio.config.PalioConfig;

public class script extends HttpServlet {
        
        /**
         * Maps a file name, as written in js.xml, to the file's full text. It is filled only by
         * the static block. Files that service reads later are not stored, so they are read again
         * on every request.
         */
        static HashMap<String, String> cache = new HashMap<String, String>();
        
        static {
                try{
                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                DocumentBuilder builder = factory.newDocumentBuilder();
                                InputStream in = script.class.getResourceAsStream("resources/js/js.xml");
                                Document doc = builder.parse(in);
                                NodeList scripts = doc.getElementsByTagName("script");
                                // Each script element is scanned for direct name children. The
                                // trimmed text of a name element's first child node is a path
                                // relative to resources/js.
                                for(int j = 0; j< scripts.getLength(); j++){
                                        NodeList  children = scripts.item(j).getChildNodes();
                                        for(int i=0; i<children.getLength(); i++){
                                                Node child = children.item(i);
                                                if(child instanceof Element){                                           
                                                        Element childElement = (Element)child;
                                                        if("name".equals(childElement.getNodeName())){
                                                                Text text = (Text) childElement.getFirstChild();
                                                                String fileName = text.getData().trim();
                                                                try{
                                                                        // A file that cannot be read is left out of the map,
                                                                        // and service tries to read it again on each
                                                                        // request.
                                                                        cache.put(fileName, readFile(fileName));
                                                                }catch(Exception subEx){
                                                                        // unreadable files are skipped and read on demand
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }catch(IOException ex){
                                // An I/O failure while parsing is logged as a missing js.xml. Any
                                // other exception is printed and logged with its message.
                                Logger.error("js.xml not found");
                        } catch (Exception ex){
                                ex.printStackTrace();
                                Logger.error(ex.getMessage()+" errors during javascript init");
                        } 
        }
        
        //************************ czytanie plikow zawierajacych skrypty ************************
        private static String readFile(String fileName) throws IOException {
                // Lines are read one by one and rejoined with "\n", so CRLF endings become LF and
                // a final newline is always added. For example, "a\r\nb" becomes "a\nb\n".
                StringBuffer strBuffer= new StringBuffer();
                // A missing resource gives a null stream, and the InputStreamReader constructor
                // then throws NullPointerException.
                InputStream inputStream = script.class.getResourceAsStream("resources/js/"+fileName);
                BufferedReader bReader= null;
                try {
                        // zeby calendarium nie bylo ISO, wymaga to zeby zapisywac je jako utf-8
                        bReader= new BufferedReader(new InputStreamReader(inputStream, fileName.startsWith("calendar/") ? "utf-8" : "ISO-8859-2"));
                        String buf;
                        while ((buf= bReader.readLine()) != null) strBuffer.append(buf).append("\n");
                        return strBuffer.toString();
                } finally {
                        // Closing the reader also closes the underlying resource stream.
                        if(bReader != null) bReader.close();
                }
        }
 
        /**
         * Splits on both slash and backslash. It rejects a null name and any segment exactly equal
         * to "..". For example, "calendar/../x.js" fails, while "a..b.js" passes because its only
         * segment is not exactly "..".
         */
        private static boolean isScriptPath(String fileName) {
                if (fileName == null) return false;
                for (String segment : fileName.split("[/\\\\]")) {
                        if (segment.equals("..")) return false;
                }
                return true;
        }

//******************** komunikacja HTTP **************************
protected final void service(HttpServletRequest request, HttpServletResponse response) throws IOException{
        // PRZEKSZTALCENIE PARAMETROW
	request.setCharacterEncoding(PalioConfig.getCharset());
        String instanceName=ValidParameterReader.getParameter(request, "_Instance");
        Thread.currentThread().setName("evvoTix - "+instanceName+" - html.script - "+request.getRemoteAddr());
        try {
        	Instance instance=PalioServer.getInstance(instanceName);
                if (!run.instanceEnabled(instance, request)) {
                        run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance")+instanceName);
                } else {
                        String fileName = ValidParameterReader.getParameter(request, "_fileName");
                        if (!isScriptPath(fileName)) {
                                run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoResource"));
                                Thread.currentThread().setName("Empty-html.script");
                                return;
                        }
                        String content = cache.get(fileName);
                        if (content == null){
                        	content = readFile(fileName);
                        }
                        // getDateHeader returns -1 when the header is absent. -1 / 1000 is 0 in
                        // integer division, which does not match a start time counted in seconds
                        // since the epoch, so the full body is sent.
                        long lastModifiedSince = request.getDateHeader("If-Modified-Since");
                        // Every script shares the server start time as its modification time, so
                        // clients get fresh copies after a restart.
                        long lastModified = PalioServer.StartedDate.getTime();
                        // HTTP dates carry whole seconds only
                        if (lastModified / 1000 == lastModifiedSince / 1000){
                        	response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
										        return;
                        }
                        
                        // wysylanie danych
                        response.setDateHeader("Last-Modified", lastModified);
                        // The content type carries the configured charset, and the writer encodes
                        // with it. The text itself was decoded earlier as UTF-8 or ISO-8859-2.
                        response.setContentType("text/javascript; charset="+PalioConfig.getCharset());
                        PrintWriter out = response.getWriter();
                        out.write(content);
                        out.flush();
                        out.close();
                }
        } catch (NullPointerException ex){
                run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoResource"));
        }
        Thread.currentThread().setName("Empty-html.script");
}

/**
 * Running the class initialises it first, so the printed map shows the scripts preloaded from
 * js.xml.
 */
public static void main(String args[]){
System.out.println("test");
System.out.println("cache should be initialised by now");
System.out.println(cache.toString());        
}
}
