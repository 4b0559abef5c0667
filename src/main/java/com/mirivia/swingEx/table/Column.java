/*
 * Marks a field for FieldsInfo's column mapping and is kept at runtime so reflection can read it:
 * name replaces the field name, hidden takes the field out of column numbering, and size sets how
 * many columns it spans.
 */
package com.mirivia.swingEx.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotazione per definire le colonne della lista
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    enum Process  { no, descr, doubleArr, objects }
    enum Key { no, key, generated }

    String name() default "";
    Process process() default Process.no;
    Key keyKind() default Key.no;
    boolean hidden() default false;
    int size() default 1;


}
