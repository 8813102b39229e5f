/*
 * Replaces Resources.getBoolean so that every id in the static switched set returns the opposite
 * of the real resource value. Tests add ids before they build activities; AppStarter.freshProcess
 * clears the set.
 */
package jaltetix.phone.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Resources whose bool switches named in {@link #switched} read the other way, as in a build with
 * those switches turned (used with @Config(shadows = SwitchedBools.class); AppStarter clears them).
 */
@Implements(Resources.class)
public class SwitchedBools extends ShadowResources {
    /**
     * Static, so it outlives a single test; a test that adds ids depends on the next fresh start
     * to clear them.
     */
    public static final Set<Integer> switched = new HashSet<>();

    @RealObject
    private Resources real;

    @Implementation
    protected boolean getBoolean(int id) {
        // The != comparison acts as an exclusive or: an id in the set with a real value of true
        // returns false, and an id not in the set returns the real value unchanged.
        return switched.contains(id) != reflector(Real.class, real).getBoolean(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        boolean getBoolean(int id);
    }
}
