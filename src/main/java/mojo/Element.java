/*
 * An abstract EventNode that declares no members of its own.
 */
package mojo;

public abstract class Element
  extends EventNode
{
}
