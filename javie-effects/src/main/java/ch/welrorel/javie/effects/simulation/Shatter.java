/*
 * Breaks the previous effect's output into a grid of flat fragments and renders them as geometry
 * that a vertex shader moves under up to one configured force, gravity and self-rotation over
 * time. doVideoEffect rotates the input bounds into the pattern's frame and derives an inclusive
 * range of grid indices from them. One of the pattern builders fills a pooled float array with
 * four floats per vertex: the offset from the fragment center, then the center itself. doShatter
 * copies that array into a direct buffer, sets the camera matrices and the uniforms from
 * prepareUniforms, and draws into a new buffer through the shader program with anti-aliasing. The
 * input buffer and the pooled array are released in a finally block, whatever the outcome.
 */
package ch.welrorel.javie.effects.simulation;

import static java.lang.Double.NEGATIVE_INFINITY;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.ceil;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.tan;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IAnimatableVec2d;
import ch.welrorel.javie.api.IArray;
import ch.welrorel.javie.api.ICamera;
import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.ShaderType;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IAntiAliasSupport;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.api.services.IVideoRenderSupport;

import com.google.inject.Inject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Set;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLUniformData;

@Effect(id = "ch.welrorel.javie.Shatter", category = "ch.welrorel.javie.api.effectCategory.simulation")
public class Shatter {

    /**
     * Chooses the builder that fills the vertex data in doVideoEffect; RECTANGLE is drawn as
     * GL_QUADS and every other value as GL_TRIANGLES.
     */
    public enum Pattern {
        RECTANGLE, BRICK, HEXAGON, OCTAGON_AND_DIAMOND
    }

    /**
     * LOCAL_TIME reads the clock from the time property, COMPOSITION_TIME from the context time in
     * seconds; see prepareUniforms.
     */
    public enum TimeBase {
        LOCAL_TIME, COMPOSITION_TIME
    }

    /**
     * LOCAL_CAMERA builds the matrices from the camera properties below, COMPOSITION_CAMERA copies
     * them from the context camera; see calcCameraParameters.
     */
    public enum CameraSystem {
        LOCAL_CAMERA, COMPOSITION_CAMERA
    }

    @Property("RECTANGLE")
    private IAnimatableEnum<Pattern> pattern;
    /**
     * Angle in degrees that the whole grid is turned by about patternOrigin; normalized to [0,
     * 360) before use.
     */
    @Property
    private IAnimatableDouble patternDirection;
    @Property
    private IAnimatableVec2d patternOrigin;
    /**
     * Cell width and height before resolution scaling; each is the divisor in the grid index
     * formulas of doVideoEffect, which is what the declared minimum of 1 relates to.
     */
    @Property(value = "30,30", min = "1")
    private IAnimatableVec2d fragmentSize;
    /**
     * Scales both the random change of each fragment's velocity direction and its random change in
     * rotation speed in the vertex shader.
     */
    @Property(value = "0.1", min = "0", max = "1")
    private IAnimatableDouble randomness;
    @Property(value = "3", min = "0")
    private IAnimatableDouble rotationSpeed;
    /**
     * Scaled by the resolution and multiplied by 100 in prepareUniforms, then applied as
     * t*t*gravity to each fragment position.
     */
    @Property(value = "3", min = "0")
    private IAnimatableDouble gravity;
    /**
     * Degrees in the image plane; with the default 180 and inclination 0 the gravity vector is (0,
     * g, 0), i.e. along positive y.
     */
    @Property("180")
    private IAnimatableDouble gravityDirection;
    @Property(value = "0", min = "-90", max = "90")
    private IAnimatableDouble gravityInclination;
    @Property("COMPOSITION_TIME")
    private IAnimatableEnum<TimeBase> timeBase;
    @Property
    private IAnimatableDouble time;
    /**
     * Start time of the force on the same clock as timeBase; prepareUniforms passes the elapsed
     * time time - force1Time to the shader.
     */
    @Property
    private IAnimatableDouble force1Time;
    @Property
    private IAnimatableVec2d force1Position;
    /**
     * Fragments whose centers are farther than this from the force position get zero strength and
     * no delay from the force.
     */
    @Property(value = "200", min = "0")
    private IAnimatableDouble force1Radius;
    /**
     * Wait at the edge of the radius; a fragment at fraction p of the radius waits delay*p^3, so
     * one at half the radius waits 0.125*delay.
     */
    @Property(value = "0.5", min = "0")
    private IAnimatableDouble force1Delay;
    @Property("300")
    private IAnimatableDouble force1Strength;
    /**
     * Amount subtracted from the strength at the radius edge, again weighted by p^3; the sign is
     * aligned with the strength in prepareUniforms.
     */
    @Property
    private IAnimatableDouble force1Decay;
    /**
     * Cone angle of the push; 0 pushes every fragment straight along -z, otherwise the push tilts
     * outward from the force position.
     */
    @Property(value = "45", min = "0", max = "90")
    private IAnimatableDouble force1Spread;
    @Property
    private IAnimatableEnum<CameraSystem> cameraSystem;
    @Property
    private IAnimatableDouble cameraRotationX;
    @Property
    private IAnimatableDouble cameraRotationY;
    @Property
    private IAnimatableDouble cameraRotationZ;
    @Property
    private IAnimatableVec2d cameraPositionXY;
    @Property
    private IAnimatableDouble cameraPositionZ;
    /**
     * Used as the eye distance at which the bounds height fills the vertical field of view in the
     * local camera.
     */
    @Property(value = "100", min = "0")
    private IAnimatableDouble cameraZoom;
    @Property(value = "10", min = "0")
    private IAnimatableDouble cameraNear;
    @Property(value = "100000", min = "0")
    private IAnimatableDouble cameraFar;

