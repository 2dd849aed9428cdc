// Stand-in for Fortify's FortifyValidate annotation, which no package registry serves.
// It only marks a value as validated for Fortify's static analysis and does nothing at run time.
package com.fortify.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface FortifyValidate
{
    String[] value();
}
