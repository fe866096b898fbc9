package mojo;

public class BaseObject
  extends CoreObject
{
  public BaseObject() {}
  
  @Override
  public boolean equals(Object other)
  {
    return (other != null) && (compare(this, other) == 0);
  }
  
  public int compare(Object o1, Object o2)
  {
    return Platform.identityHash(o1) - Platform.identityHash(o2);
  }
  
  public void run() {}
  
  public static String loadString(String id)
  {
    return Loader.getString(id);
  }
  
  public static String[] loadStrings(String[] ids)
  {
    return Loader.getStrings(ids);
  }
  
  public void onClear() {}
}
