/*
 * Tracks whether a platform service has a listener attached. attach and request register listeners
 * and mark it ready; dismiss clears the flag and leaves the listeners attached.
 */
package mojo;

/**
 * A platform service. Its events reach the listeners attached to it, and only once one is.
 */
public abstract class Service
  extends EventNode
{
  /**
   * Set by attach, cleared only by dismiss.
   */
  private boolean ready;
  
  public final boolean isReady()
  {
    return ready;
  }
  
  public final void attach(ComparableBase owner)
  {
    addListener(owner);
    ready = true;
  }
  
  // A listener that asks again is kept once.
  public final void request(ComparableBase listener)
  {
    // Removing first means a repeated request leaves one registration, not two.
    removeListener(listener);
    attach(listener);
  }
  
  public final void dismiss()
  {
    ready = false;
  }
}