    private final IVideoEffectContext    context;
    private final IVideoRenderSupport    support;
    private final IAntiAliasSupport      aaSupport;
    private final IArrayPools            arrayPools;
    /**
     * Fetched under the name "SHATTER", the fragment shader constant at the end of the class,
     * which has vertex_shader attached.
     */
    private final IShaderProgram         program;

    @Inject
    public Shatter(final IVideoEffectContext context, final IVideoRenderSupport support, final IAntiAliasSupport aaSupport, final IArrayPools arrayPools, final IShaderRegistry shaders) {
        this.context = context;
        this.support = support;
        this.aaSupport = aaSupport;
        this.arrayPools = arrayPools;
        this.program = shaders.getProgram(Shatter.class, "SHATTER");
    }

    /**
     * Ownership: the previous effect's buffer is disposed here in every case except the
     * empty-bounds early return, where it is handed back to the caller unchanged.
     */
    public IVideoBuffer doVideoEffect() {
        IVideoBuffer input = context.doPreviousEffect();
        final VideoBounds bounds = input.getBounds();
        if (bounds.isEmpty()) {
            return input;
        }

        final Resolution resolution = context.getVideoResolution();

        double patDir = context.value(patternDirection);
        // Origin and cell size are scaled by the render resolution so the grid is laid out in
        // pixels of the current render size.
        final Vec2d patOrigin = resolution.scale(context.value(patternOrigin));
        final Vec2d fragSize = resolution.scale(context.value(fragmentSize));
        
        // Java % keeps the sign of the dividend, so -30 % 360 is -30 and the correction below
        // turns it into 330.
        patDir = patDir % 360;
        if (patDir < 0) {
            patDir += 360;
        }
        double patDirRad = toRadians(patDir);
        
        // The grid is built unrotated and the shader later turns it by +patDirRad, so the bounds
        // are turned by -patDirRad to find which cells can cover the image; the result is minX,
        // minY, maxX, maxY.
        double[] rotatedBox = rotate(bounds, patOrigin, -patDirRad);
        // Cell i is centered at origin.x + w*i and spans half a width either side, so ceil((minX -
        // origin.x - w/2) / w) is the first cell reaching minX; with origin 0, w 30, minX 0, maxX
        // 100 this gives i1 = ceil(-0.5) = 0 and i2 = ceil(2.83) = 3.
        int i1 = (int)ceil((rotatedBox[0]-(patOrigin.x+fragSize.x/2))/fragSize.x);
        int j1 = (int)ceil((rotatedBox[1]-(patOrigin.y+fragSize.y/2))/fragSize.y);
        int i2 = (int)ceil((rotatedBox[2]-(patOrigin.x+fragSize.x/2))/fragSize.x);
        int j2 = (int)ceil((rotatedBox[3]-(patOrigin.y+fragSize.y/2))/fragSize.y);

        // Stays null until a builder returns, so the finally block releases only an array that was
        // actually taken from the pool.
        IArray<float[]> attribs = null;
        int primitiveType;
        try {
            switch (context.value(pattern)) {
            case RECTANGLE:
                attribs = rectangle(fragSize, patOrigin, i1, j1, i2, j2);
                primitiveType = GL2.GL_QUADS;
                break;
            case BRICK:
                attribs = brickOrHexagon(true, fragSize, patOrigin, i1, j1, i2, j2);
                primitiveType = GL2.GL_TRIANGLES;
                break;
            case HEXAGON:
                attribs = brickOrHexagon(false, fragSize, patOrigin, i1, j1, i2, j2);
                primitiveType = GL2.GL_TRIANGLES;
                break;
            case OCTAGON_AND_DIAMOND:
                attribs = octagonAndDiamond(fragSize, patOrigin, i1, j1, i2, j2);
                primitiveType = GL2.GL_TRIANGLES;
                break;
            default:
                throw new RuntimeException("unknown Pattern: "+pattern);
            }
            
            // The shader samples the input at interpolated texture coordinates, so linear
            // filtering blends neighbouring texels instead of snapping to the nearest one.
            input.setTextureFilter(IVideoBuffer.TextureFilter.LINEAR);
            return doShatter(input, attribs, primitiveType, patOrigin, patDirRad);
        } finally {
            input.dispose();
            if (attribs != null) {
                attribs.release();
            }
        }
    }

