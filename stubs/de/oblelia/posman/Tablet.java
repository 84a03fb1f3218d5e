package de.oblelia.posman;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the tablet, the start of the app here: runs MainActivity under Robolectric on a
 * landscape tablet screen (robolectric.properties) and keeps its main looper running. It reads
 * lines from standard input and does the tablet's part for some of them: "touch C R" presses grid
 * cell column C, row R; "touch H" the pop-up button with handle H; "key X" types X; "answer 0" or
 * "answer 1" presses the first or second button of the open dialog; "stop" stops the activity;
 * "screen" prints what shows. Any other line goes to the engine stand-in (ShadowPosmanJni). It
 * waits for each line to be done, or for a dialog to wait for an answer, before it reads on. While
 * a dialog waits, only "answer" and "screen" run, as a modal dialog lets nothing else through. At
 * the end of input the engine ends, and the app exits by itself; input that ends while a dialog
 * waits ends the start with code 1.
 */
@RunWith(RobolectricTestRunner.class)
public class Tablet
{
	public static void main(String[] args) {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		Result result = JUnitCore.runClasses(Tablet.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	ActivityController<MainActivity> controller;
	MainActivity activity;
	private volatile AlertDialog answered;
	/** What the last line with no dialog waiting started: an answer waits for it to end. */
	private Future<?> last;

	@Test
	public void start() {
		open();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		run(in.lines().iterator(), true);
		ShadowPosmanJni.hand(null);
		// MainActivity's own timer finishes the app and exits once the engine thread has ended.
		while (true) {
			idle();
		}
	}

	/** Starts MainActivity as Android would, with the permissions granted, up to its engine. */
	public MainActivity open() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		while (ShadowPosmanJni.activity != activity) {
			idle();
		}
		return activity;
	}

	/** Runs these lines as if typed, on a thread of their own, while this one keeps the looper. */
	public void run(String... lines) {
		run(Arrays.asList(lines).iterator(), false);
	}

	void run(final Iterator<String> lines, boolean whole) {
		Thread input = new Thread(() -> {
			while (lines.hasNext()) {
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				boolean free = waitingDialog() == null;
				Future<?> done = line(lines.next().trim());
				if (free) {
					last = done;
				}
				// A line is done when it has returned, or when a new dialog waits for an answer.
				while (done != null && !done.isDone() && (waitingDialog() == null || waitingDialog() == before)) {
					pause();
				}
			}
			if (whole && waitingDialog() != null) {
				say("input ended, a dialog was left unanswered");
				System.exit(1);
			}
		});
		input.start();
		while (input.isAlive()) {
			idle();
		}
		idle();
	}

	private void idle() {
		// Time passes as it does on a tablet, so views are laid out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		pause();
	}

	private static void pause() {
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private AlertDialog waitingDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog != answered && dialog.isShowing() ? dialog : null;
	}

	private Future<?> line(String line) {
		String[] w = line.split(" ", 2);
		AlertDialog dialog = waitingDialog();
		if (line.isEmpty()) {
			return null;
		} else if (w[0].equals("answer")) {
			int which = line.equals("answer 1") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
			if (dialog == null) {
				say("no dialog open");
				return null;
			} else if (dialog.getButton(which).getVisibility() != View.VISIBLE) {
				say("the dialog has no " + (which == DialogInterface.BUTTON_NEGATIVE ? "second" : "first") + " button");
				return null;
			}
			answered = dialog;
			dialog.getButton(which).performClick();
			return last;
		} else if (dialog != null && !line.equals("screen")) {
			say("refused while a dialog waits for its answer: " + line);
			return null;
		} else if (w[0].equals("touch")) {
			return onMain(() -> touch(w[1].split(" ")));
		} else if (w[0].equals("key")) {
			return onMain(() -> key(w.length > 1 ? w[1].charAt(0) : ' '));
		} else if (line.equals("stop")) {
			boolean asks = !(boolean) ReflectionHelpers.getField(activity, "mStopped");
			Future<?> stopped = onMain(() -> controller.stop());
			// A running activity that stops asks, on a thread of its own, to be started in landscape:
			// the line is done when it asks.
			while (asks && waitingDialog() == null) {
				pause();
			}
			return stopped;
		} else if (line.equals("screen")) {
			return onMain(this::screen);
		}
		return ShadowPosmanJni.hand(line);
	}

	private Future<?> onMain(Runnable r) {
		FutureTask<Void> task = new FutureTask<Void>(() -> {
			try {
				r.run();
			} catch (RuntimeException e) {
				say("failed: " + e);
			}
		}, null);
		new Handler(Looper.getMainLooper()).post(task);
		return task;
	}

	private void touch(String[] at) {
		View v;
		if (at.length == 2) {
			Ago cell = activity.agoAr[Integer.parseInt(at[0])][Integer.parseInt(at[1])];
			v = cell.typ == AgoTyp.AGOLIST ? cell.ll : cell.but;
		} else {
			int h = Integer.parseInt(at[0]) - 200000;
			v = activity.popwinar[h / 1000].popar[h % 1000].but;
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private void key(char c) {
		KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] { c });
		if (events == null || Arrays.stream(events).anyMatch(e -> e.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN)) {
			say("the tablet has no key for " + c);
			return;
		}
		for (KeyEvent e : events) {
			activity.dispatchKeyEvent(e);
		}
	}

	private void screen() {
		for (int y = 0; y < MainActivity.numOfRow; y++) {
			for (int x = 0; x < MainActivity.columnCount; x++) {
				Ago cell = activity.agoAr[x][y];
				if (cell.typ == AgoTyp.AGOLIST) {
					say("list " + x + "," + y + span(cell.ll) + ": " + cell.titel.getText() + rows(cell.ll, 1, cell.rows + 1));
				} else if (cell.but.getVisibility() != View.VISIBLE) {
					say("cell " + x + "," + y + " hidden");
				} else if (cell.size != 0 && (cell.but.getText().length() > 0 || cell.size == 2
						|| !"posman".equals(image(cell.but)))) {
					say("cell " + x + "," + y + span(cell.but) + ": " + show(cell.but));
				}
			}
		}
		for (int l = 1; l <= activity.popwinlevel; l++) {
			APopWin w = activity.popwinar[l];
			say("window " + l + ": " + ((TextView) w.poplay.getChildAt(0)).getText());
			for (int s = 0; w.popar != null && s < w.popar.length; s++) {
				Ago a = w.popar[s];
				int h = 200000 + l * 1000 + s;
				if (a == null) {
					continue;
				} else if (a.but != null) {
					say("  button " + h + ": " + show(a.but));
				} else if (a.input != null) {
					say("  input " + h + ": " + a.input.getText() + " selected " + a.input.getSelectionStart() + ".."
							+ a.input.getSelectionEnd());
				} else if (a.text != null && a.v != null) {
					say("  text " + h + ": " + a.text.getText().toString().replace("\n", "\\n") + " selected "
							+ a.text.getSelectionStart() + ".." + a.text.getSelectionEnd() + " scrolled "
							+ a.v.getScrollY());
				} else if (a.text != null) {
					say("  drawn text " + (h + 500000) + ": " + a.text.getText() + " at " + a.x + "," + a.y);
				}
			}
			if (w.poplistsize > 0) {
				say("  list:" + rows((LinearLayout) w.poplistar[0].getParent(), 0, w.poplistsize));
			}
		}
		AlertDialog dialog = waitingDialog();
		if (dialog != null) {
			TextView message = dialog.findViewById(android.R.id.message);
			say("dialog: " + message.getText() + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]"
					+ (dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE
							? " [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]" : ""));
		}
		Intent intent = shadowOf(activity).peekNextStartedActivity();
		if (intent != null) {
			say("started: " + intent.getAction() + " " + intent.getData());
		}
	}

