package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Helper methods to make creating an {@link LibraryVersion} easier.
 */
public class LibraryVersionComponent {

    /**
     * Creates a new instance of {@link LibraryVersion} with the given name and version
     */
    public static Component<?> create(String name, String version) {
        return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    /** Callback to extract a Version from the given Context */
    public interface VersionExtractor<T> {
        /** Extracts the version string from the given context */
        String extract(T t);
    }

    /**
     * Creates an {@link LibraryVersion} which reads the name from the constructor and the version from the
     * given callback param
     */
    public static Component<?> fromContext(
            String name, VersionExtractor<Context> versionExtractor) {
        // Unlike create(), the version is not fixed up front. The callback runs when the container
        // builds the instance, using the Context it supplies, so Context is declared as a
        // dependency.
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(c -> LibraryVersion.create(name, versionExtractor.extract(c.get(Context.class))))
                .build();
    }
}