    /**
     * Emits four vertices per cell for GL_QUADS, each as offset x, offset y, center x, center y,
     * hence the 4 * 4 floats per fragment. For i 0..3 and j 0..2 that is 4 * 3 = 12 fragments and
     * 192 floats. The centers are in the unrotated pattern frame; the offsets are the same four
     * corners for every cell.
     */
    private IArray<float[]> rectangle(final Vec2d size, final Vec2d origin, int i1, int j1, int i2, int j2) {
        final double halfX = size.x / 2;
        final double halfY = size.y / 2;

        final float[][] pt = {{(float)-halfX, (float)-halfY},
                              {(float) halfX, (float)-halfY},
                              {(float) halfX, (float) halfY},
                              {(float)-halfX, (float) halfY}};

        final int numOfFragments = (i2-i1+1) * (j2-j1+1);
        final IArray<float[]> data = arrayPools.getFloatArray(numOfFragments * 4 * 4);
        final float[] array = data.getArray();

        int k = 0;
        for (int j = j1; j <= j2; ++j) {
            for (int i = i1; i <= i2; ++i) {
                float x = (float) (origin.x + size.x * i);
                float y = (float) (origin.y + size.y * j);
                for (int h = 0; h < 4; ++h) {
                    array[k++] = pt[h][0];
                    array[k++] = pt[h][1];
                    array[k++] = x;
                    array[k++] = y;
                }
            }
        }

        return data;
    }

    /**
     * Builds each fragment as a fan of six triangles from its center, written out as separate
     * GL_TRIANGLES, so the outline has seven points with the last equal to the first and pt[h + 1]
     * stays in range for h = 5. The brick outline carries extra midpoints on its top and bottom
     * edges so both shapes fit the same six-triangle loop. Odd rows are shifted left by half a
     * cell.
     */
    private IArray<float[]> brickOrHexagon(final boolean brick, final Vec2d size, final Vec2d origin, int i1, int j1, int i2, int j2) {
        // Because odd rows move half a cell left, one more column on the right keeps the right
        // edge of the bounds covered.
        i2 += 1; // extra column for the shifted odd rows

        final float[][] pt;
        final double halfX = size.x / 2;
        if (brick) {
            final double halfY = size.y / 2;
            pt = new float[][] {{(float)-halfX, (float)-halfY},
                                {0,             (float)-halfY},
                                {(float) halfX, (float)-halfY},
                                {(float) halfX, (float) halfY},
                                {0,             (float) halfY},
                                {(float)-halfX, (float) halfY},
                                {(float)-halfX, (float)-halfY}};
        } else { // hexagon
            // The pointed hexagon tips reach 2/3 of the cell height from the center while rows are
            // one cell height apart, so one row is added above and one below.
            j1 -= 1; // extra rows above and below
            j2 += 1;
            double sizeY13 = size.y * 1 / 3;
            double sizeY23 = size.y * 2 / 3;

            pt = new float[][] {{0,             (float)-sizeY23},
                                {(float) halfX, (float)-sizeY13},
                                {(float) halfX, (float) sizeY13},
                                {0,             (float) sizeY23},
                                {(float)-halfX, (float) sizeY13},
                                {(float)-halfX, (float)-sizeY13},
                                {0,             (float)-sizeY23}};
        }

        final int numOfFragments = (i2-i1+1) * (j2-j1+1);
        // Six triangles of three vertices with four floats each is 72 floats per fragment.
        final IArray<float[]> data = arrayPools.getFloatArray(numOfFragments * 6 * 3 * 4);
        final float[] array = data.getArray();

        int k = 0;
        for (int j = j1; j <= j2; ++j) {
            // For negative odd j, j % 2 is -1, which still differs from 0, so those rows are
            // shifted too and the parity alternates across zero.
            double offsetX = j % 2 == 0 ? 0 : -halfX;
            for (int i = i1; i <= i2; ++i) {
                float x = (float) (origin.x + size.x * i + offsetX);
                float y = (float) (origin.y + size.y * j);
                for (int h = 0; h < 6; ++h) {
                    // The first vertex of every triangle is the fragment center, given as a zero
                    // offset.
                    array[k++] = 0;
                    array[k++] = 0;
                    array[k++] = x;
                    array[k++] = y;

                    array[k++] = pt[h][0];
                    array[k++] = pt[h][1];
                    array[k++] = x;
                    array[k++] = y;

                    array[k++] = pt[h + 1][0];
                    array[k++] = pt[h + 1][1];
                    array[k++] = x;
                    array[k++] = y;
                }
            }
        }

        return data;
    }

