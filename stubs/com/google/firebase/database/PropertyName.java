/*
 * Stand-in for Firebase Realtime Database's PropertyName annotation
 * (com.google.firebase.database.PropertyName): the key a field or getter/setter is stored under.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface PropertyName {
    String value();
}
