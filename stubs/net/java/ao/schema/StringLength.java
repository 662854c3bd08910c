/* Stand-in for the host API: see the class comment. */
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the host API: the length of a text column (255 without it). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {

    /** A text column without a length limit. */
    int UNLIMITED = -1;

    int value();
}
