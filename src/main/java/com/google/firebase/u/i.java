package com.google.firebase.u;

/**
 * Publishes the user-agent string built from the registered library names and versions.
 */
public interface i {
    String a();
}
