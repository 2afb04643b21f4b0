package evvotix.commons.bind;

import palio.Groovy;
import palio.PalioException;
import palio.modules.Lang;

/*

BindingFault describes a problem encountered while binding a property value:
the property name, its raw value, a fault message and the exception that caused it.

 */

public class BindingFault {

    public static final String FAULT_TYPE_CONVERSION = "conversion";
    public static final String FAULT_TYPE_OTHER = "other";

    private final String propertyName;
    private final Object propertyRawValue;
    private final String message;
    private final Exception cause;

    public BindingFault(String propertyName, Object propertyRawValue, String faultType, Exception cause){
        this.propertyName = propertyName;
        this.propertyRawValue = propertyRawValue;
        this.message = buildBindingFaultMessage(faultType);
        this.cause = cause;
    }

    public String getPropertyName(){
        return this.propertyName;
    }

    public Object getPropertyRawValue(){
        return this.propertyRawValue;
    }

    public String getMessage() {
        return this.message;
    }

    public Exception getCause(){
        return this.cause;
    }

    /*

    Translates the message using the instance's language support module.

     */
    public String getLocalizedMessage() throws PalioException {
        return ((Lang)Groovy.module("lang")).getTranslation(this.message);
    }

    public static String buildBindingFaultMessage(String faultType){
        return BindingFault.class.getName() + "." + faultType;
    }

}
