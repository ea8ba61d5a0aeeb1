/*
 * Static helpers over a raw HashMap and ArrayList that forward each call to the JDK method of the
 * same name.
 */
package app.compat;

import app.render.tasks.LowAmmoPredicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Predicate;

public final class CollectionCompat {

    /**
     * A missing key yields a boxed 0f, but a key that is present and mapped to null still yields
     * null.
     */
    public static Object getOrDefault(HashMap map, String key) {
        return map.getOrDefault(key, 0f);
    }

    public static void removeIf(ArrayList list, LowAmmoPredicate filter) {
        list.removeIf(filter);
    }

    // The same for a filter written as a lambda.
    public static <T> void removeIf(ArrayList<T> list, Predicate<? super T> filter) {
        list.removeIf(filter);
    }
}
