/*
 * Checks InternetManager's connectivity test by name resolution, through both of its entry points.
 * The synchronous check returns its answer directly. The asynchronous check reports to the
 * listener given to the constructor, together with the request code it was called with. The
 * outcome of each name depends on the hosts file the tests resolve against.
 */
package com.evbevik.common_digital_signature_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbevik.common_digital_signature_sdk.internet.InternetManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Names resolve through the tests' hosts file (stubs/hosts), which maps www.google.com alone of these. */
public class InternetManagerTest {

    @Test
    public void synchronousCheckResolvesTheName() {
        // A null listener is enough here because this test only uses the synchronous method, whose
        // answer is its return value.
        InternetManager manager = new InternetManager(null);
        assertTrue(manager.checkInternetConnectionSynchronous("www.google.com"));
        assertTrue(manager.checkInternetConnectionSynchronous(""));
        assertFalse(manager.checkInternetConnectionSynchronous("nowhere.invalid"));
    }

    @Test
    public void asynchronousCheckAnswersThroughListenerWithItsCode() throws Exception {
        // Asynchronous answers arrive off the test thread, so they are collected in a blocking
        // queue. Each one is polled with a 30-second timeout, and a timeout returns null, which
        // fails the array assertion.
        BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
        InternetManager manager = new InternetManager((isConnected, requestCode) -> answers.add(new Object[]{isConnected, requestCode}));
        manager.checkInternetConnection("www.google.com", 1);
        // The request code comes back unchanged beside the result, 1 for the resolvable name and 2
        // for the unresolvable one, so a caller can match each answer to its request.
        assertArrayEquals(new Object[]{true, 1}, answers.poll(30, TimeUnit.SECONDS));
        manager.checkInternetConnection("nowhere.invalid", 2);
        assertArrayEquals(new Object[]{false, 2}, answers.poll(30, TimeUnit.SECONDS));
    }
}