    /**
     * Each cell yields an octagon fanned into eight triangles around the cell center and a diamond
     * fanned into four triangles around the cell's lower-left corner, twelve triangles per cell.
     * The octagon's corners are cut so that the diamonds fill the gaps at the cell corners.
     */
    private IArray<float[]> octagonAndDiamond(final Vec2d size, final Vec2d origin, int i1, int j1, int i2, int j2) {
        // The diamonds sit half a cell before each center, so an extra column and row add the
        // diamonds along the far edges.
        i2 += 1; // extra column and row for the diamonds
        j2 += 1;
        
        // p solves p + 2*p*cos = size.x and q solves q + 2*q*sin = size.y, so each octagon spans
        // exactly one cell. For a 30x30 cell theta is 45 degrees, p is about 12.43 and pcos about
        // 8.79, giving a half width of 6.21 + 8.79 = 15.
        final double theta = atan2(size.y, size.x);
        final double cos = cos(theta);
        final double sin = sin(theta);
        final double p = size.x / (1 + 2*cos);
        final double q = size.y / (1 + 2*sin);
        final double pcos = p*cos;
        final double qsin = q*sin;

        final float[][][] pt = {{{(float)-(p/2), (float)-(q/2+qsin)},
                                 {(float) (p/2), (float)-(q/2+qsin)},
                                 {(float) (p/2+pcos), (float)-(q/2)},
                                 {(float) (p/2+pcos), (float) (q/2)},
                                 {(float) (p/2), (float) (q/2+qsin)},
                                 {(float)-(p/2), (float) (q/2+qsin)},
                                 {(float)-(p/2+pcos), (float) (q/2)},
                                 {(float)-(p/2+pcos), (float)-(q/2)},
                                 {(float)-(p/2), (float)-(q/2+qsin)}},
                                // closed outlines: 8 corners for octagon, 4 corners for diamond
                                {{0, (float) -qsin},
                                 {(float) pcos, 0},
                                 {0, (float) qsin},
                                 {(float) -pcos, 0},
                                 {0, (float)-qsin}}};
        
        final int numOfFragments = (i2-i1+1) * (j2-j1+1);
        // Twelve triangles of three vertices with four floats each is 144 floats per cell.
        final IArray<float[]> data = arrayPools.getFloatArray(numOfFragments * 12 * 3 * 4); // 12 triangles
        final float[] array = data.getArray();

        final double halfX = size.x / 2;
        final double halfY = size.y / 2;

        int k = 0;
        for (int j = j1; j <= j2; ++j) {
            for (int i = i1; i <= i2; ++i) {
                float x = (float) (origin.x + size.x * i);
                float y = (float) (origin.y + size.y * j);
                for (int h = 0; h < 8; ++h) {
                    array[k++] = 0;
                    array[k++] = 0;
                    array[k++] = x;
                    array[k++] = y;

                    array[k++] = pt[0][h][0];
                    array[k++] = pt[0][h][1];
                    array[k++] = x;
                    array[k++] = y;

                    array[k++] = pt[0][h + 1][0];
                    array[k++] = pt[0][h + 1][1];
                    array[k++] = x;
                    array[k++] = y;
                }
                // Moves the shared center from the cell center to the cell corner, where the
                // diamond sits.
                x -= halfX;
                y -= halfY;
                for (int h = 0; h < 4; ++h) {
                    array[k++] = 0;
                    array[k++] = 0;
                    array[k++] = x;
                    array[k++] = y;

                    array[k++] = pt[1][h][0];
                    array[k++] = pt[1][h][1];
                    array[k++] = x;
                    array[k++] = y;

                    array[k++] = pt[1][h + 1][0];
                    array[k++] = pt[1][h + 1][1];
                    array[k++] = x;
                    array[k++] = y;
                }
            }
        }

        return data;
    }
    
    /**
     * Rotates the four corners of the bounds about origin by rad and returns their axis-aligned
     * box as minX, minY, maxX, maxY. Starting from the infinities lets the first corner set every
     * entry.
     */
    private double[] rotate(final VideoBounds bounds, final Vec2d origin, double rad) {
        double[][] pt = {{bounds.x, bounds.y},
                         {bounds.x+bounds.width, bounds.y},
                         {bounds.x+bounds.width, bounds.y+bounds.height},
                         {bounds.x, bounds.y+bounds.height}};
        double cos = cos(rad);
        double sin = sin(rad);

        double[] result = {POSITIVE_INFINITY, POSITIVE_INFINITY, NEGATIVE_INFINITY, NEGATIVE_INFINITY};
        for (int i = 0; i < 4; ++i) {
            rotate(pt[i], origin, cos, sin);
            result[0] = min(pt[i][0], result[0]);
            result[1] = min(pt[i][1], result[1]);
            result[2] = max(pt[i][0], result[2]);
            result[3] = max(pt[i][1], result[3]);
        }
        return result;
    }
    
    /**
     * In-place rotation of pt about origin by the angle whose cosine and sine are passed in:
     * translate to origin, rotate, translate back.
     */
    private void rotate(double[] pt, final Vec2d origin, double cos, double sin) {
        double x = pt[0];
        double y = pt[1];
        double x0 = origin.x;
        double y0 = origin.y;
        
        pt[0] = (x-x0) * cos - (y-y0) * sin + x0;
        pt[1] = (x-x0) * sin + (y-y0) * cos + y0;
    }

