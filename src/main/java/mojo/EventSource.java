/*
 * A concrete EventNode that declares no members of its own.
 */
package mojo;

public class EventSource
  extends EventNode
{
}
