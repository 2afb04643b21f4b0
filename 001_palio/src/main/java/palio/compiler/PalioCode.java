package palio.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import groovy.lang.GroovyShell;
import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.syntax.SyntaxException;
import palio.Current;
import palio.PalioException;

/**
 * Compiled code of an object: a template (text, ${expr}, &lt;% statements %&gt;) that writes to
 * the current writer.
 */
public final class PalioCode {

    private static final SimpleTemplateEngine ENGINE = new SimpleTemplateEngine(PalioCode.class.getClassLoader());
    private static final Map<String, PalioCode> COMPILED = new ConcurrentHashMap<>();

    private final Template template;

    private PalioCode(Template template) {
        this.template = template;
    }

    /**
     * The compiled form of the source (compiled once per distinct source).
     *
     * @throws PalioException on a syntax error (its cause tells the position)
     */
    public static PalioCode compile(String source) throws PalioException {
        PalioCode code = COMPILED.get(source);
        if (code == null) {
            try {
                code = new PalioCode(ENGINE.createTemplate(source));
            } catch (Exception e) {
                throw new PalioException(sourceError(source, e), e);
            }
            COMPILED.put(source, code);
        }
        return code;
    }

    /**
     * Runs the code into the current writer. The binding holds out, instance, current and the
     * given variables; the value the code assigns to {@code result} is returned.
     */
    public Object execute(Current current, Map<String, Object> variables) throws PalioException {
        Map<String, Object> binding = new HashMap<>();
        if (variables != null) {
            binding.putAll(variables);
        }
        binding.put("instance", current.getInstance());
        binding.put("current", current);
        Writable writable = template.make(binding);
        try {
            writable.writeTo(current.getWriter());
        } catch (Exception | Error e) {
            throw new PalioException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
        return binding.get("result");
    }

    /**
     * The syntax error's message, at its line and column in the source. The engine's script prints
     * text and ${} through out.print(...), where the parser places an error in them at the call; so
     * the error is looked for again in a script made the same way but with out << """...""", whose
     * characters each know their source offset.
     */
    private static String sourceError(String source, Exception error) {
        StringBuilder script = new StringBuilder();
        List<Integer> offsets = new ArrayList<>();
        append(script, offsets, "out<<\"\"\"", 0);
        for (int i = 0; i < source.length(); i++) {
            boolean section = source.startsWith("<%", i), expression = source.startsWith("${", i);
            if (section || expression) {
                int end = section ? source.indexOf("%>", i) : source.indexOf('}', i);
                end = end < 0 ? source.length() : end;
                boolean print = source.startsWith("<%=", i);
                append(script, offsets, section ? print ? "${" : "\"\"\";" : "", i);
                for (int j = i + (print ? 3 : section ? 2 : 0); j < end; j++) {
                    append(script, offsets, String.valueOf(source.charAt(j)), j);
                }
                append(script, offsets, section && !print ? ";\nout<<\"\"\"" : "}", end);
                i = section ? end + 1 : end;
            } else {
                append(script, offsets, source.charAt(i) == '"' ? "\\\"" : String.valueOf(source.charAt(i)), i);
            }
        }
        append(script, offsets, "\"\"\"", source.length());
        try {
            new GroovyShell(PalioCode.class.getClassLoader()).parse(script.toString());
        } catch (MultipleCompilationErrorsException e) {
            SyntaxException syntax = e.getErrorCollector().getSyntaxError(0);
            if (syntax != null) {
                int at = 0;
                for (int line = 1; line < syntax.getStartLine(); line++) {
                    at = script.indexOf("\n", at) + 1;
                }
                int offset = offsets.get(Math.min(at + syntax.getStartColumn() - 1, offsets.size() - 1));
                int lineStart = source.lastIndexOf('\n', offset - 1) + 1;
                int line = source.substring(0, lineStart).split("\n", -1).length;
                return syntax.getOriginalMessage() + " @ line " + line + ", column " + (offset - lineStart + 1) + ".";
            }
        }
        return error.getMessage();
    }

    private static void append(StringBuilder script, List<Integer> offsets, String text, int offset) {
        script.append(text);
        for (int i = 0; i < text.length(); i++) {
            offsets.add(offset);
        }
    }
}
