// Stand-in for the native NeoX engine (libclient.so), which is not rebuilt: every call the Java side
// makes into the engine is printed and recorded here, where tests and the start command read it.
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EngineCalls {
    private static final List<String> calls = new ArrayList<>();

    public static synchronized void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (i > 0) sb.append(", ");
            sb.append(a instanceof Object[] ? Arrays.toString((Object[]) a) : String.valueOf(a));
        }
        String call = sb.append(')').toString();
        calls.add(call);
        System.out.println("[engine] " + call);
    }

    public static synchronized List<String> all() {
        return new ArrayList<>(calls);
    }

    /** The recorded calls whose text starts with the given prefix, e.g. "NativeOnResume". */
    public static synchronized List<String> named(String prefix) {
        List<String> out = new ArrayList<>();
        for (String c : calls) if (c.startsWith(prefix)) out.add(c);
        return out;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
