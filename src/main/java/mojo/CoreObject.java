/*
 * An empty root class for the object hierarchy; it declares nothing beyond Object.
 */
package mojo;

public class CoreObject
{
}