    /**
     * Output ownership: the new buffer is returned to the caller on success and disposed here only
     * if something fails before it is handed over.
     */
    private IVideoBuffer doShatter(final IVideoBuffer input, 
            final IArray<float[]> attribs, final int primitiveType, final Vec2d patOrigin, final double patDirRad) {

        final VideoBounds bounds = input.getBounds();
        
        final int[] viewport = new int[4];
        final double[] prjMatrix = new double[16];
        final double[] mvMatrix = new double[16];
        // Computed before useShaderProgram, as the operation only loads the results into the
        // matrix stacks.
        calcCameraParameters(bounds, viewport, prjMatrix, mvMatrix);

        IVideoBuffer buffer = null;
        try {
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    final GL2 gl = context.getGL().getGL2();

                    gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
                    gl.glMatrixMode(GL2.GL_PROJECTION);
                    gl.glLoadMatrixd(prjMatrix, 0);
                    gl.glMatrixMode(GL2.GL_MODELVIEW);
                    gl.glLoadMatrixd(mvMatrix, 0);

                    final ByteBuffer directAttribs;
                    // The pooled array is copied into a native-order direct buffer, the form JOGL
                    // takes for client-side vertex arrays; its length is counted in floats, so
                    // four bytes each.
                    directAttribs = ByteBuffer.allocateDirect(attribs.getLength() * 4);
                    directAttribs.order(ByteOrder.nativeOrder());
                    directAttribs.asFloatBuffer().put(attribs.getArray(), 0, attribs.getLength());
                    final int vertOffsetLoc = program.getAttributeLocation("vertOffset");
                    final int fragCenterLoc = program.getAttributeLocation("fragCenter");

                    try {
                        gl.glEnableVertexAttribArray(vertOffsetLoc);
                        gl.glEnableVertexAttribArray(fragCenterLoc);

                        // Each vertex is 16 bytes (four floats). fragCenter starts 8 bytes in, and
                        // slice makes that position the base of its pointer. The position is reset
                        // to 0 before the same buffer is used for vertOffset.
                        directAttribs.position(8);
                        gl.glVertexAttribPointer(fragCenterLoc, 2, GL2.GL_FLOAT, false, 16, directAttribs.slice());
                        directAttribs.position(0);
                        gl.glVertexAttribPointer(vertOffsetLoc, 2, GL2.GL_FLOAT, false, 16, directAttribs);

                        aaSupport.antiAlias(bounds.width, bounds.height, true, Color.COLORLESS_TRANSPARENT, new Runnable() {
                            @Override
                            public void run() {
                                // Four floats per vertex, so the vertex count is the float count
                                // divided by four.
                                gl.glDrawArrays(primitiveType, 0, attribs.getLength() / 4);
                            }
                        });
                    } finally {
                        // Disabled in finally so the attribute arrays do not stay enabled and
                        // pointing at the temporary direct buffer after this call.
                        gl.glDisableVertexAttribArray(vertOffsetLoc);
                        gl.glDisableVertexAttribArray(fragCenterLoc);
                    }
                }
            };
            buffer = context.createVideoBuffer(bounds);
            // Fragments move apart and leave gaps, so the output is cleared first; pixels no
            // fragment covers keep the cleared value.
            buffer.clear();
            support.useShaderProgram(program, prepareUniforms(bounds, patOrigin, patDirRad), 
                    operation, 0, buffer, new IVideoBuffer[] {input});

