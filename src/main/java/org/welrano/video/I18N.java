/*
 * Maps each enum constant, by its name, to a localized message from a resource bundle loaded once,
 * at class initialization, for the default locale. When no bundle was loaded or the key is
 * missing, both value methods return I18Ncaf.flagText of the constant's name instead.
 */
package org.welrano.video;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.welrano.caf.I18Ncaf;

public enum I18N {

	FORMAT_IS_INCORRECT_I_E_THERE_IS_AT_LEAST_ON_LINE_THAT_DOES_NOT_CONTAIN_THREE_SEPARATED_FLOAT_VALUES,
         
	ROWS_ARE_INCORRECT_I_E_THE_NUMBER_OF_COLUMNS_IS_NOT_EQUAL_FOR_ALL_ROWS,
	
	SPACING_IS_INCORRECT_I_E_THE_VERTICES_ARE_NOT_ORDERED_WITH_EQUAL_SPACES_IN_BETWEEN;
	
	private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

	/**
	 * Any failure while loading is printed and turns into null, which the value methods treat like
	 * a missing key.
	 */
	static ResourceBundle getBundle() {
		try {
			// The base name is the enum's simple name, mapped by the control below to a path under
			// OSGI-INF/l10n/ so bundles are found there instead of in this package.
			return ResourceBundle.getBundle(I18N.class.getSimpleName(), Locale.getDefault(),new ResourceBundle.Control(){
				public String toBundleName(String baseName, Locale locale) {
					String bundleName = super.toBundleName(baseName, locale);
					return "OSGI-INF/l10n/" + bundleName;
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
			
		}
		return null;
	}

	public String value() {
		if(RESOURCE_BUNDLE!=null&&RESOURCE_BUNDLE.containsKey(toString())) {
			
			return RESOURCE_BUNDLE.getString(this.toString());
		} else {
			return I18Ncaf.flagText(this.toString());
		}
	}

	/**
	 * MessageFormat fills the bundle pattern, so {0} becomes the first argument; the fallback text
	 * takes no arguments.
	 */
	public String value(Object... arguments) {
		if(RESOURCE_BUNDLE!=null&&RESOURCE_BUNDLE.containsKey(toString())) {
			return MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), arguments);
		} else {
			return I18Ncaf.flagText(this.toString());	
		}
	}
}
