package palio.compiler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;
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
                throw new PalioException(e.getMessage(), e);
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
        } catch (Exception e) {
            throw new PalioException(e.getMessage(), e);
        }
        return binding.get("result");
    }
}
