/*
 * Implemented by whoever waits on a confirmation: it gets a hook on every shown frame and the
 * final boolean choice.
 */
package mojo;

/**
 * Callback of a confirmation: onResult with the choice, onFrame while it is shown.
 */
public interface Listener
{
  void onResult(boolean ok);
  
  void onFrame();
}
