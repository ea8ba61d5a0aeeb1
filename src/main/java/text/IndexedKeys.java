package text;

/**
 * Keys and labels built from a prefix and a value: (value, prefix) gives prefix + value, and
 * (head, tail) gives head + tail.
 */
public final class IndexedKeys {

    private IndexedKeys() {}

    public static String key(Object v, String prefix) { return prefix + v; }
    public static String keyFor(Object v, String prefix) { return prefix + v; }
    public static String indexed(Object v, String prefix) { return prefix + v; }
    public static String labelFor(Object v, String prefix) { return prefix + v; }
    public static String join(Object v, String prefix) { return prefix + v; }
    public static String concat(String head, Object tail) { return head + tail; }
    public static String prefixed(String head, Object tail) { return head + tail; }
}
