/*
 * Renders a radial wipe transition by multiplying the previous effect's output by an alpha mask,
 * so that the sector swept around the wipe center from a start angle to an end angle is cleared.
 * doVideoEffect turns the animated properties into those two angles. createWipeBuffer then builds
 * the mask in an offscreen buffer enlarged by the feather width, and doVideoEffect applies it to
 * the input texture with multiplicative blending. The mask comes from two drawWipe half-plane
 * passes, each a rotated quad textured with a 1D alpha ramp, combined by max or min blending and
 * softened by a separable Gaussian blur when feather is nonzero. Buffers change owner by nulling
 * the local reference, so each finally block disposes only what was not returned.
 */
package ch.welrorel.javie.effects.transition;

import static ch.welrorel.javie.effects.VideoEffectUtil.*;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IAnimatableVec2d;
import ch.welrorel.javie.api.IArray;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.RenderResolution;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.effects.blurSharpen.BlurUtil;

import com.google.inject.Inject;

import java.nio.FloatBuffer;
import java.util.Arrays;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.glu.GLU;

@Effect(
        id = "ch.welrorel.javie.RadialWipe" ,
        category = "ch.welrorel.javie.api.effectCategory.transition")
public class RadialWipe {

    /**
     * context supplies property values, GL objects, new buffers and the previous effect's output;
     * arrayPools lends the scratch float arrays for the 1D ramp; shaders is only handed to the
     * blur helpers.
     */
    private final IVideoEffectContext context;
    private final IArrayPools arrayPools;
    private final IShaderRegistry shaders;

    /**
     * Percentage of the transition; doVideoEffect divides it by 100, so 0 and 100 take the early
     * returns.
     */
    @Property(min = "0", max = "100")
    private IAnimatableDouble transitionCompletion;

    @Property("0")
    private IAnimatableDouble startAngle;

    /**
     * Scaled by the render resolution, then made relative to the origin of the mask buffer before
     * drawing.
     */
    @Property
    private IAnimatableVec2d wipeCenter;

    @Property
    private IAnimatableEnum<TypeOfRadialWipe> typeOfWipe;

    /**
     * Edge softness in pixels before resolution scaling; it is both the border added around the
     * mask and the blur amount.
     */
    @Property(min = "0", max = "500")
    private IAnimatableDouble feather;

    @Inject
    public RadialWipe(IVideoEffectContext context, IArrayPools arrayPools, IShaderRegistry shaders) {
        this.context = context;
        this.arrayPools = arrayPools;
        this.shaders = shaders;
    }

