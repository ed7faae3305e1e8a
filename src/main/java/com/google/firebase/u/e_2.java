package com.google.firebase.u;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide registrar of library versions, read by {@link d_2} on every call.
 */
public class e_2 {

    private static final e_2 b = new e_2();

    private final Set<g_2> a = new HashSet<>();

    public static e_2 a() {
        return b;
    }

    /** The currently registered libraries, read-only. */
    public Set<g_2> b() {
        return Collections.unmodifiableSet(a);
    }
}
