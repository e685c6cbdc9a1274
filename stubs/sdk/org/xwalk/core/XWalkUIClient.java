// Stand-in for the Crosswalk web runtime (see XWalkView).
package org.xwalk.core;

/**
 * Serves a view's page with what its window asks for (dialogs and the like); the stand-in's view
 * hands that to a plain chrome client of the system WebView.
 */
public class XWalkUIClient
{
	public XWalkUIClient(XWalkView view)
	{
	}
}
