/*
 * Keeps the entries of the last loaded package in one static array that get reads by index. It
 * also keeps a free list per prototype: acquire takes a free instance or builds one with
 * newInstance, fromPool copies a source into it, and release puts it back. Any prototype that
 * acquire is called on must override newInstance, because acquire uses its result.
 */
package mojo;

/*
 * Base of every entry of a data package (created by GameScreen.createEntry from its type key, then
 * filled by readFields), and of the pooled objects copied from a prototype entry.
 */
public class BaseEntry
  extends ComparableBase
{
  // The entries of the loaded package, by index
  private static BaseEntry[] entries;
  
  // The prototype this instance was taken from, and the next free instance of a prototype's pool
  private BaseEntry pool;
  private BaseEntry nextFree;
  
  public BaseEntry() {}
  
  /**
   * Reads every entry of the named package asset; they are then fetched by index with get.
   */
  public static void loadPackage(String name)
  {
    DataReader reader = Platform.loadAsset(name);
    // This replaces the array of any earlier package, so an index passed to get refers to the
    // package loaded last.
    entries = reader.readObjects(new ReadContext());
    reader.close();
  }
  
  public static BaseEntry get(int index)
  {
    // There is no range check, so an index outside the package throws
    // ArrayIndexOutOfBoundsException.
    return entries[index];
  }
  
  /**
   * Called by DataReader with the entry's fields.
   */
  public void readFields(DataReader reader) {}
  
  /**
   * A new empty instance of the same class, for the pool.
   */
  public BaseEntry newInstance()
  {
    return null;
  }
  
  public BaseEntry copy()
  {
    // The base copy returns the same object, not a new one.
    return this;
  }
  
  protected void copyFrom(BaseEntry source) {}
  
  /**
   * Takes a free instance from this prototype's pool, or a new one.
   */
  public final BaseEntry acquire()
  {
    BaseEntry entry = nextFree;
    if (entry != null)
    {
      // Pops the head of the free list, and clears the taken instance's link so it leaves the
      // chain.
      nextFree = entry.nextFree;
      entry.nextFree = null;
    }
    else
    {
      entry = newInstance();
      // Only instances built here get a pool link, so release does nothing for an object whose
      // pool is null, such as a prototype itself.
      entry.pool = this;
    }
    return entry;
  }
  
  /**
   * An instance from the prototype's pool holding a copy of source.
   */
  protected static BaseEntry fromPool(BaseEntry prototype, BaseEntry source)
  {
    BaseEntry entry = prototype.acquire();
    entry.copyFrom(source);
    return entry;
  }
  
  /**
   * Gives a pooled instance back to the pool of its prototype.
   */
  public void release()
  {
    if (pool != null)
    {
      // Pushes onto the head of the prototype's list, so the next acquire returns the instance
      // released most recently.
      nextFree = pool.nextFree;
      pool.nextFree = this;
    }
  }
}
