/*
 * Holds one library name and its version, fixed at construction; outside this class instances come
 * only from create(), and the two getters supply the halves of each name/version token the
 * publisher joins.
 */
package com.google.firebase.platforminfo;

/**
 * A library name and its version, as joined by {@link DefaultUserAgentPublisher}.
 */
public final class LibraryVersion {

    private final String libraryName;
    private final String version;

    private LibraryVersion(String name, String version) {
        this.libraryName = name;
        this.version = version;
    }

    public static LibraryVersion create(String name, String version) {
        return new LibraryVersion(name, version);
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getVersion() {
        return version;
    }
}