	private static String span(View v) {
		GridLayout.LayoutParams p = (GridLayout.LayoutParams) v.getLayoutParams();
		return " span " + span(p.columnSpec) + "x" + span(p.rowSpec) + " (" + v.getWidth() + "x" + v.getHeight() + " px)";
	}

	private static int span(GridLayout.Spec spec) {
		Object interval = ReflectionHelpers.getField(spec, "span");
		return (int) ReflectionHelpers.getField(interval, "max") - (int) ReflectionHelpers.getField(interval, "min");
	}

	private String show(TextView v) {
		return v.getText() + " [" + image(v) + "]";
	}

	private String image(View v) {
		Drawable d = v.getBackground();
		if (d instanceof ColorDrawable) {
			return String.format("#%06x", ((ColorDrawable) d).getColor() & 0xffffff);
		}
		int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
		return id > 0 ? activity.getResources().getResourceEntryName(id) : "";
	}

	private String rows(LinearLayout ll, int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < to; i++) {
			TextView row = (TextView) ll.getChildAt(i);
			int bg = ((ColorDrawable) row.getBackground()).getColor() & 0xffffff;
			s.append("\n    ").append(bg == 0xffffff ? "  " : "* ").append(row.getText());
		}
		return s.toString();
	}

	private static void say(String s) {
		ShadowPosmanJni.say(s);
	}
}
