/*
 * Empty base type for Texture, declaring no members.
 */
package mojo;

class TextureBase {
}
