/*
 * Draws a circular progress indicator. At full progress it draws the ring image; below full it
 * draws the fill image and then a textured fan that covers the part swept so far. The fan's
 * texture coordinates point into the ring image's atlas area. The first init call builds static
 * buffers that every instance shares: an index buffer and one vertex buffer holding 100
 * precomputed fan shapes. The UVs in those shapes come from the atlas position of that first
 * instance. draw picks the shape that matches the progress and draws only that shape's vertices.
 */
package net.brinevio.reaper.game;

import android.opengl.GLES20;

import mojo.AssetLoader;
import mojo.GeometryData;
import mojo.Gfx;
import mojo.Image;
import mojo.Texture;
import mojo.VertexBuffer;

public final class RadialWipe {
    private static VertexBuffer quadBuffer;
    private static VertexBuffer fanBuffer;
    private static int[]        sliceOffsets;

    private static final byte[] CORNER_OFFSETS = {
         1, -1,
         1,  1,
        -1,  1,
        -1, -1,
    };
    // per octant: edge point x = c0 + c1 * tan, y = c2 + c3 * tan
    private static final byte[] EDGE_COEFFS = {
         0,  1, -1,  0,
         1,  0,  0, -1,
         1,  0,  0,  1,
         0,  1,  1,  0,
         0, -1,  1,  0,
        -1,  0,  0,  1,
        -1,  0,  0, -1,
         0, -1, -1,  0,
    };

    private Image     fillImage;
    private Image     ringImage;
    private Texture   texture;
    private int       texH;
    private int       texW;
    private int       originX;
    private int       originY;
    private int       halfSize;
    private int       color = -1;

    public void init(int x, int y) {
        this.fillImage = AssetLoader.getAtlasEntry(24);
        this.ringImage = AssetLoader.getAtlasEntry(25);
        this.texture = ringImage.getTexture();
        this.texW = texture.getWidth();
        this.texH = texture.getHeight();
        this.halfSize = ringImage.getWidth() / 2;
        this.originX = ringImage.getAtlasX() + halfSize;
        this.originY = ringImage.getAtlasY() + halfSize;
        // The buffers are static, so only the first init of the process builds them; later
        // instances reuse that geometry.
        if (fanBuffer == null) {
            GeometryData quadData = new GeometryData();
            quadData.init(27, 0);
            quadData.drawFan(0, 27);
            VertexBuffer quad = Gfx.createVertexBuffer(27, 0, false);
            quad.upload(quadData, 0, 0, 27);
            quadData.release();
            quadBuffer = quad;
            // vertex count (high 16 bits) and start offset (low 16 bits) for each of 100 progress steps
            sliceOffsets = new int[100];
            int cumulative = 0;
            for (int p = 0; p < 100; p++) {
                int angle = 0x10000 * p / 100;
                int octant = angle / 8192;
                // Vertices per step are the centre, the start point, the corners already passed
                // and the current edge point. For example, p 50 gives angle 32768, octant 4, 2
                // corners and 5 vertices. p 99 gives octant 7, 4 corners and 7 vertices.
                int triCount = (octant + 1) / 2;
                int total = triCount + 2 + 1;
                // The fan data is written in the same order, so cumulative gives the index of each
                // step's first vertex.
                sliceOffsets[p] = total << 16 | cumulative;
                cumulative += total;
            }
            GeometryData fanData = new GeometryData();
            fanData.init(cumulative, 514);
            int vi = 0;
            for (int p = 0; p < 100; p++) {
                int angle = 0x10000 * p / 100;
                int octant = angle / 8192;
                int idxInOct = angle % 8192;
                // In odd octants the angle is measured back from the next corner, so tan stays
                // between 0 and 1. At the start of octant 1 the mirrored value is 8192, tan is 1,
                // and the edge point is (1,-1), which is the corner.
                if ((octant & 1) != 0) idxInOct = 8192 - idxInOct;
                float tan = (float) Math.tan(idxInOct * 6.2831855f / 65536.0f);

                // center, then the top edge midpoint where the sweep starts
                putVertex(fanData, vi++, 0.0f, 0.0f);
                putVertex(fanData, vi++, 0.0f, -1.0f);
                // corners already passed by the sweep
                int verts = (octant + 1) / 2;
                for (int c = 0; c < verts; c++) {
                    int cx = CORNER_OFFSETS[c * 2 + 0];
                    int cy = CORNER_OFFSETS[c * 2 + 1];
                    putVertex(fanData, vi++, cx, cy);
                }
                // point on the square's edge at the current angle
                byte ex  = EDGE_COEFFS[octant * 4 + 0];
                byte ey  = EDGE_COEFFS[octant * 4 + 1];
                byte ex2 = EDGE_COEFFS[octant * 4 + 2];
                byte ey2 = EDGE_COEFFS[octant * 4 + 3];
                // For octant 0, EDGE_COEFFS gives (tan, -1), a point moving along the top edge
                // away from the midpoint.
                float edgeX = ex + ey * tan;
                float edgeY = ex2 + ey2 * tan;
                putVertex(fanData, vi++, edgeX, edgeY);
            }
            VertexBuffer fan = Gfx.createVertexBuffer(cumulative, 514, false);
            fan.upload(fanData, 0, 0, cumulative);
            fanData.release();
            fanBuffer = fan;
        }
    }

    /**
     * Maps unit coordinates from -1 to 1 onto the ring's atlas square around its centre, then
     * divides by the texture size to get UVs. worldX 1 maps to originX + halfSize, the ring
     * image's right edge.
     */
    private void putVertex(GeometryData geo, int idx, float worldX, float worldY) {
        float u = (originX + halfSize * worldX) / texW;
        float v = (originY + halfSize * worldY) / texH;
        geo.vertexPT(idx, worldX, worldY, u, v);
    }

    // t is a fixed-point fraction in 16.16 format (0..65536)
    public void draw(int x, int y, int t) {
        // At t ≥ 65536 only the ring is drawn; at t ≤ 0 only the fill image is drawn.
        if (t >= 65536) {
            ringImage.draw(x, 46, 48);
        } else {
            fillImage.draw(x, 46, 48);
            if (t > 0) {
                // For t between 1 and 65535 this gives 0 to 99; for example, t 32768 gives step
                // 50.
                int sliceIdx = 100 * t >> 16;
                int packed = sliceOffsets[sliceIdx];
                Affine transform = Transforms.scratchThree;
                // A scale of halfSize in 16.16 turns the unit coordinates into pixels around (x,
                // 46), the same point where the images are drawn.
                transform.setScale(halfSize << 16);
                transform.setTranslation(x << 16, 3014656); // 46 in 16.16
                Gfx.setColor(color);
                Gfx.bindTexture(texture);
                Gfx.setTransform(transform);
                Gfx.bindIndices(quadBuffer);
                // Offsetting the vertex binding to the step's first vertex lets one shared fan
                // index buffer serve every step.
                Gfx.bindVertices(fanBuffer, packed & 0xFFFF);
                // A fan with n vertices has n-2 triangles and 3 indices per triangle. For step 50,
                // 5 vertices give 9 indices.
                Gfx.drawElements(GLES20.GL_TRIANGLES, 0, ((packed >> 16) - 2) * 3);
            }
        }
    }
}
