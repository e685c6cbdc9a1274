// Stand-in for the Crosswalk web runtime (see XWalkView).
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the methods of an object given to XWalkView.addJavascriptInterface that the page may call.
 * The stand-in runs pages in the system WebView, which asks for android.webkit.JavascriptInterface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface
{
}
