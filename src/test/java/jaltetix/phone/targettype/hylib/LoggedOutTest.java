/*
 * Each subclass runs under Robolectric and starts logged out, because the session singleton and
 * LoginFragment.enabled are static and would otherwise carry from one test to the next.
 */
package jaltetix.phone.targettype.hylib;

import jaltetix.phone.account.session.UserSession;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library tests start logged out: the session and the login flag are static, and outlive a test. */
@RunWith(RobolectricTestRunner.class)
abstract class LoggedOutTest {

    /**
     * The method is final, so a subclass cannot override it and skip the reset.
     */
    @Before
    public final void loggedOut() {
        UserSession.getInstance().logout();
        LoginFragment.enabled = false;
    }
}
