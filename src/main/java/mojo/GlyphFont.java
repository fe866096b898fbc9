package mojo;

/**
 * Font drawn from glyph images rather than by the platform's text renderer.
 */
public abstract class GlyphFont extends TextMeasurer {
}
