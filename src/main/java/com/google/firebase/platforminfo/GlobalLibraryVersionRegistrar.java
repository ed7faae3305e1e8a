package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide registrar of library versions, read by {@link DefaultUserAgentPublisher} on every call.
 */
public class GlobalLibraryVersionRegistrar {

    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

    private final Set<LibraryVersion> infos = new HashSet<>();

    public static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    /** The currently registered libraries, read-only. */
    public Set<LibraryVersion> getRegisteredVersions() {
        return Collections.unmodifiableSet(infos);
    }
}
