package de.oblelia.posman;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native POSMAN engine (library posmanjni), a whole point-of-sale program that
 * can't be had here: a Robolectric shadow of PosmanJni. Its init takes engine calls, one a line (a
 * MainActivity method name, then its arguments split at spaces, "..." keeping spaces, \n and \t
 * standing for newline and tab), and runs each on the engine thread, as the native engine would,
 * printing the result. It prints each mouse and key it gets. init returns at the end of input.
 */
@Implements(PosmanJni.class)
public class ShadowPosmanJni
{
	/** Everything the stand-ins printed, for tests to read. */
	public static final StringBuffer log = new StringBuffer();

	private static final FutureTask<String> END = new FutureTask<String>(() -> "");

	/** The running engine's activity and its call queue. */
	static volatile MainActivity activity;
	private static volatile BlockingQueue<FutureTask<String>> calls;

	/** Prints a line of the stand-ins, marked "> " among the app's own tracing. */
	static void say(String s) {
		System.out.println("> " + s.replace("\n", "\n> "));
		log.append(s).append('\n');
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void init(String localPath, MainActivity act, int timeZoneOffset, String macAddress, int columnCount) {
		say("engine init(" + localPath + ", " + timeZoneOffset + ", " + macAddress + ", " + columnCount + ")");
		BlockingQueue<FutureTask<String>> queue = new LinkedBlockingQueue<FutureTask<String>>();
		calls = queue;
		activity = act;
		try {
			for (FutureTask<String> task; (task = queue.take()) != END;) {
				task.run();
			}
		} catch (InterruptedException e) {
			// engine stopped
		}
		say("engine ended");
	}

	@Implementation
	protected static void mouse(int x, int y) {
		say("mouse(" + x + ", " + y + ")");
	}

	@Implementation
	protected static void key(int value) {
		say("key(" + value + ")");
	}

	/** Hands one engine line to the running engine; null ends it. */
	static Future<String> hand(final String line) {
		FutureTask<String> task = line == null ? END : new FutureTask<String>(() -> call(activity, line));
		calls.add(task);
		return task;
	}

	static String call(MainActivity act, String line) {
		List<String> args = split(line);
		String name = args.remove(0);
		try {
			for (Method m : MainActivity.class.getDeclaredMethods()) {
				Class<?>[] types = m.getParameterTypes();
				if (!m.getName().equals(name) || types.length != args.size()) {
					continue;
				}
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					values[i] = convert(types[i], args.get(i));
				}
				m.setAccessible(true);
				Object result = m.invoke(act, values);
				String said = name + (m.getReturnType() == void.class ? " done" : " = " + result);
				say(said);
				return said;
			}
			say("no engine call " + name + " with " + args.size() + " arguments");
		} catch (InvocationTargetException e) {
			say(name + " failed: " + e.getCause());
		} catch (Exception e) {
			say(name + " failed: " + e);
		}
		return null;
	}

	private static Object convert(Class<?> type, String s) {
		if (type == int.class) {
			return Integer.parseInt(s);
		} else if (type == char.class) {
			return s.isEmpty() ? '\0' : s.charAt(0);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(s);
		} else if (type == double.class) {
			return Double.parseDouble(s);
		}
		return s;
	}

	/** Splits at spaces; "..." keeps spaces, \n and \t stand for newline and tab. */
	static List<String> split(String line) {
		List<String> args = new ArrayList<String>();
		StringBuilder arg = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				if (arg == null) {
					arg = new StringBuilder();
				}
			} else if (c == ' ' && !quoted) {
				if (arg != null) {
					args.add(arg.toString());
				}
				arg = null;
			} else {
				if (arg == null) {
					arg = new StringBuilder();
				}
				if (c == '\\' && i + 1 < line.length() && "nt".indexOf(line.charAt(i + 1)) >= 0) {
					c = line.charAt(++i) == 'n' ? '\n' : '\t';
				}
				arg.append(c);
			}
		}
		if (arg != null) {
			args.add(arg.toString());
		}
		return args;
	}
}