            IVideoBuffer result = buffer;
            // Cleared so the finally block does not dispose the buffer being returned.
            buffer = null;
            return result;
        } finally {
            if (buffer != null) {
                buffer.dispose();
            }
        }
        
    }

    /**
     * Fills viewport with x, y, width, height and the two matrices as the doubles read back from
     * GL. The GL matrix stacks are used as a calculator, so the current projection and modelview
     * matrices are left changed.
     */
    private void calcCameraParameters(final VideoBounds bounds, int[] viewport, double[] prjMatrix, double[] mvMatrix) {
        CameraSystem cameraSystem = context.value(this.cameraSystem);

        switch (cameraSystem) {
        case LOCAL_CAMERA: {
            viewport[0] = 0;
            viewport[1] = 0;
            viewport[2] = bounds.width;
            viewport[3] = bounds.height;

            Resolution resolution = context.getVideoResolution();
            double cameraRotationX = context.value(this.cameraRotationX);
            double cameraRotationY = context.value(this.cameraRotationY);
            double cameraRotationZ = context.value(this.cameraRotationZ);
            Vec2d cameraPositionXY = resolution.scale(context.value(this.cameraPositionXY));
            double cameraPositionZ = resolution.scale(context.value(this.cameraPositionZ));
            double cameraZoom      = resolution.scale(context.value(this.cameraZoom));
            // Example: bounds height 200 and scaled zoom 100 give 2 * atan(1), a 90-degree
            // vertical field of view.
            double cameraFovy      = 2 * atan(bounds.height / (2*cameraZoom));
            double cameraAspect    = (double)bounds.width / bounds.height;
            double cameraNear      = resolution.scale(context.value(this.cameraNear));
            double cameraFar       = resolution.scale(context.value(this.cameraFar));

            final GL2 gl = context.getGL().getGL2();

            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glLoadIdentity();
            context.getGLU().gluPerspective(toDegrees(cameraFovy), cameraAspect, cameraNear, cameraFar);
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glLoadIdentity();

            //move by the camera position
            gl.glTranslatef((float) -cameraPositionXY.x, (float) -cameraPositionXY.y,
                    (float) cameraPositionZ);

            //put the center of the source buffer in the coordinate origin
            gl.glTranslatef((float) (bounds.x + ((double) bounds.width / 2)), (float) (bounds.y + ((double) bounds.height / 2)),
                    0);

            //rotate the scene
            gl.glRotatef((float) -cameraRotationZ, 0.f, 0.f, 1.f);
            // The steps around these rotations translate to the bounds center and back, so the
            // scene turns about the center of the bounds and not about the coordinate origin.
            gl.glRotatef((float) -cameraRotationY, 0.f, 1.f, 0.f);
            gl.glRotatef((float) -cameraRotationX, 1.f, 0.f, 0.f);

            //put the origin back to the center
            gl.glTranslatef((float) -(bounds.x + ((double) bounds.width / 2)), (float) -(bounds.y + ((double) bounds.height / 2)),
                    0);

            // Inverts z before the fragments are drawn, so z values from the vertex shader are
            // flipped in eye space.
            gl.glScalef(1.f, 1.f, -1.f); //flip the z axis

            //get the values
            gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, prjMatrix, 0);
            // Read back after all transforms, so the arrays hold the final matrices that the
            // render operation later loads.
            gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, mvMatrix, 0);

            break;
        }
        case COMPOSITION_CAMERA: {
            ICamera camera = context.getCamera();
            Size2i vpSize = camera.getViewportSize();

            // Centers the camera viewport inside the bounds; bounds 1920 wide and a viewport 1280
            // wide give an offset of 320, and a viewport larger than the bounds gives a negative
            // offset.
            viewport[0] = (bounds.width  - vpSize.width)  / 2;
            viewport[1] = (bounds.height - vpSize.height) / 2;
            viewport[2] = vpSize.width;
            viewport[3] = vpSize.height;

            camera.getProjectionMatrix(prjMatrix);
            camera.getModelViewMatrix(mvMatrix);

            // shift the model view matrix by the viewport offset
            GL2 gl = context.getGL().getGL2();
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glLoadMatrixd(mvMatrix, 0);
            // Moves the scene by minus the viewport offset, counteracting the shifted viewport
            // origin.
            gl.glTranslatef(-viewport[0], -viewport[1], 0.0f);
            gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, mvMatrix, 0);
            break;
        }
        default:
            throw new RuntimeException("unknown CameraSystem: "+cameraSystem);
        }
    }

    /**
     * Builds the full uniform set for the shader: texture mapping, pattern rotation, motion
     * parameters, elapsed force time and the arrays describing the force. Every length and angle
     * given in resolution-dependent units is scaled here.
     */
    private Set<GLUniformData> prepareUniforms(final VideoBounds bounds, final Vec2d patOrigin, final double patDirRad) {
        Resolution resolution = context.getVideoResolution();
        double patDirCos = cos(patDirRad);
        double patDirSin = sin(patDirRad);

        Set<GLUniformData> uniforms = new HashSet<>();
        uniforms.add(new GLUniformData("texture", 0));
        // The shader computes (pos0 + texOffset) / texSize, so a point at bounds.x maps to texture
        // coordinate 0 and one at bounds.x + width to 1.
        uniforms.add(new GLUniformData("texOffset", 2, toFloatBuffer(-bounds.x, -bounds.y)));
        uniforms.add(new GLUniformData("texSize", 2, toFloatBuffer(bounds.width, bounds.height)));
        uniforms.add(new GLUniformData("patOrigin", 2, toFloatBuffer(patOrigin.x, patOrigin.y)));
        // GLSL fills mat2 column by column, so this is a rotation by +patDirRad, undoing the
        // -patDirRad used when the grid range was chosen.
        uniforms.add(new GLUniformData("patDirMat", 2, 2, toFloatBuffer(patDirCos, patDirSin, -patDirSin, patDirCos)));

        double randomness = context.value(this.randomness);
        double rotationSpeed = context.value(this.rotationSpeed);
        double gravity = resolution.scale(context.value(this.gravity)) * 100;
        double gravityDirection = toRadians(context.value(this.gravityDirection));
        double gravityInclination = toRadians(context.value(this.gravityInclination));

        // With direction 180 and inclination 0: gravityX = g * 1 * sin(pi) = 0 and gravityY = -g *
        // 1 * cos(pi) = g; inclination 90 would put all of g on z.
        double gravityX = gravity * cos(gravityInclination) * sin(gravityDirection);
        double gravityY = -gravity * cos(gravityInclination) * cos(gravityDirection);
        double gravityZ = gravity * sin(gravityInclination);

        uniforms.add(new GLUniformData("randomness", (float) randomness));
        uniforms.add(new GLUniformData("rotationSpeed", (float) rotationSpeed));
        uniforms.add(new GLUniformData("gravity", 3, toFloatBuffer(gravityX, gravityY, gravityZ)));

        TimeBase timeBase = context.value(this.timeBase);
        double time;
        switch (timeBase) {
        case LOCAL_TIME:
            time = context.value(this.time);
            break;
        case COMPOSITION_TIME:
            time = context.getTime().toSecond();
            break;
        default:
            throw new RuntimeException("unkown TimeBase: "+timeBase);
        }

        // Sized for three forces to match the shader's uniform arrays; only index 0 is filled and
        // numOfForces tells the shader how many entries to read.
        final float[] forceTime = new float[3];
        final float[] forcePosition = new float[6];
        final float[] forceRadius = new float[3];
        final float[] forceDelay = new float[3];
        final float[] forceStrength = new float[3];
        final float[] forceDecay = new float[3];
        final float[] forceDepth = new float[3];
        int i = 0;
        { // First Force
            double ftime = context.value(this.force1Time);
            Vec2d pos = resolution.scale(context.value(this.force1Position));
            double radius = resolution.scale(context.value(this.force1Radius));
            double delay = context.value(this.force1Delay);
            double strength = resolution.scale(context.value(this.force1Strength));
            double decay = resolution.scale(context.value(this.force1Decay));
            double spread = context.value(this.force1Spread);

            // Negative before the force starts; the shader then clamps the time after arrival to
            // zero, so the fragment does not move.
            forceTime[i] = (float) (time-ftime);
            forcePosition[i*2] = (float) pos.x;
            forcePosition[i*2+1] = (float) pos.y;
            forceRadius[i] = (float) radius;
            forceDelay[i] = (float) delay;
            forceStrength[i] = (float) strength;
            // Gives decay the sign of strength so the arrival strength shrinks toward zero:
            // strength -300 and decay 100 give fdc = -100, and -300 - (-100)*p^3 rises toward
            // zero.
            forceDecay[i] = (float) ((strength < 0 ? -1 : 1) * decay);
            // -1 tells the shader to push straight along -z; otherwise depth is the distance
            // behind the plane, seen from which the radius subtends the spread, e.g. radius 200
            // and spread 45 give 200.
            forceDepth[i] = spread == 0 ? -1 : (float) (radius / tan(toRadians(spread)));

            ++i;
        }

        uniforms.add(new GLUniformData("numOfForces", i));
        uniforms.add(new GLUniformData("forceTime[0]", 1, FloatBuffer.wrap(forceTime)));
        uniforms.add(new GLUniformData("forcePosition[0]", 2, FloatBuffer.wrap(forcePosition)));
        uniforms.add(new GLUniformData("forceRadius[0]", 1, FloatBuffer.wrap(forceRadius)));
        uniforms.add(new GLUniformData("forceDelay[0]", 1,  FloatBuffer.wrap(forceDelay)));
        uniforms.add(new GLUniformData("forceStrength[0]", 1, FloatBuffer.wrap(forceStrength)));
        uniforms.add(new GLUniformData("forceDecay[0]", 1,  FloatBuffer.wrap(forceDecay)));
        uniforms.add(new GLUniformData("forceDepth[0]", 1,  FloatBuffer.wrap(forceDepth)));

        // The shader divides the unrotated fragment center by this to get rc, the input to its
        // per-fragment random functions.
        uniforms.add(new GLUniformData("resolution", (float)resolution.scale));

        return uniforms;
    }

    /**
     * Narrows each double to a float in a newly wrapped heap buffer, the form the GLUniformData
     * constructors here take.
     */
    private FloatBuffer toFloatBuffer(double... values) {
        float[] array = new float[values.length];
        for (int i = 0; i < values.length; ++i) {
            array[i] = (float)values[i];
        }
        return FloatBuffer.wrap(array);
    }

    /**
     * Every vertex of a fragment shares its fragCenter, so all compute the same time t, velocity v
     * and rotation, and the fragment moves rigidly. For each force the distance fraction p from
     * the force point gives delay fdl*p^3 and strength fs-fdc*p^3, clamped to zero once its sign
     * flips, and the force active longest sets t and v. v is then perturbed by randomness and the
     * offset is turned about cross(v, -z) by t*rs. The final position is center + rotated offset +
     * v*t + t*t*gravity, while the texture coordinate comes from the undisplaced pos0, so each
     * fragment carries its original piece of image.
     */
    @ShaderSource(type = ShaderType.VERTEX_SHADER, program = false)
    public static final String[] vertex_shader = {
        "const vec2 randVec = vec2(12.9898, 78.233);",
        "",
        "float rand1(vec2 coord, float seed)",
        "{",
        "\treturn fract(sin(dot(coord, randVec) + seed) * 43758.5453);",
        "}",
        "",
        "vec3 rand3(vec2 coord, float seed)",
        "{",
        "\tfloat x = fract(sin(dot(coord, randVec) + seed) * 43758.5453);",
        "\tfloat y = fract(sin(dot(coord, randVec*2.0) + seed) * 43758.5453);",
        "\tfloat z = fract(sin(dot(coord, randVec*3.0) + seed) * 43758.5453);",
        "\treturn vec3(x, y, z);",
        "}",
        "",
        "mat3 selfRotMat(vec3 axis, float rad)",
        "{",
        "\tfloat a = axis.x;",
        "\tfloat b = axis.y;",
        "\tfloat c = axis.z;",
        "\tfloat cos = cos(rad);",
        "\tfloat sin = sin(rad);",
        "\tfloat omc = 1.0-cos;",
        "",
        "\tfloat a2_omc = a*a*omc;",
        "\tfloat ab_omc = a*b*omc;",
        "\tfloat ac_omc = a*c*omc;",
        "\tfloat b2_omc = b*b*omc;",
        "\tfloat bc_omc = b*c*omc;",
        "\tfloat c2_omc = c*c*omc;",
        "\tfloat asin = a*sin;",
        "\tfloat bsin = b*sin;",
        "\tfloat csin = c*sin;",
        "",
        "\treturn mat3(",
        "\t\ta2_omc+cos , ab_omc-csin, ac_omc+bsin,",
        "\t\tab_omc+csin, b2_omc+cos , bc_omc-asin,",
        "\t\tac_omc-bsin, bc_omc+asin, c2_omc+cos",
        "\t);",
        "}",
        "",
        "attribute vec2 vertOffset;",
        "attribute vec2 fragCenter;",
        "",
        "uniform vec2 texOffset;",
        "uniform vec2 texSize;",
        "uniform vec2 patOrigin;",
        "uniform mat2 patDirMat;",
        "",
        "uniform float randomness;",
        "uniform float rotationSpeed;",
        "uniform vec3 gravity;",
        "",
        "uniform int numOfForces;",
        "uniform float forceTime[3];",
        "uniform vec2 forcePosition[3];",
        "uniform float forceRadius[3];",
        "uniform float forceDelay[3];",
        "uniform float forceStrength[3];",
        "uniform float forceDecay[3];",
        "uniform float forceDepth[3];",
        "",
        "uniform float resolution;",
        "",
        "void main(void)",
        "{",
        "\tvec2 pos0 = patDirMat*(vertOffset+fragCenter-patOrigin)+patOrigin;",
        "\tvec2 fc = patDirMat*(fragCenter-patOrigin)+patOrigin;",
        "\tvec2 rc = (fragCenter-patOrigin) / resolution;",
        "",
        "\tfloat t = 0.0;", // the time used by this frag since it has been decoupled
        "\tvec3 v = vec3(0.0);", // vel vector
        "",
        "\tfor (int i = 0; i < numOfForces; ++i) {",
        "\t\tfloat ft  = forceTime[i];",
        "\t\tvec2  fp  = forcePosition[i];",
        "\t\tfloat fr  = forceRadius[i];",
        "\t\tfloat fdl = forceDelay[i];",
        "\t\tfloat fs  = forceStrength[i];",
        "\t\tfloat fdc = forceDecay[i];",
        "\t\tfloat fdp = forceDepth[i];",
        "",
        "\t\tvec2 fragCenterFromFp = fc - fp;",
        "\t\tfloat distance = length(fragCenterFromFp);",
        "\t\tfloat arrivalTime;",       // the time to wait for the force to reach this
        "\t\tfloat arrivalStrength;",   // the strength of the force after the wait
        "",
        "\t\tif (distance > fr) {",
        "\t\t\tarrivalTime = ft;",        // out of range: the force never reaches this frag,
        "\t\t\tarrivalStrength = 0.0;",   // so it is ignored
        "\t\t} else {",
        "\t\t\tfloat p = distance / fr;",
        "\t\t\tfloat p3 = p*p*p;",
        "\t\t\tarrivalTime = fdl * p3;",  // this is the time delay to wait
        "\t\t\tarrivalStrength = fs - fdc * p3;",
        "\t\t\tif (arrivalStrength * fs < 0.0) {", // strength has passed 0, the sign changed
        "\t\t\t\tarrivalStrength = 0.0;",
        "\t\t\t}",
        "\t\t}",
        "",
        "\t\tfloat afterArrival = max(0.0, ft - arrivalTime);",
        "\t\tif (afterArrival > t) {",  // the force that has acted longest wins
        "\t\t\tt = afterArrival;",
        "\t\t\tv = arrivalStrength * (fdp < 0.0 ? vec3(0.0, 0.0, -1.0) : normalize(vec3(fragCenterFromFp, -fdp)));",
        "\t\t}",
        "\t}",
        "",
        "\tvec3 pos1 = vec3(pos0 - fc, 0.0);",  // the first pos is relative to the fragment center
        "",
        "\tv += length(v)*randomness*normalize(4.0*rand3(rc, 1.0)-2.0);", // randomized vector
        "",
        "\tvec3 selfRotAxis = cross(v, vec3(0.0, 0.0, -1.0));", // rotate self, around normal to v
        "\tif (length(selfRotAxis) > 0.0) {", // is it possible to rotate the fragment?
        "\t\tfloat rs = rotationSpeed*(1.0+randomness*(4.0*rand1(rc, 2.0)-2.0));", // randomized rot speed
        "\t\tpos1 = selfRotMat(normalize(selfRotAxis), t*rs) * pos1;",
        "\t}",
        "",
        "\tvec3 pos2 = pos1 + vec3(fc, 0.0) + v*t + t*t*gravity;", // reference back to original pos
        "\tgl_Position = gl_ModelViewProjectionMatrix * vec4(pos2, 1.0);",
        "",
        "\tgl_TexCoord[0] = vec4((pos0 + texOffset) / texSize, 0.0, 1.0);",
        "}"
    };

    /**
     * Samples the input at the interpolated coordinate and discards fully transparent texels so
     * they write nothing; the annotation attaches vertex_shader, and the constructor fetches this
     * program by its name.
     */
    @ShaderSource(attach = "vertex_shader")
    public static final String[] SHATTER = {
        "uniform sampler2D texture;",
        "",
        "void main(void)",
        "{",
        "\tvec4 color = texture2D(texture, gl_TexCoord[0].st);",
        "\tif (color.a == 0.0) discard;",
        "\tgl_FragColor = color;",
        "}"
    };

}
