package org.welrano.adapters;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.Flags;

/**
 * Builds SWT input fields for the {@link AdaptableField} fields of an object.
 */
public class ObjectAdapterFactory {

	/**
	 * Adds a label and a text field to parent for each public {@link AdaptableField} field of
	 * object, the superclasses' fields first. String fields show as they are, doubles as
	 * Double.toString, RGB as "r g b". Each edit is parsed and stored into the field, numbers
	 * clamped to the annotation's min..max; text that doesn't parse leaves the field as it was.
	 * GUI_READONLY fields, and fields of other types, can't be edited. A parent without a layout
	 * gets a GridLayout of two columns.
	 */
	public static void createInputFields(final Composite parent, final Object object) {
		// A layout set by the caller is kept; GridData is added below only when the layout is a
		// GridLayout.
		if (parent.getLayout() == null)
			parent.setLayout(new GridLayout(2, false));
		final ArrayList<Class<?>> hierarchy = new ArrayList<Class<?>>();
		// Each superclass goes in front, so rows run from Object down to the object's own class.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
			hierarchy.add(0, c);
		for (final Class<?> c : hierarchy)
			for (final Field field : c.getDeclaredFields()) {
				final AdaptableField annotation = field.getAnnotation(AdaptableField.class);
				// Only public, non-static fields with the annotation get a row.
				if (annotation == null || !Modifier.isPublic(field.getModifiers())
						|| Modifier.isStatic(field.getModifiers()))
					continue;
				final Class<?> type = field.getType();
				// Only these three types can be parsed back. Any other type is shown read-only
				// through String.valueOf.
				final boolean editable = (type == String.class || type == double.class || type == RGB.class)
						&& !Arrays.asList(annotation.flags()).contains(Flags.Flag.GUI_READONLY);
				new Label(parent, SWT.NONE).setText(annotation.name());
				final Text text = new Text(parent, SWT.SINGLE | SWT.BORDER | (editable ? 0 : SWT.READ_ONLY));
				if (parent.getLayout() instanceof GridLayout)
					text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				try {
					final Object value = field.get(object);
					if (value instanceof RGB) {
						final RGB rgb = (RGB) value;
						text.setText(rgb.red + " " + rgb.green + " " + rgb.blue);
					} else if (value != null) {
						text.setText(String.valueOf(value));
					}
				} catch (final IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				if (editable)
					text.addListener(SWT.Modify, event -> {
						// Every keystroke re-parses the whole text. Unfinished input such as "-"
						// gives null, and the field keeps its last good value.
						final Object value = parse(type, text.getText(), annotation.min(), annotation.max());
						if (value != null) {
							try {
								field.set(object, value);
							} catch (final IllegalAccessException e) {
								throw new IllegalStateException(e);
							}
						}
					});
			}
	}

	/**
	 * The value of text for a field of the type, numbers clamped to min..max; null when it
	 * doesn't parse.
	 */
	private static Object parse(final Class<?> type, final String text, final double min, final double max) {
		try {
			// Any text is a valid String, even an empty one.
			if (type == String.class)
				return text;
			if (type == double.class) {
				final double value = Double.parseDouble(text.trim());
				// NaN is refused because the clamp would pass it through unchanged. Infinities are
				// clamped to min or max.
				return Double.isNaN(value) ? null : Math.max(min, Math.min(max, value));
			}
			// Any type reaching this point is RGB: three integers separated by white space, e.g.
			// "255 128 0".
			final String[] tokens = text.trim().split("\\s+");
			if (tokens.length != 3)
				return null;
			final int[] c = new int[3];
			for (int i = 0; i < 3; i++)
				c[i] = (int) Math.max(min, Math.min(max, Integer.parseInt(tokens[i])));
			return new RGB(c[0], c[1], c[2]);
		} catch (final IllegalArgumentException e) {
			// NumberFormatException, or an RGB component outside 0..255
			return null;
		}
	}
}
