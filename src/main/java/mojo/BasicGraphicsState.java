/*
 * Picks one of four basic shader programs, indexed by whether nibble 1 of the vertex buffer format
 * is nonzero and whether a texture is set, and switches programs only when that choice changes.
 * onReset loads shaders and looks the programs up, and prepare forgets the current program.
 * setTexture and setShader set bit 0x100000 whenever the choice may change, and applyFlags acts on
 * that bit before handing flags to the superclass.
 */
package mojo;

public final class BasicGraphicsState extends GraphicsState {
    private boolean dirty;
    private final GlShaderProgram[] shaders = new GlShaderProgram[4];

    @Override
    public final void onReset() {
        GlShaderProgram.loadShaders();

        shaders[0] = GlShaderProgram.findProgram("basic_p");
        shaders[1] = GlShaderProgram.findProgram("basic_pc");
        shaders[2] = GlShaderProgram.findProgram("basic_pt");
        shaders[3] = GlShaderProgram.findProgram("basic_pct");

        dirtyFlags |= 0x100000;
    }

    @Override
    public final void prepare() {
        // With renderer cleared, the comparison in applyFlags always fails, so the next flag pass
        // enables a program even if it is the same one as before.
        renderer = null;
        dirtyFlags |= 0x100000;
    }

    @Override
    public final void setTexture(Texture newTexture) {
        if (texture != newTexture) {
            // Only a change between no texture and some texture alters the program index; swapping
            // one texture for another sets only the 4 bit.
            if (texture == null || newTexture == null) dirtyFlags |= 0x100000;
            dirtyFlags |= 4;
            texture = newTexture;
        }
    }

    @Override
    public final void setShader(VertexBuffer buffer, int attribFlags) {
        final boolean newDirty = AssetLoader.nibble(buffer.format, 1) > 0;

        if (dirty != newDirty) {
            dirty = newDirty;
            dirtyFlags |= 0x100000;
        }

        super.setShader(buffer, attribFlags);
    }

    @Override
    protected final void applyFlags(int flags) {
        if ((flags & 0x100000) != 0) {
            // Bit 0 selects the colored variant, bit 1 the textured one.
            int index = dirty ? 1 : 0;
            if (texture != null) index |= 2;

            GlShaderProgram prog = shaders[index];

            if (renderer != prog) {
                if (renderer != null) {
                    renderer.disable();
                }

                prog.enable();
                renderer = prog;
            }

            // After a program pass, the incoming flags are replaced by a fixed set, which is a
            // wider one when an overlay is present.
            flags = 0x200007;
            if (overlay != null) {
                flags = 0x600007;
            }
        }

        super.applyFlags(flags);
    }
}
