/*
 * Stand-in for the code protector's runtime class. The real one binds the native bodies of the
 * methods that the protector compiled away (GameActivity.onCreate). That method is Java again, so
 * there is nothing left to bind: stub only takes the call that GameActivity's static block makes.
 */
package np.dcc.protect;

public final class EntryPoint {

    private EntryPoint() { }

    /** Would bind the protected methods of class number {@code index}; none are left. */
    public static void stub(int index) {
        // Nothing to bind: no method of the app is native through the protector any more.
    }
}