    /**
     * Returns null at completion 0, a cleared buffer at completion 1, and otherwise the previous
     * effect's buffer masked in place; the caller owns the returned buffer.
     */
    public IVideoBuffer doVideoEffect() {

        double completion = context.value(transitionCompletion) / 100;
        if (completion == 0) {
            return null;
        } else if (completion == 1) {
            IVideoBuffer vb = context.doPreviousEffect();
            clearTexture(vb, context.getGL().getGL2());
            return vb;
        }

        double startAngle = context.value(this.startAngle);
        Vec2d wipeCenter = context.value(this.wipeCenter);
        TypeOfRadialWipe typeOfWipe = context.value(this.typeOfWipe);
        double feather = context.value(this.feather);

        RenderResolution resolution = context.getRenderResolution();
        wipeCenter = resolution.scale(wipeCenter);
        feather = resolution.scale(feather);

        switch (typeOfWipe) {
        case COUNTERCLOCKWISE:
            // The sector always runs from startAngle to endAngle, so moving the start back by the
            // whole sweep makes it grow the other way, and BOTH, moving it back by half, opens it
            // symmetrically. Example with BOTH, start 30 and completion 0.25: 30 − 45 = −15,
            // normalized to 345, with endAngle 435.
            startAngle -= 360 * completion;
            break;
        case BOTH:
            startAngle -= 180 * completion;
            break;
        }

        // Java's % keeps the sign of the dividend, hence the fix-up; endAngle can reach just under
        // 720, which drawWipe folds back with its % 4 quadrant.
        startAngle %= 360;
        if (startAngle < 0) startAngle += 360;

        final double endAngle = startAngle + 360 * completion;
        IVideoBuffer inputBuffer = null;
        IVideoBuffer wipeBuffer = null;
        try {
            inputBuffer = context.doPreviousEffect();

            VideoBounds inputBounds = inputBuffer.getBounds();
            // Nulling the local hands the empty buffer to the caller so the finally block does not
            // dispose it.
            if (inputBounds.isEmpty()) {
                IVideoBuffer result = inputBuffer;
                inputBuffer = null;
                return result;
            }

            int wipeBoundsExpand = (int)Math.ceil(feather);
            VideoBounds wipeBounds = expandBounds(inputBounds, wipeBoundsExpand, true, true);
            wipeCenter = new Vec2d(wipeCenter.x-wipeBounds.x, wipeCenter.y-wipeBounds.y);

            GL2 gl = context.getGL().getGL2();
            GLU glu = context.getGLU();

            // Built before the input texture is attached, because createWipeBuffer attaches and
            // then detaches its own render target.
            wipeBuffer = createWipeBuffer(wipeBounds, wipeCenter, feather, startAngle, endAngle, gl, glu);

            int w = inputBounds.width;
            int h = inputBounds.height;
            ortho2D(gl, glu, w, h);

            gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, inputBuffer.getTexture(), 0);
            gl.glDrawBuffer(GL.GL_COLOR_ATTACHMENT0);

            gl.glActiveTexture(GL.GL_TEXTURE0);
            gl.glBindTexture(GL.GL_TEXTURE_2D, wipeBuffer.getTexture());
            gl.glEnable(GL.GL_TEXTURE_2D);

            // multiply the input by the wipe mask's alpha
            gl.glEnable(GL.GL_BLEND);
            gl.glBlendFuncSeparate(GL.GL_ZERO, GL.GL_SRC_ALPHA, GL.GL_ZERO, GL.GL_SRC_ALPHA);

            gl.glBegin(GL2.GL_QUADS);

            gl.glColor4f(1, 1, 1, 1);
            float sw = wipeBounds.width, sh = wipeBounds.height;
            // The texture coordinates skip wipeBoundsExpand pixels of the mask border so the w by
            // h quad samples only the part lined up with the input; if each side grew by 3 and w
            // is 100, sw is 106 and u runs from 3/106 to 103/106.
            gl.glTexCoord2f(wipeBoundsExpand/sw, wipeBoundsExpand/sh);
            gl.glVertex2f(0, 0);

            gl.glTexCoord2f((wipeBoundsExpand+w)/sw, wipeBoundsExpand/sh);
            gl.glVertex2f(w, 0);

            gl.glTexCoord2f((wipeBoundsExpand+w)/sw, (wipeBoundsExpand+h)/sh);
            gl.glVertex2f(w, h);

            gl.glTexCoord2f(wipeBoundsExpand/sw, (wipeBoundsExpand+h)/sh);
            gl.glVertex2f(0, h);

            gl.glEnd();

            gl.glDisable(GL.GL_BLEND);

            gl.glDisable(GL.GL_TEXTURE_2D);
            gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

            // Detaching leaves the input texture no longer a render target when it is handed back.
            gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, 0, 0);

