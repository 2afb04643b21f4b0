package palio.modules;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.compiler.PalioCode;
import palio.modules.core.Module;

/**
 * Provides access to java classes and objects by using reflection.
 * Integrated in master mode.<br><br>
 * Palio uses following type mapping:<br>
 * boolean    -&gt; boolean<br>
 * byte       -&gt; byte<br>
 * char       -&gt; char<br>
 * short      -&gt; short<br>
 * int        -&gt; int<br>
 * long       -&gt; long<br>
 * float      -&gt; float<br>
 * double     -&gt; double<br>
 * boolean[]  -&gt; boolean[]<br>
 * byte[]     -&gt; byte[]<br>
 * char[]     -&gt; char[]<br>
 * short[]    -&gt; short[]<br>
 * int[]      -&gt; int[]<br>
 * long[]     -&gt; long[]<br>
 * float[]    -&gt; float[]<br>
 * double[]   -&gt; double[]<br>
 * Boolean    -&gt; Boolean<br>
 * String     -&gt; String<br>
 * Long       -&gt; Long<br>
 * BigDecimal -&gt; BigDecimal<br>
 * Date       -&gt; java.util.Date<br>
 * Object[]   -&gt; Object[]<br>
 * Map        -&gt; Map<br>
 * HashMap    -&gt; HashMap<br>
 * List       -&gt; List<br>
 * LinkedList -&gt; LinkedList<br>
 * PalioCode  -&gt; PalioCode<br><br>
 * Java source code of a sample palio type extension that wraps Reflect module:<br><br>
 * <pre>public class JavaObject extends Long {
 *     public JavaObject() {
 *             super();
 *     }
 * 
 *     public JavaObject(long value) {
 *         super(value);
 *     }
 * 
 *     public String className() {
 *         String result = "null";
 *         if (value != null) {
 *             try {
 *                 result = (String)module().callStaticMethod("palio.modules.Reflect", "className", new Object[] { value }, new Object[] { null });
 *             } catch (Exception e) {
 *                 thread().print(e);
 *                 throw new RuntimeException("Unable to expose the object, can't find Reflect module");
 *             }
 *         }
 *         return result;
 *     }
 * 
 *     public boolean isNull() {
 *         return value == null;
 *     }
 * 
 *     public boolean isNotNull() {
 *         return value != null;
 *     }
 * 
 *     public Object value() {
 *         return value;
 *     }
 * 
 *     public Object[] createParams(Object params) {
 *         Object[] newParams;
 * 
 *         if (params == null) {
 *             newParams = new Object[] { null, null };
 *         } else if (params instanceof Object[][]) {
 *             Object[][] list = (Object[][])params;
 *             List newList = new LinkedList();
 *             for (int i = 0; i &lt; list.length; i++) {
 *                 Object value = list[i][1];
 *                 if (value != null) {
 *                     newList.add(list[i][0]);
 *                 }
 *             }
 *             newParams = new Object[] { ((String)newList.get(0)).split("::"), newList.subList(1, newList.size()).toArray() };
 *         } else {
 *             Object[] p = (Object[])params;
 *             newParams = new Object[2];
 *             newParams[0] = new Object[p.length - 1];
 *             System.arraycopy(p, 0, newParams[0], 0, p.length - 1);
 *             Object obj = p[p.length - 1];
 *             if (obj instanceof Object[][]) {
 *                 Object[][] list = (Object[][])obj;
 *                 Object[] p2 = new Object[list.length];
 *                 Object[] types2 = new Object[list.length];
 *                 for (int i = 0; i &lt; p2.length; i++) {
 *                     p2[i] = list[i][1];
 *                     types2[i] = list[i][0];
 *                 }
 *                 newParams[1] = p2;
 *                 if (newParams[0] == null) {
 *                     newParams[0] = types2;
 *                 } else {
 *                     Object[] types = new Object[types2.length + 1];
 *                     System.arraycopy(newParams[0], 0, types, 0, types.length);
 *                     System.arraycopy(types2, 0, types, 1, types2.length);
 *                     newParams[0] = types;
 *                 }
 *             } else {
 *                 newParams[1] = obj;
 *             }
 *         }
 * 
 *         return newParams;
 *     }
 * 
 *     public Object callMethod(String method, Object params) {
 *         if (value != null) {
 *             Object[] newParams = createParams(params);
 *             try {
 *                 Reflect reflect = (Reflect)module();
 *                 return callMethod(value, method, (newParams[0] == null) ? null : ((Object[])newParams[0]), (newParams[1] == null) ? null : ((Object[])newParams[1]));
 *             } catch (Exception e) {
 *                 thread().print(e);
 *             }
 *         }
 *         return null;
 *     }
 * 
 *     public void callVoidMethod(String method, Object params) {
 *         if (value != null) {
 *             Object[] newParams = createParams(params);
 *             try {
 *                 Reflect reflect = (Reflect)module();
 *                 callMethod(value, method, (newParams[0] == null) ? null : ((Object[])newParams[0]), (newParams[1] == null) ? null : ((Object[])newParams[1]));
 *             } catch (Exception e) {
 *                 thread().print(e);
 *             }
 *         }
 *     }
 * 
 *     public Object getField(String name) {
 *         if (value != null) {
 *             try {
 *                 Reflect reflect = (Reflect)module();
 *                 return reflect.getField(value, name);
 *             } catch (Exception e) {
 *                 thread().print(e);
 *             }
 *         }
 *         return null;
 *     }
 * 
 *     public JavaObject setField(String name, Object value) {
 *         if (value != null) {
 *             try {
 *                 Reflect reflect = (Reflect)module();
 *                 reflect.setField(value, name, value);
 *             } catch (Exception e) {
 *                 thread().print(e);
 *             }
 *         }
 *         return this;
 *     }
 * }
 * </pre>
 */
