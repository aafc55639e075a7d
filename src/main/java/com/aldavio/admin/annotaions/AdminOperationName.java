/*
 * Runtime annotation whose name the role restrictor uses as a method's operation key.
 */
package com.aldavio.admin.annotaions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdminOperationName {

	String name() default "";
}
