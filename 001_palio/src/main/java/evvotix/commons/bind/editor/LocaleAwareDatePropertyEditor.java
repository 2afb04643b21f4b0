/*
 * Converts form text into a Date, using the language currently selected in the lang module as the
 * locale and an optional date pattern. The text passes through the binder's
 * TrimToNullConverterDecorator before it reaches the beanutils DateLocaleConverter. A failure to
 * read the language is rethrown as a ConversionException.
 */
package evvotix.commons.bind.editor;

import java.beans.PropertyEditorSupport;
import java.util.Date;
import java.util.Locale;

import evvotix.commons.bind.CommonsBeanUtilsDataBinderImpl;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.locale.converters.DateLocaleConverter;

import palio.Groovy;
import palio.PalioException;
import palio.modules.Lang;

public class LocaleAwareDatePropertyEditor extends PropertyEditorSupport {

    private final String pattern;

    public LocaleAwareDatePropertyEditor(String pattern) {
        this.pattern = pattern;
    }

    public LocaleAwareDatePropertyEditor() {
        this(null);
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public void setAsText(String text) {
        try {
            // The locale is built from the language code alone, so no country variant is applied.
            Locale currentLocale = new Locale(((Lang) Groovy.module("lang")).currentLanguage());
            setValue(new CommonsBeanUtilsDataBinderImpl.TrimToNullConverterDecorator(new DateLocaleConverter(currentLocale, getPattern()))
                    .convert(Date.class, text));
        } catch (PalioException ex) {
            throw new ConversionException("Unable to convert String to Date", ex);
        }
    }

}
