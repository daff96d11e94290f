/* Stand-in for the host node API (no registry serves it): names a tool type. */
package io.skylite.ml.common.engine.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ToolAnnotation {
    String value();
}