public class Reflect extends Module {
    private static final String VERSION = "1.1.1";

    static {
        // Runs once, when this class is first initialized. It makes the module available under the
        // name "reflect" for master instances.
        ModuleManager.registerModule("reflect", Reflect.class, 2,
            Instance.InstanceType.MASTER);
    }

    /**
     * Name-to-Class cache shared by every call on this module. It is preloaded with aliases and
     * grows by one entry per new name resolved.
     */
    private final HashMap<String, Class> classMap = new HashMap<String, Class>(
            128);

    public Reflect(Instance instance, Properties parameters) {
        super(instance, parameters);
        // Short aliases take priority over forName. For example, "Date" means java.util.Date and
        // "List" means java.util.List, not classes from other packages.
        classMap.put("boolean", boolean.class);
        classMap.put("byte", byte.class);
        classMap.put("char", char.class);
        classMap.put("short", short.class);
        classMap.put("int", int.class);
        classMap.put("long", long.class);
        classMap.put("float", float.class);
        classMap.put("double", double.class);
        classMap.put("boolean[]", boolean[].class);
        classMap.put("byte[]", byte[].class);
        classMap.put("char[]", char[].class);
        classMap.put("short[]", short[].class);
        classMap.put("int[]", int[].class);
        classMap.put("long[]", long[].class);
        classMap.put("float[]", float[].class);
        classMap.put("double[]", double[].class);
        classMap.put("Boolean", Boolean.class);
        classMap.put("String", String.class);
        classMap.put("Long", Long.class);
        classMap.put("BigDecimal", BigDecimal.class);
        classMap.put("Date", Date.class);
        classMap.put("Object[]", Object[].class);
        classMap.put("Map", Map.class);
        classMap.put("HashMap", HashMap.class);
        classMap.put("List", List.class);
        classMap.put("LinkedList", LinkedList.class);
        classMap.put("PalioCode", PalioCode.class);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Instantiates a new java object using it's default constructor.
     * 
     * @param className class name to instantiate.
     * @return a new java object.
     * @throws ClassNotFoundException class was not found.
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public Object createObject(String className) throws ClassNotFoundException,
        IllegalAccessException, InstantiationException {
        if (className == null) {
            return null;
        }
        // Needs a public no-argument constructor. A null name returns null rather than throwing.
        return getClass(className).newInstance();
    }

    /**
     * Creates a java object using constructor with specific parameter list.
     * 
     * @param className class to instantiate
     * @param paramTypes array containing java type names
     * @param params array containing constructors paramerter values
     * @return a new java object
     * @throws ClassNotFoundException class was not found.
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public Object createObject(String className, Object[] paramTypes,
        Object[] params) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        if (className == null) {
            return null;
        }
        // getConstructor needs the exact declared parameter types and finds public constructors
        // only. Values in params are then unboxed or widened by newInstance. paramTypes and params
        // must have the same length.
        return getClass(className).getConstructor(getClasses(paramTypes))
                .newInstance(params);
    }

    /**
     * Calls a Java method.
     * 
     * @param object java object on which to invoke the method
     * @param methodName method name
     * @return a value returned by method, or null.
     * @throws NoSuchMethodException method does not exists
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static Object callMethod(Object object, String methodName)
        throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        if (object == null || methodName == null) {
            return null;
        }
        // Finds only a public method with no parameters on the object's runtime class or its
        // supertypes.
        return object.getClass().getMethod(methodName, (Class[]) null).invoke(
                object, (Object[]) null);
    }

    /**
     * Calls a Java method with parameters.
     * 
     * @param object java object on which to invoke the method
     * @param methodName method name
     * @param paramTypes java types of parameters
     * @param params method parameters
     * @return return value of callee method, or null
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws ClassNotFoundException
     */
    public Object callMethod(Object object, String methodName,
        Object[] paramTypes, Object[] params) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException,
            ClassNotFoundException {
        if (object == null || methodName == null) {
            return null;
        }
        // Overloads are chosen only by paramTypes, which must match the declared types exactly.
        // Passing "int" will not find a method declared with long. Only public methods, including
        // inherited ones, are found.
        return object.getClass().getMethod(methodName,
            getClasses(paramTypes)).invoke(object, params);
    }

    /**
     * Calls a static Java method.
     * 
     * @param className class name on which to invoke the method
     * @param methodName method name
     * @return a value returned by method, or null.
     * @throws NoSuchMethodException method does not exists
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws ClassNotFoundException
     */
    public Object callStaticMethod(String className, String methodName)
        throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, ClassNotFoundException {
        if (className == null || methodName == null) {
            return null;
        }
        Class c = getClass(className);
        return c.getMethod(methodName, (Class[]) null).invoke(c,
            (Object[]) null);
    }

    /**
     * Calls a static Java method with parameters.
     * 
     * @param className class name
     * @param methodName method name
     * @param paramTypes java types of parameters
     * @param params method parameters
     * @return return value of callee method, or null
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws ClassNotFoundException
     */
    public Object callStaticMethod(String className, String methodName,
        Object[] paramTypes, Object[] params) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException,
            ClassNotFoundException {
        if (className == null || methodName == null) {
            return null;
        }
        Class c = getClass(className);
        // For a static method the target passed to invoke is ignored. If the named method is an
        // instance method, invoke throws IllegalArgumentException because the Class object is not
        // an instance of it.
        return c.getMethod(methodName, getClasses(paramTypes))
                .invoke(c, params);
    }

    /**
     * Retrieves the value of field.
     * 
     * @param object java object being accessed
     * @param fieldName java object field name
     * @return the value of the field
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws NoSuchFieldException field with specified name does not exist
     * @throws SecurityException the request is denied.
     */
    public Object getField(Object object, String fieldName)
        throws IllegalArgumentException, IllegalAccessException,
            NoSuchFieldException, SecurityException {
        // Unlike callMethod, a null object is not checked here and throws NullPointerException.
        // Only public fields are found. A static field still needs some instance to reach its
        // class.
        return object.getClass().getField(fieldName).get(object);
    }

    /**
     * Sets a value of field.
     * 
     * @param object java object being accessed
     * @param fieldName field name being accessed
     * @param value a value for the field (must match field's type)
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws NoSuchFieldException field with specified name does not exists
     * @throws SecurityException the request is denied.
     */
    public void setField(Object object, String fieldName, Object value)
        throws IllegalArgumentException, IllegalAccessException,
            NoSuchFieldException, SecurityException {
        // The value must be assignable to the field's type. For primitive fields a wrapper is
        // unboxed and may be widened, for example an Integer into a long field.
        object.getClass().getField(fieldName).set(object, value);
    }

    /**
     * Converts a number to java Short type
     * 
     * @param value number to convert
     * @return Short value or null
     */
    public static Object toShort(Number value) {
        // Narrowing keeps only the low 16 bits, for example 70000 becomes 4464 (70000 - 65536).
        return (value != null) ? Short.valueOf(value.shortValue()) : null;
    }

    /**
     * Converts a number to java Integer type
     * 
     * @param value number to convert
     * @return Integer value or null
     */
    public static Object toInteger(Number value) {
        return (value != null) ? Integer.valueOf(value.intValue()) : null;
    }

    /**
     * Converts a number to java Float type
     * 
     * @param value number to convert
     * @return Float value or null
     */
    public static Object toFloat(Number value) {
        return (value != null) ? Float.valueOf(value.floatValue()) : null;
    }

    /**
     * Converts a number to java Double type
     * 
     * @param value number to convert
     * @return Double value or null
     */
    public static Object toDouble(Number value) {
        return (value != null) ? Double.valueOf(value.doubleValue()) : null;
    }

    /**
     * Converts a number to java Byte type
     * 
     * @param value number to convert
     * @return Byte value or null
     */
    public static Object toByte(Number value) {
        // Narrowing keeps only the low 8 bits, for example 300 becomes 44 and 200 becomes -56.
        return (value != null) ? Byte.valueOf(value.byteValue()) : null;
    }

    /**
     * Converts a number to java Character type
     * 
     * @param value number to convert
     * @return Character value or null
     * @see Character
     * @see Character#valueOf
     */
    public static Object toChar(Number value) {
        // Goes through int and then keeps the low 16 bits, for example 65601 becomes 'A' (65601 -
        // 65536 = 65). Fractions are truncated first.
        return (value != null) ? Character.valueOf((char)value.intValue()) : null;
    }

    /**
     * Parses a string to the java Integer object.
     * 
     * @param value string to parse
     * @return an Integer value or null
     */
    public static Object toInteger(String value) {
        // Throws NumberFormatException on text like "1.5", " 12" or values beyond the int range.
        return (value != null) ? Integer.valueOf(value) : null;
    }

    /**
     * Parses a string to the java Float object.
     * 
     * @param value string to parse
     * @return a Float value or null
     */
    public static Object toFloat(String value) {
        return (value != null) ? Float.valueOf(value) : null;
    }

    /**
     * Parses a string to the java Double object.
     * 
     * @param value string to parse
     * @return a Double value or null
     */
    public static Object toDouble(String value) {
        return (value != null) ? Double.valueOf(value) : null;
    }

    /**
     * Parses a string to the java Byte object.
     * 
     * @param value string to parse
     * @return a Byte value or null
     */
    public static Object toByte(String value) {
        // Unlike toByte(Number), this does not wrap around: "200" throws NumberFormatException
        // instead of giving -56.
        return (value != null) ? Byte.valueOf(value) : null;
    }

    /**
     * Returns a first character from string
     * 
     * @param value string
     * @return Character value or null
     */
    public static Object toChar(String value) {
        // An empty string throws StringIndexOutOfBoundsException instead of returning null.
        return (value != null) ? Character.valueOf(value.charAt(0)) : null;
    }

    /**
     * Returns a character at specified position in string.
     * 
     * @param value a string from which to retrieve character
     * @param index zero-based position of a character
     * @return a Character value or null
     */
    public static Object toChar(String value, Long index) {
        // A null index means position 0. The long is cast to int before use, so 4294967296 becomes
        // 0. An index outside the string throws StringIndexOutOfBoundsException.
        return (value != null) ? Character.valueOf(value.charAt((index != null)
            ? (int)index.longValue() : 0)) : null;
    }

    /**
     * Returns the java class name of the object.
     * 
     * @param object object for which to return the class name
     * @return the class name or null
     */
    public static String className(Object object) {
        if (object == null) {
            return null;
        }
        // Returns the binary name, such as "[I" for int[] or "a.B$C" for a nested class. That form
        // is accepted back by getClass through Class.forName.
        return object.getClass().getName();
    }

    /**
     * Resolves a type name for the reflective calls. Aliases from the constructor are found first,
     * so "int" and "int[]" work even though Class.forName rejects them. Any other name must be
     * fully qualified, like "java.util.ArrayList".
     */
    private Class getClass(String className) throws ClassNotFoundException {
        if (className == null) {
            return null;
        }
        Class aClass;
        // The read and the later put are separate locked sections. Two threads missing on the same
        // name may both call forName; the second put only stores the same result again.
        synchronized (classMap) {
            aClass = classMap.get(className);
        }
        if (aClass == null) {
            // A failed lookup throws before anything is cached, so a bad name is retried on every
            // call. Successful lookups stay in the map for the life of the module.
            aClass = Class.forName(className);
            synchronized (classMap) {
                classMap.put(className, aClass);
            }
        }
        return aClass;
    }

    private Class[] getClasses(Object[] classNames)
        throws ClassNotFoundException {
        // A null array becomes a null Class[], which getMethod and getConstructor treat as an
        // empty parameter list.
        if (classNames == null) {
            return null;
        }
        Class[] classes = new Class[classNames.length];
        // Each slot is filled on its own, so the reverse loop still keeps the order of classNames.
        for (int i = classes.length - 1; i >= 0; i--) {
            // Each element must be a String, or this throws ClassCastException. A null element
            // leaves a null slot in the result.
            classes[i] = getClass((String)classNames[i]);
        }
        return classes;
    }
}
