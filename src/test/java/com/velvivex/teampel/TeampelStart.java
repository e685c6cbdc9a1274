/*
 * Launches the app under Robolectric as a one-off run rather than as a check of behaviour. main
 * hands the class to JUnit, and the single test launches the host activity, prints the name of the
 * top screen and every visible text in its view tree, then draws the decor view into a bitmap and
 * saves it as a PNG. The text walk is depth first, so texts come out in the order of the layout
 * tree.
 */
package com.velvivex.teampel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivex.teampel.host.TeampelHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;


/**
 * The start: Robolectric is the host. It launches the app, lets the main looper run, prints the
 * texts of the screen that shows and writes it to target/start.png.
 * Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeampelStart
{
	/**
	 * Lets the class run as a plain program. The exit code is 0 only when the test passed, so a
	 * calling script can tell a failed start.
	 */
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(TeampelStart.class);
		// JUnit catches the test's exceptions, so without printing each trace a failure would show
		// only as exit code 1.
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		Activity activity = TeampelHost.launch().get();

		View root = activity.getWindow().getDecorView();
		// The Android activity is only a container; the screen the user sees is its top fake
		// activity, so both class names are printed.
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + MainActivity.mInstance.getTopFakeActivity().getClass().getSimpleName());
		printTexts(root);

		// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if the width
		// or height is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== written: target/start.png");
	}

	private static void printTexts(View view)
	{
		// A view that is not visible hides its whole subtree, so the walk skips its children too.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// EditText is a TextView, so it must be tested first. It is printed even when empty, as
		// "[text] (hint)". Other TextViews with no text are left out.
		if (view instanceof EditText)
			System.out.println("[" + ((EditText)view).getText() + "] (" + ((EditText)view).getHint() + ")");
		else if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println(((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printTexts(((ViewGroup)view).getChildAt(i));
	}
}
