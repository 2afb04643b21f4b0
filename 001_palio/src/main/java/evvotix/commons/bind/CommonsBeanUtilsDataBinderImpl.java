package evvotix.commons.bind;

import org.apache.commons.beanutils.Converter;

/**
 * Binding of text values with commons-beanutils converters.
 */
public class CommonsBeanUtilsDataBinderImpl {

	/**
	 * Hands the trimmed text to the converter it decorates; null or blank text converts to null.
	 */
	public static class TrimToNullConverterDecorator implements Converter {

		private final Converter converter;

		public TrimToNullConverterDecorator(Converter converter) {
			this.converter = converter;
		}

		@Override
		public <T> T convert(Class<T> type, Object value) {
			if (value instanceof String) {
				value = ((String) value).trim();
			}
			if (value == null || "".equals(value)) {
				return null;
			}
			return converter.convert(type, value);
		}
	}
}
