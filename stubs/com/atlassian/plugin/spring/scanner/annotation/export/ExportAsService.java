/* Stand-in for the host API: offers a component to other plug-ins as a service. */
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportAsService {

    /** The types it is offered as; none for the interfaces it implements. */
    Class<?>[] value() default {};
}
