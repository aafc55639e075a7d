/*
 * Runtime-retained annotation that attaches a free-text category to an annotated element.
 */
package com.aldavio.admin.annotaions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdminOperationCategory {

	String category() default "";
}
