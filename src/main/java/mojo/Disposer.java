/*
 * An abstract cleanup hook: subclasses free their resources in release, and dispose only forwards
 * to it.
 */
package mojo;

/**
 * Frees what an object held once the object is collected (Platform.registerCleanup). The holder
 * may also call release itself; dispose is the collector's entry.
 */
public abstract class Disposer {
    public abstract void release();

    public final void dispose() {
        release();
    }
}
