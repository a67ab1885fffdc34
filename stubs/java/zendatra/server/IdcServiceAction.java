/*
 * Stand-in for the host's marker of a service action method (the stand-in calls any public
 * no-argument method an action names).
 */
package zendatra.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IdcServiceAction
{
}
