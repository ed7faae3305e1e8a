package com.google.firebase.u;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Default {@link i}
 *
 * <p>Joins the name/version pairs of the registered libraries, separated by spaces.
 */
public class d_2 implements i {

    private final String a;
    private final e_2 b;

    d_2(Set<g_2> libraries, e_2 registrar) {
        // The constructor's set is joined once here and cached; later changes to that set are not
        // reflected.
        this.a = d(libraries);
        this.b = registrar;
    }

    public static Component<i> b() {
        return Component.builder(i.class)
                .add(Dependency.setOf(g_2.class))
                .factory(
                        container ->
                                new d_2(
                                        container.setOf(g_2.class),
                                        e_2.a()))
                .build();
    }

    /**
     * Each entry becomes b() + '/' + c(), joined by single spaces with none trailing. An empty set
     * gives an empty string. Order follows the set's iterator.
     */
    private static String d(Set<g_2> libraries) {
        StringBuilder heartBeatString = new StringBuilder();

        for (Iterator<g_2> it = libraries.iterator(); it.hasNext(); ) {
            g_2 library = it.next();
            heartBeatString.append(library.b()).append('/').append(library.c());
            if (it.hasNext()) {
                heartBeatString.append(' ');
            }
        }
        return heartBeatString.toString();
    }

    @Override
    public String a() {
        // The registrar's set is re-read on every call. When it is empty, no separating space is
        // appended.
        if (b.b().isEmpty()) {
            return a;
        }
        return a + ' ' + d(b.b());
    }
}