            IVideoBuffer result = inputBuffer;
            inputBuffer = null;
            return result;
        } finally {
            if (wipeBuffer != null) {
                wipeBuffer.dispose();
            }
            if (inputBuffer != null) {
                inputBuffer.dispose();
            }
        }
    }

    /**
     * Renders the mask into a new buffer of wipeBounds and returns it, blurred by feather when
     * feather is nonzero; the caller owns the result, and the framebuffer is left with no color
     * attachment.
     */
    private IVideoBuffer createWipeBuffer(
            VideoBounds wipeBounds, Vec2d wipeCenter, double feather, double startAngle, double endAngle, GL2 gl, GLU glu) {

        IVideoBuffer wipeBuffer = null;
        int[] wipeTex = null;
        try
        {
            wipeBuffer = context.createVideoBuffer(wipeBounds);

            gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, wipeBuffer.getTexture(), 0);
            gl.glDrawBuffer(GL.GL_COLOR_ATTACHMENT0);

            // This 1D texture only carries the ramp that drawWipe uploads in each pass; linear
            // filtering smooths the fractional border texel and clamping repeats the end values
            // outside the ramp.
            wipeTex = new int[1];
            gl.glGenTextures(1, wipeTex, 0);

            gl.glActiveTexture(GL.GL_TEXTURE0);
            gl.glBindTexture(GL2GL3.GL_TEXTURE_1D, wipeTex[0]);
            gl.glTexParameteri(GL2GL3.GL_TEXTURE_1D, GL2GL3.GL_TEXTURE_MIN_FILTER, GL2GL3.GL_LINEAR);
            gl.glTexParameteri(GL2GL3.GL_TEXTURE_1D, GL2GL3.GL_TEXTURE_MAG_FILTER, GL2GL3.GL_LINEAR);
            gl.glTexParameteri(GL2GL3.GL_TEXTURE_1D, GL2GL3.GL_TEXTURE_WRAP_S, GL2GL3.GL_CLAMP_TO_EDGE);
            gl.glTexParameteri(GL2GL3.GL_TEXTURE_1D, GL2GL3.GL_TEXTURE_WRAP_T, GL2GL3.GL_CLAMP_TO_EDGE);
            gl.glEnable(GL2GL3.GL_TEXTURE_1D);

            // The first pass writes the start half-plane straight into the buffer; the second is
            // blended onto it.
            drawWipe(wipeBounds, wipeCenter, feather, startAngle, endAngle, false, gl, glu);

            // combine both half-planes: union below 180 degrees, intersection above
            gl.glPushAttrib(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_ENABLE_BIT);
            gl.glEnable(GL.GL_BLEND);
            gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);
            // A sweep of 90 degrees uses GL_MAX, a sweep of 270 uses GL_MIN; the push and pop
            // restore the blend state changed here.
            gl.glBlendEquation(endAngle - startAngle < 180 ? GL2.GL_MAX : GL2.GL_MIN);

            drawWipe(wipeBounds, wipeCenter, feather, startAngle, endAngle, true, gl, glu);

            gl.glPopAttrib();

            gl.glDisable(GL2GL3.GL_TEXTURE_1D);
            gl.glActiveTexture(GL.GL_TEXTURE0);
            gl.glBindTexture(GL2GL3.GL_TEXTURE_1D, 0);

            gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, 0, 0);

            if (feather == 0) {
                IVideoBuffer result = wipeBuffer;
                wipeBuffer = null;
                return result;
            }

            // blur takes ownership of the buffer, so the finally block must not dispose it.
            IVideoBuffer input = wipeBuffer;
            wipeBuffer = null;
            return blur(input, feather, gl, glu);
        } finally {
            // The 1D texture is deleted on every path, including exceptions.
            if (wipeTex != null) {
                gl.glDeleteTextures(1, wipeTex, 0);
            }
            if (wipeBuffer != null) {
                wipeBuffer.dispose();
            }
        }
    }

    /**
     * Fills the whole mask buffer with one half-plane bounded by the line through the wipe center
     * at the start angle (first pass) or the end angle (second pass); ramp values below the border
     * are 1 in the first pass and 0 in the second.
     */
    private void drawWipe(
            VideoBounds wipeBounds, Vec2d wipeCenter, double feather, double startAngle, double endAngle, boolean secondPass, GL2 gl, GLU glu) {
        int w = wipeBounds.width;
        int h = wipeBounds.height;

        double angle = secondPass ? endAngle : startAngle;
        double radian = Math.toRadians(angle);

        // Extents of the w by h box projected onto the wipe direction and onto its perpendicular:
        // angle 0 gives w and h, angle 90 gives h and w, and 45 degrees on a 100 by 100 box gives
        // about 141.4 for both.
        double wipeLen = w*Math.abs(Math.cos(radian)) + h*Math.abs(Math.sin(radian));
        double wipeWidth = h*Math.abs(Math.cos(radian)) + w*Math.abs(Math.sin(radian));

        double x0, y0;
        // Picks the ramp's starting corner by quadrant: [0, 90) gives (0, 0), [90, 180) gives (w,
        // 0), and so on; % 4 folds end angles of 360 and above, so 435 gives 4 and then 0.
        switch ((int)angle / 90 % 4) {
        case 0: x0 = 0; y0 = 0; break;
        case 1: x0 = w; y0 = 0; break;
        case 2: x0 = w; y0 = h; break;
        case 3: x0 = 0; y0 = h; break;
        default: throw new Error();
        }

        // Since 1/sqrt(1 + tan²) equals |cos|, d reduces to (cx − x0)·cos + (cy − y0)·sin, the
        // projection of corner-to-center onto the wipe direction. For example, angle 0, corner (0,
        // 0) and center (40, 30) give d = 40.
        double sig = -Math.signum(Math.cos(radian));
        if (sig == 0) sig = 1;
        double tan = Math.tan(radian);

        // signed distance from the starting corner to the line through the wipe center
        double d = sig * (x0 + tan*y0 - wipeCenter.x - tan*wipeCenter.y) / Math.sqrt(1 + tan*tan);
        // For a nearly empty or nearly full sweep, the second edge moves by up to 2 pixels: 2 at a
        // sweep of 0, 1 at 2.5 degrees, 0 at 5. The two half-planes then overlap, or above 355
        // degrees separate, instead of meeting at a soft seam.
        if (secondPass) {
            double angleDiff = endAngle - startAngle;
            if (angleDiff < 5) {
                d -= 2*(1 - angleDiff/5);
            } else if (angleDiff > 355) {
                d += 2*(1 - (360-angleDiff)/5);
            }
        }

        // The pool may return a longer array than requested, so arrayLen, not the requested size,
        // bounds every later step.
        IArray<float[]> wipeArray = arrayPools.getFloatArray((int)Math.ceil(wipeLen + 2*feather));
        try {
            float[] array = wipeArray.getArray();
            int arrayLen = wipeArray.getLength();

            // Index i stands for a distance of i − feather from the corner, so the edge sits at
            // feather + d, clamped into the array. Example with feather 0 and d = 40.3: the first
            // pass gives indices 0–39 the value 1, index 40 the value 0.3 and the rest 0; the
            // second pass gives 0, then 0.7, then 1.
            double border = Math.min(Math.max(feather + d, 0), arrayLen);
            int borderInt = (int)border;

            Arrays.fill(array, 0, borderInt, secondPass ? 0 : 1);
            if (borderInt < arrayLen)
                array[borderInt] = (float)(secondPass ? 1 - (border-borderInt) : (border-borderInt));
            if (borderInt+1 < arrayLen)
                Arrays.fill(array, borderInt+1, arrayLen, secondPass ? 1 : 0);

            FloatBuffer buffer = FloatBuffer.wrap(array, 0, arrayLen);
            // Only alpha is uploaded, at a precision matching the color mode; any other mode
            // throws.
            switch (context.getColorMode()) {
            case RGBA8:
                gl.glTexImage1D(GL2GL3.GL_TEXTURE_1D, 0, GL2.GL_ALPHA8, arrayLen, 0, GL.GL_ALPHA, GL.GL_FLOAT, buffer); break;
            case RGBA16:
                gl.glTexImage1D(GL2GL3.GL_TEXTURE_1D, 0, GL2.GL_ALPHA16, arrayLen, 0, GL.GL_ALPHA, GL.GL_FLOAT, buffer); break;
            case RGBA16_FLOAT:
                gl.glTexImage1D(GL2GL3.GL_TEXTURE_1D, 0, GL2.GL_ALPHA16F, arrayLen, 0, GL.GL_ALPHA, GL.GL_FLOAT, buffer); break;
            case RGBA32_FLOAT:
                gl.glTexImage1D(GL2GL3.GL_TEXTURE_1D, 0, GL2.GL_ALPHA32F, arrayLen, 0, GL.GL_ALPHA, GL.GL_FLOAT, buffer); break;

            default:
                throw new RuntimeException("unknown ColorMode: " + context.getColorMode());
            }

            // The composed transforms scale the w by h quad about the buffer center to wipeWidth
            // by wipeLen + 2·feather and turn it by angle + 90, so it covers the whole buffer at
            // any angle.
            ortho2D(gl, glu, w, h);
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glTranslatef(w/2f, h/2f, 0);
            gl.glRotatef((float)(angle+90), 0, 0, 1);
            gl.glScalef((float)(wipeWidth/w), (float)((wipeLen + 2*feather)/h), 1);
            gl.glTranslatef(-w/2f, -h/2f, 0);

            // Stopping at this coordinate keeps sampling inside the requested part of a longer
            // pooled array; the ramp runs from texCoord on the y = 0 edge down to 0 on the y = h
            // edge.
            float texCoord = (float)((wipeLen + 2*feather)/arrayLen);

            gl.glBegin(GL2.GL_QUADS);

            gl.glTexCoord1f(texCoord);
            gl.glVertex2f(0, 0);

            gl.glTexCoord1f(texCoord);
            gl.glVertex2f(w, 0);

            gl.glTexCoord1f(0);
            gl.glVertex2f(w, h);

            gl.glTexCoord1f(0);
            gl.glVertex2f(0, h);

            gl.glEnd();
        } finally {
            wipeArray.release();
        }
    }

    /**
     * Feather blur: repeat edge pixels, blur both axes, use the downsampling path.
     */
    private IVideoBuffer blur(IVideoBuffer input, double blur, GL2 gl, GLU glu) {
        return blur(input, blur, true, true, true, true, gl, glu);
    }

    /**
     * Separable Gaussian blur that consumes input, disposing it or passing it on, and returns a
     * new buffer owned by the caller.
     */
    private IVideoBuffer blur(IVideoBuffer input, double blur, boolean repeatEdgePixels, boolean horz, boolean vert, boolean fast, GL2 gl, GLU glu) {

      VideoBounds inputBounds = input.getBounds();

      int sampleRatio = 1;
      if (fast) {
          VideoBounds bounds = inputBounds;
          // Each level shrinks the buffer, so the blur runs on fewer pixels; if the factors were 2
          // and 2, sampleRatio would be 4 and a blur of 12 would become 3.
          for (int factor : BlurUtil.getDownSampleFactors(blur)) {
              if (repeatEdgePixels) setClampToEdge(input, gl);

              int hFactor = horz ? factor:1, vFactor = vert ? factor:1;
              // Width and height round up, so a width of 101 with factor 2 gives 51.
              bounds = new VideoBounds(
                  bounds.x / hFactor,
                  bounds.y / vFactor,
                  (bounds.width  + hFactor - 1) / hFactor,
                  (bounds.height + vFactor - 1) / vFactor);
              IVideoBuffer buf = context.createVideoBuffer(bounds);
              BlurUtil.doDownSample(input, buf, hFactor, vFactor, gl, glu, shaders);
              // Each previous level, the caller's buffer included, is disposed once it has been
              // downsampled.
              input.dispose();
              input = buf;

              sampleRatio *= factor;
          }
          blur /= sampleRatio;
      }

      // Gaussian kernel: for blur 2.5 the radius is 3 and sigma is 1, the raw side weights are
      // 0.607, 0.135 and 0.011, and normalizing gives a center of about 0.399.
      int radius = (int)Math.ceil(blur);
      double sigma =  blur / 2.5;
      double sigmaSquare = sigma * sigma;
      float[] kernel = new float[radius * 2 + 1];
      float sum = 0;
      for (int i = 1; i <= radius; i++) {
        float f = (float)Math.exp(-i * i / (2 * sigmaSquare));
        kernel[radius - i] = f;
        sum += 2 * f;
      }
      // The center weight is 1, so sum becomes 1 + 2·Σf; the side weights are then normalized and
      // mirrored.
      kernel[radius] = 1 / (sum += 1);
      for (int i = 1; i <= radius; i++) {
        kernel[radius + i] = (kernel[radius - i] /= sum);
      }

      IVideoBuffer buf1 = null, buf2 = null, buf3 = null;
      try {
        if (horz) {
            VideoBounds bounds = input.getBounds();
            // With repeatEdgePixels the bounds stay put and sampling clamps; otherwise they grow
            // by the radius so the blur can spread outward.
            if (repeatEdgePixels) {
                setClampToEdge(input, gl);
            } else {
                bounds = expandBounds(bounds, radius, true, false);
            }
            buf1 = context.createVideoBuffer(bounds);
            convolution1D(input, buf1, true, radius, kernel, gl, glu, shaders);
        } else {
            // A skipped pass hands the buffer forward, and nulling the old reference keeps the
            // finally block from disposing it.
            buf1 = input;
            input = null;
        }

        if (vert) {
            VideoBounds bounds = buf1.getBounds();
            if (repeatEdgePixels) {
                setClampToEdge(buf1, gl);
            }else {
                bounds = expandBounds(bounds, radius, false, true);
            }
            buf2 = context.createVideoBuffer(bounds);
            convolution1D(buf1, buf2, false, radius, kernel, gl, glu, shaders);
        } else {
            buf2 = buf1;
            buf1 = null;
        }

        // With repeatEdgePixels the upsample targets the original inputBounds; otherwise it
        // targets the blurred bounds multiplied by the ratio.
        if (sampleRatio != 1) {
            int hRatio = horz ? sampleRatio:1, vRatio = vert ? sampleRatio:1;
            VideoBounds bounds;
            if (repeatEdgePixels) {
                setClampToEdge(buf2, gl);
                bounds = inputBounds;
            } else {
                bounds = buf2.getBounds();
                bounds = new VideoBounds(
                    bounds.x * hRatio,
                    bounds.y * vRatio,
                    bounds.width * hRatio,
                    bounds.height * vRatio);
            }
            buf3 = context.createVideoBuffer(bounds);
            BlurUtil.doUpSample(buf2, buf3, hRatio, vRatio, gl, glu);
        } else {
            buf3 = buf2;
            buf2 = null;
        }
        return buf3;
      } finally {
          if (input != null) {
              input.dispose();
          }
          if (buf1 != null) {
              buf1.dispose();
          }
          if (buf2 != null) {
              buf2.dispose();
          }
      }
    }

    /**
     * CLOCKWISE has no case in the angle switch, so it keeps the start angle unchanged.
     */
    public enum TypeOfRadialWipe { CLOCKWISE, COUNTERCLOCKWISE, BOTH }
}
