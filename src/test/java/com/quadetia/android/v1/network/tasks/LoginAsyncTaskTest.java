/*
 * Runs LoginAsyncTask against the stub server and checks what it leaves as the current user.
 * Calling get() on the task blocks until its Boolean result is ready, so the user can be read
 * straight after.
 */
package com.quadetia.android.v1.network.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.auth.User;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;

import org.junit.Test;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The Cowbell sign-in that LoginActivity's sign-in starts: it sets the user that the newer
 * screens and syncs read.
 */
public class LoginAsyncTaskTest extends AppTestCase {

    @Test
    public void signingInSetsTheCurrentUser() throws Exception {
        final Store.User signedUp = StubServer.start().addUser("signer", "secret1", "signer@example.com");

        assertTrue(new LoginAsyncTask().execute("Signer@Example.com", "secret1").get());

        final User user = ApplicationState.getInstance().getAuthManager().getCurrentUser();
        assertEquals(signedUp.id, user.getUserID());
        // The stored address keeps the form it was signed up with, not the case typed at sign-in.
        assertEquals("signer@example.com", user.getEmailAddress());
    }

    @Test
    public void aWrongPasswordSetsNoUser() throws Exception {
        StubServer.start().addUser("signer", "secret1", "signer@example.com");

        // A wrong password makes the task return false, and the Cowbell auth manager is then
        // expected to hold no current user.
        assertFalse(new LoginAsyncTask().execute("signer", "secret2").get());

        assertNull(AuthManager.getCowbellAuthManager().getCurrentUser());
    }
}
