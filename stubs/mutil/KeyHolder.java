// Stand-in for the outside library's key holder (mutil, not served by any registry): its static int.
package mutil;

public class KeyHolder {
    public static int key = 0;
}
