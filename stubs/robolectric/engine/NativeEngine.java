/*
 * Stand-in for the game engine's native side (libGrandfatherClock, C++), which is not rebuilt.
 * The shadows beside this file take every `native` call of com.cs under Robolectric and log it
 * here with its arguments; the log is printed as it grows, and the start and the tests read it.
 * The audio mixer's calls are only counted.
 */
package engine;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class NativeEngine {
	/** One call from Java into the engine. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				Object a = args[i];
				if (i > 0) sb.append(", ");
				if (a instanceof byte[]) sb.append(((byte[]) a).length).append(" bytes");
				else if (a instanceof Object[]) sb.append(Arrays.toString((Object[]) a));
				else sb.append(a);
			}
			return sb.append(')').toString();
		}
	}

	public static final List<Call> log = new CopyOnWriteArrayList<>();
	public static final AtomicInteger audioFills = new AtomicInteger();

	private NativeEngine() {
	}

	static void call(String name, Object... args) {
		Call c = new Call(name, args);
		log.add(c);
		System.out.println("engine: " + c);
	}

	/** The latest call of that name, or null. */
	public static Call last(String name) {
		for (int i = log.size() - 1; i >= 0; i--) {
			if (log.get(i).name.equals(name)) return log.get(i);
		}
		return null;
	}
}
