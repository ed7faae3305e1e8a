package com.google.firebase.u;

/**
 * A library name and its version, as joined by {@link d_2}.
 */
public final class g_2 {

    private final String a;
    private final String b;

    private g_2(String name, String version) {
        this.a = name;
        this.b = version;
    }

    public static g_2 a(String name, String version) {
        return new g_2(name, version);
    }

    public String b() {
        return a;
    }

    public String c() {
        return b;
    }
}
