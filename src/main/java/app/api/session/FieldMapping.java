/*
 * Runtime annotation that maps a model field to a named source value, with a MapperType telling
 * how to convert it.
 */
package app.api.session;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import app.api.BaseModel;
import jp.drabelio.android.cl_smart.data.management.MapperType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldMapping {
    String name();

    MapperType type();

    Class<?> clazz() default BaseModel.class;
}
