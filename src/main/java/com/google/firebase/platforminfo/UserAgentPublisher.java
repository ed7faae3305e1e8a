package com.google.firebase.platforminfo;

/**
 * Publishes the user-agent string built from the registered library names and versions.
 */
public interface UserAgentPublisher {
    String getUserAgent();
}
