package com.velvivex.teampel.host;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part: a device creates a managed dialog through onCreateDialog(int, Bundle), which
 * ZeonActivity answers; Robolectric's own version calls onCreateDialog(int) instead. The
 * framework's managed dialogs are used as they are.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity mActivity;

	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(ActivityReflector.class, mActivity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id)
	{
		reflector(ActivityReflector.class, mActivity).showDialog(id, null);
	}

	@Implementation
	protected void dismissDialog(int id)
	{
		reflector(ActivityReflector.class, mActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id)
	{
		reflector(ActivityReflector.class, mActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
