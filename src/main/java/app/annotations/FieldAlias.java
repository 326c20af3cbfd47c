package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON key name used for a field.
 *
 *   <pre>
 *   {@code @FieldAlias("created_at")
 *   public String createdAt;}
 *   </pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface FieldAlias {

    /** The JSON key name. */
    String value();

    /** Additional key names for the same value. */
    String[] alternate() default {};
}
