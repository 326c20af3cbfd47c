package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as included in serialization and deserialization.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Expose {
    /** Set to {@code false} to exclude from serialization output. */
    boolean serialize()   default true;

    /** Set to {@code false} to ignore during deserialization. */
    boolean deserialize() default true;
}
