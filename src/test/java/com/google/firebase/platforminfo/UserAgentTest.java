/*
 * Builds a component runtime holding one fixed library version, one read from the Context, the
 * Context itself and the default publisher, then checks that the published user agent is made of
 * exactly the two expected name/version tokens.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class UserAgentTest {

    /** The README's library example joins the registered libraries as "name/version name/version". */
    @Test
    public void readmeExampleJoinsLibraryVersions() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run as the executor runs each task inline on the calling thread.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(LibraryVersionComponent.create("fire-core", "20.4.2"))
                .addComponent(LibraryVersionComponent.fromContext("fire-android", ctx -> String.valueOf(Build.VERSION.SDK_INT)))
                .addComponent(Component.of(context, Context.class))
                .addComponent(DefaultUserAgentPublisher.component())
                .build();
        String agent = runtime.get(UserAgentPublisher.class).getUserAgent();
        // Compared as sets because the token order follows a hash set's iteration; split with
        // limit -1 keeps empty pieces, so a stray or doubled space would add an empty token and
        // fail the check.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.4.2", "fire-android/35")),
                new HashSet<>(Arrays.asList(agent.split(" ", -1))));
    }
}
