package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

/**
 * Base of the classes that hold the texts of a bundle.
 */
public class NLS {

	/**
	 * Fills the positional arguments {0}, {1}, {2}... of a pattern.
	 * 
	 * @param pattern
	 *            the text with the positional arguments
	 * @param args
	 *            the values, in the order of their positions
	 * @return the filled text
	 */
	public static String fmt(final String pattern, final String... args) {
		return MessageFormat.format(pattern, (Object[]) args);
	}
}
