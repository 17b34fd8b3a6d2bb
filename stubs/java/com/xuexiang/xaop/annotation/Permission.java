/*
 * Stand-in for XAOP's @Permission (com.xuexiang.xaop), which no registry reachable here serves:
 * the permissions or permission groups that a method needs. PermissionAspect is woven around it
 * at build time. Written from this app's use, not from the library.
 */
package com.xuexiang.xaop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Permission {
    String[] value();
}
