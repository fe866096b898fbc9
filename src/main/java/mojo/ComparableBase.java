/*
 * Gives equality by identity hash, string lookup, and a listener list. addListener appends into an
 * array that starts at 4 and doubles. removeListener drops one match and shifts the rest down.
 * postEvent calls each listener's onEvent with this object as the source.
 */
package mojo;

public class ComparableBase
  extends CoreObject
{
  public ComparableBase() {}
  
  @Override
  public boolean equals(Object other)
  {
    // Equal when compare returns 0, which for the base compare means matching identity hashes.
    return (other != null) && (compare(this, other) == 0);
  }
  
  public int compare(Object o1, Object o2)
  {
    return Platform.identityHash(o1) - Platform.identityHash(o2);
  }
  
  public void run() {}
  
  public static String localize(String id)
  {
    return Loader.getString(id);
  }
  
  public static String[] localizeAll(String[] ids)
  {
    return Loader.getStrings(ids);
  }
  
  public void reset() {}
  
  private ComparableBase[] listeners;
  private int listenerCount;
  
  public void addListener(ComparableBase listener)
  {
    if (listeners == null) {
      listeners = new ComparableBase[4];
    } else if (listenerCount == listeners.length) {
      ComparableBase[] tmp = new ComparableBase[listenerCount * 2];
      System.arraycopy(listeners, 0, tmp, 0, listenerCount);
      listeners = tmp;
    }
    listeners[listenerCount++] = listener;
  }
  
  public void removeListener(ComparableBase listener)
  {
    // Searches from the end, so with duplicates the copy added most recently is removed, and only
    // one copy per call.
    for (int i = listenerCount; --i >= 0;) {
      if (listeners[i] == listener) {
        // Shifts the later listeners down one slot, keeping their order, then clears the freed
        // last slot.
        System.arraycopy(listeners, i + 1, listeners, i, --listenerCount - i);
        listeners[listenerCount] = null;
        return;
      }
    }
  }
  
  // A listener may add or remove listeners while it is called; the ones present at the start are called.
  public void postEvent(int what, Object data)
  {
    int n = listenerCount;
    if (n == 0) {
      return;
    }
    ComparableBase[] targets = new ComparableBase[n];
    System.arraycopy(listeners, 0, targets, 0, n);
    for (int i = 0; i < n; i++) {
      targets[i].onEvent(what, this, data);
    }
  }
  
  public void onEvent(int what, Object source, Object data) {}
}
