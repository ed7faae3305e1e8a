package com.google.firebase.u;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Helper methods to make creating an {@link g_2} easier.
 */
public class h_2 {

    /**
     * Creates a new instance of {@link g_2} with the given name and version
     */
    public static Component<?> a(String name, String version) {
        return Component.intoSet(g_2.a(name, version), g_2.class);
    }

    /** Callback to extract a Version from the given Context */
    public interface a_2<T> {
        /** Extracts the version string from the given context */
        String a(T t);
    }

    /**
     * Creates an {@link g_2} which reads the name from the constructor and the version from the
     * given callback param
     */
    public static Component<?> b(
            String name, a_2<Context> versionExtractor) {
        // Unlike a(), the version is not fixed up front. The callback runs when the container
        // builds the instance, using the Context it supplies, so Context is declared as a
        // dependency.
        return Component.intoSetBuilder(g_2.class)
                .add(Dependency.required(Context.class))
                .factory(c -> g_2.a(name, versionExtractor.a(c.get(Context.class))))
                .build();
    }
}
