package app.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field or type to the adapter class given in {@link #value()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface AdapterBinding {

    /** The adapter class. */
    Class<?> value();

    // Optional; when left out on an annotated element, nullSafe() reads as true.
    boolean nullSafe() default true;
}
