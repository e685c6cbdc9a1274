// Stand-in for the Crosswalk web runtime (see XWalkView).
package org.xwalk.core;

/**
 * Told when a view starts and finishes loading a page.
 */
public class XWalkResourceClient
{
	public XWalkResourceClient(XWalkView view)
	{
	}
	
	public void onLoadStarted(XWalkView view, String url)
	{
	}
	
	public void onLoadFinished(XWalkView view, String url)
	{
	}
}
