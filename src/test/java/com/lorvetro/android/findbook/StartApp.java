package com.lorvetro.android.findbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/**
 * The start (README): runs the stand-ins of stubs/, launches LoginSucActivity under Robolectric,
 * prints the texts on screen, dialogs included, and draws the screen into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.prepare();
		StandIns.web();
		StandIns.update(StandIns.STUBS.resolve("update"));
		StandIns.mail();
		LoginSucActivity app = Robolectric.buildActivity(LoginSucActivity.class).setup().get();
		// Runs tasks queued on the main looper, so dialogs and texts posted during setup are shown
		// before the tree is walked.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = app.getWindow().getDecorView();
		System.out.println("== screen");
		print(screen);
		// The bitmap takes the decor view's size after setup's layout. NATIVE graphics mode makes
		// draw() produce real pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		screen.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View window = dialog.getWindow().getDecorView();
				System.out.println("== dialog");
				print(window);
				canvas.save();
				// Centres each dialog: for example, a 480-wide screen and a 400-wide dialog give a
				// 40 px offset. save() and restore() undo the translation before the next dialog.
				canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			}
		}
		// The path is relative to the working directory, and FileOutputStream throws if target/
		// does not exist.
		try (OutputStream png = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("== drawn into target/screen.png");
	}

	/**
	 * Skips INVISIBLE and GONE views along with their subtrees. A TextView (buttons included)
	 * prints its text. An empty EditText prints its hint in brackets. Only ViewGroups are
	 * descended.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.length() > 0) {
				System.out.println(text.getText());
			} else if (view instanceof EditText && text.getHint() != null && text.getHint().length() > 0) {
				System.out.println("[" + text.getHint() + "]");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
