/*
 * Converts form text into a BigDecimal, using the language currently selected in the lang module
 * as the locale and an optional format pattern. The text passes through the binder's
 * TrimToNullConverterDecorator before it reaches the beanutils locale converter. A failure to read
 * the current language is rethrown as a beanutils ConversionException.
 */
package evvotix.commons.bind.editor;

import java.beans.PropertyEditorSupport;
import java.math.BigDecimal;
import java.util.Locale;

import evvotix.commons.bind.CommonsBeanUtilsDataBinderImpl;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.locale.converters.BigDecimalLocaleConverter;

import palio.Groovy;
import palio.PalioException;
import palio.modules.Lang;

public class LocaleAwareBigDecimalPropertyEditor extends PropertyEditorSupport {

    private final String pattern;

    public LocaleAwareBigDecimalPropertyEditor(String pattern) {
        this.pattern = pattern;
    }

    public LocaleAwareBigDecimalPropertyEditor() {
        this(null);
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public void setAsText(String text) {
        try {
            Locale currentLocale = new Locale(((Lang) Groovy.module("lang")).currentLanguage());
            // A null pattern, which the no-argument constructor supplies, leaves the number format
            // to the converter's defaults for the locale.
            setValue(new CommonsBeanUtilsDataBinderImpl.TrimToNullConverterDecorator(new BigDecimalLocaleConverter(currentLocale, getPattern()))
                    .convert(BigDecimal.class, text));
        } catch (PalioException ex) {
            throw new ConversionException("Unable to convert String to BigDecimal", ex);
        }
    }

}
