package org.welrano.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field as a parameter that the user interface shows and edits, with its label, its
 * allowed range and its flags.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdaptableField {

	/** The label shown for the field. */
	String name();

	/** The smallest value a numeric field takes. */
	double min() default -Double.MAX_VALUE;

	/** The largest value a numeric field takes. */
	double max() default Double.MAX_VALUE;

	/** How the field is shown. */
	Flags.Flag[] flags() default {};
}
