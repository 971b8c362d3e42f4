/*
 * Source-only marker on types; PresenterProcessor generates an abstract presenter for each marked
 * view type.
 */
package com.syteza.clone.frame;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface ViewController {
}
