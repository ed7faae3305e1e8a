/*
 * Builds a user-agent string from library name/version pairs. The component factory passes the
 * container's set of LibraryVersion entries and the process-wide registrar to the constructor. The
 * container's set is formatted once and cached. The registrar's set is read again and formatted on
 * each getUserAgent call, so versions registered later still show up.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Default {@link UserAgentPublisher}
 *
 * <p>Joins the name/version pairs of the registered libraries, separated by spaces.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {

    private final String javaSDKVersionUserAgent;
    private final GlobalLibraryVersionRegistrar gamesSDKRegistrar;

    DefaultUserAgentPublisher(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar registrar) {
        // The container's set is formatted only here, so getUserAgent reuses this string instead
        // of reading that set again.
        this.javaSDKVersionUserAgent = toUserAgent(libraries);
        this.gamesSDKRegistrar = registrar;
    }

    public static Component<UserAgentPublisher> component() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(
                        container ->
                                new DefaultUserAgentPublisher(
                                        container.setOf(LibraryVersion.class),
                                        GlobalLibraryVersionRegistrar.getInstance()))
                .build();
    }

    /**
     * Each entry becomes getLibraryName() + '/' + getVersion(), joined by single spaces with none
     * trailing. An empty set gives an empty string. Order follows the set's iterator.
     */
    private static String toUserAgent(Set<LibraryVersion> libraries) {
        StringBuilder userAgent = new StringBuilder();

        for (Iterator<LibraryVersion> it = libraries.iterator(); it.hasNext(); ) {
            LibraryVersion library = it.next();
            userAgent.append(library.getLibraryName()).append('/').append(library.getVersion());
            // A space is added only when another entry follows, so {a/1, b/2} gives "a/1 b/2" with
            // no trailing space.
            if (it.hasNext()) {
                userAgent.append(' ');
            }
        }
        return userAgent.toString();
    }

    @Override
    public String getUserAgent() {
        // Returning the cached string as it stands when the registrar is empty avoids appending a
        // trailing space.
        if (gamesSDKRegistrar.getRegisteredVersions().isEmpty()) {
            return javaSDKVersionUserAgent;
        }
        // For example, a cached "core/1.0" and a registrar holding x/2 give "core/1.0 x/2".
        return javaSDKVersionUserAgent + ' ' + toUserAgent(gamesSDKRegistrar.getRegisteredVersions());
    }
}
