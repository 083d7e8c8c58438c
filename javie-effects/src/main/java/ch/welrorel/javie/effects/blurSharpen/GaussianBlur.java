/*
 * Blurs the previous effect's output with a normalized Gaussian kernel, run as separable
 * horizontal and vertical convolution passes in a single pass. Fast mode downsamples first and
 * upsamples afterwards, and repeated edge pixels clamp sampling instead of growing the buffer.
 * getVideoBounds mirrors doVideoEffect's bounds arithmetic, so any change to downsampling, radius
 * or expansion in one must be copied to the other.
 */
package ch.welrorel.javie.effects.blurSharpen;

import ch.welrorel.javie.api.IAnimatableBoolean;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.services.IBlurSupport.BlurDimensions;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.effects.VideoEffectUtil;

import com.google.inject.Inject;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;

@Effect(id="ch.welrorel.javie.GaussianBlur", category="ch.welrorel.javie.api.effectCategory.blurAndSharpen")
public class GaussianBlur {

	@Property(min="0", max="500")
	private IAnimatableDouble   blurriness;
	@Property
	private IAnimatableEnum<BlurDimensions> blurDimensions;
	@Property
	private IAnimatableBoolean  repeatEdgePixels;
	@Property("true")
    private IAnimatableBoolean  fast;

	private final IVideoEffectContext context;
	private final IShaderRegistry shaders;

	@Inject
	public GaussianBlur(IVideoEffectContext context, IShaderRegistry shaders) {
		this.context = context;
		this.shaders = shaders;
	}

	public VideoBounds getVideoBounds() {
        double blur = context.value(blurriness).doubleValue();
        if (blur == 0)
            return null;
        // Clamped passes keep the input size, so there is no bound change to report.
        if (context.value(repeatEdgePixels).booleanValue())
        	return null;
        BlurDimensions dimensions = context.value(blurDimensions);
        boolean horz = dimensions != BlurDimensions.VERTICAL;
        boolean vert = dimensions != BlurDimensions.HORIZONTAL;
        // The fast threshold is checked against the unscaled property value, before the
        // render-resolution scaling on the next line.
        boolean fast = blur > 50 || context.value(this.fast).booleanValue();
        blur = context.getRenderResolution().scale(blur);

		VideoBounds bounds = context.getPreviousBounds();
        if (bounds.isEmpty())
            return bounds;

        int sampleRatio = 1;

        if (fast) {
        	for (int factor : BlurUtil.getDownSampleFactors(blur)) {
        		int hFactor = horz ? factor : 1;
        		int vFactor = vert ? factor : 1;
        		// Downsampled x and y truncate while width and height round up. For example,
        		// height 7 with factor 4 gives (7 + 3) / 4 = 2.
        		bounds = new VideoBounds(
        				bounds.x / hFactor,
        				bounds.y / vFactor,
        				(bounds.width + hFactor - 1) / hFactor,
        				(bounds.height + vFactor - 1) / vFactor);
	            sampleRatio *= factor;
        	}

            // Unlike the box blur there is no one-third correction; the blur is simply divided.
            // The same division must be kept in doVideoEffect.
            blur /= sampleRatio;
        }

		int radius = (int)Math.ceil(blur);
        bounds = VideoEffectUtil.expandBounds(bounds, radius, horz, vert);

        int hRatio = horz ? sampleRatio : 1;
		int vRatio = vert ? sampleRatio : 1;

		// Multiplies only the blurred axes back up by the total sampling ratio.
		return new VideoBounds(
				bounds.x * hRatio,
				bounds.y * vRatio,
				bounds.width * hRatio,
				bounds.height * vRatio);
	}

	public IVideoBuffer doVideoEffect() {
		double blur = context.value(blurriness).doubleValue();
		if (blur == 0)
			return null;
        boolean repeatEdgePixels = context.value(this.repeatEdgePixels).booleanValue();
        BlurDimensions dimensions = context.value(blurDimensions);
		boolean horz = dimensions != BlurDimensions.VERTICAL;
		boolean vert = dimensions != BlurDimensions.HORIZONTAL;
        boolean fast = blur > 50 || context.value(this.fast).booleanValue();
        blur = context.getRenderResolution().scale(blur);

		GL2 gl = context.getGL().getGL2();
		GLU glu = context.getGLU();
		// Empty bounds return the buffer unchanged, before any GL work or downsampling.
		IVideoBuffer input = context.doPreviousEffect();
		VideoBounds inputBounds = input.getBounds();
        if (inputBounds.isEmpty())
        	return input;

        int sampleRatio = 1;

        if (fast) {
        	VideoBounds bounds = inputBounds;
        	for (int factor : BlurUtil.getDownSampleFactors(blur)) {
        		// Clamping before each downsample makes edge samples repeat rather than read
        		// beyond the image.
        		if (repeatEdgePixels)
        			VideoEffectUtil.setClampToEdge(input, gl);
        		int hFactor = horz ? factor : 1;
        		int vFactor = vert ? factor : 1;
        		bounds = new VideoBounds(
        				bounds.x / hFactor,
        				bounds.y / vFactor,
        				(bounds.width + hFactor - 1) / hFactor,
        				(bounds.height + vFactor - 1) / vFactor);
        		IVideoBuffer buf = context.createVideoBuffer(bounds);
        		BlurUtil.doDownSample(input, buf, hFactor, vFactor, gl, glu, shaders);
            	// Each downsample step consumes its source. The original input is disposed too, so
            	// the caller must not reuse it.
            	input.dispose();
            	input = buf;
	            sampleRatio *= factor;
        	}

            blur /= sampleRatio;
        }

        int radius = (int)Math.ceil(blur);
        // Sigma is tied to the radius. For example, blur 5 gives sigma 2 and radius 5, so the
        // outermost tap is exp(-25 / 8), about 0.044 before normalizing.
        double sigma = blur / 2.5;
        double sigmaSquare = sigma * sigma;

        float[] kernel = new float[radius * 2 + 1];
        float sum = 0, f;
        int i;
        // Fills the left half with exp(-i² / (2 sigma²)). With sigma 2, offset 1 gives about
        // 0.8825. Each value is counted twice in sum for its mirror tap.
        for (i = 1; i <= radius; i++) {
        	f = (float) Math.exp(-i * i / (sigmaSquare * 2));
        	kernel[radius - i] = f;
        	sum += 2 * f;
        }
        // The centre's unnormalized weight is 1, added to sum here, so the centre ends up as 1 /
        // sum.
        kernel[radius] = 1 / (sum += 1);
        for (i = 1; i <= radius; i++) {
        	// Normalizes each left tap in place and mirrors it to the right, giving a symmetric
        	// kernel whose weights sum to 1.
        	kernel[radius + i] = kernel[radius - i] /= sum;
        }


    	IVideoBuffer buf1 = null;
    	IVideoBuffer buf2 = null;
    	IVideoBuffer buf3 = null;

    	try {
	    	if (horz) {
	    		VideoBounds bounds = input.getBounds();
	        	if (repeatEdgePixels)
	        		VideoEffectUtil.setClampToEdge(input, gl);
	        	else
	        		bounds = VideoEffectUtil.expandBounds(bounds, radius, true, false);
	        	buf1 = context.createVideoBuffer(bounds);
	    		VideoEffectUtil.convolution1D(input, buf1, true, radius, kernel, gl, glu, shaders);
	    	}
	    	else {
	    		buf1 = input;
	    		// Handing the buffer to buf1 and clearing input keeps the finally block from
	    		// disposing it.
	    		input = null;
	    	}

	        if (vert) {
	        	VideoBounds bounds = buf1.getBounds();
	        	if (repeatEdgePixels)
	        		VideoEffectUtil.setClampToEdge(buf1, gl);
	        	else
	        		bounds = VideoEffectUtil.expandBounds(bounds, radius, false, true);
	        	buf2 = context.createVideoBuffer(bounds);
	        	VideoEffectUtil.convolution1D(buf1, buf2, false, radius, kernel, gl, glu, shaders);
	        }
	        else {
	        	buf2 = buf1;
	        	buf1 = null;
	        }

	        if (sampleRatio != 1) {
	    		int hRatio = horz ? sampleRatio : 1;
	    		int vRatio = vert ? sampleRatio : 1;
	    		VideoBounds bounds;
	    		if (repeatEdgePixels) {
	    			VideoEffectUtil.setClampToEdge(buf2, gl);
	    			// With repeated edges the result is upsampled straight to the original bounds,
	    			// so the output matches the input size.
	    			bounds = inputBounds;
	    		}
	    		else {
		    		bounds = buf2.getBounds();
	    			bounds = new VideoBounds(
	    					bounds.x * hRatio,
	    					bounds.y * vRatio,
	    					bounds.width * hRatio,
	    					bounds.height * vRatio);
	    		}
	    		buf3 = context.createVideoBuffer(bounds);
	    		BlurUtil.doUpSample(buf2, buf3, hRatio, vRatio, gl, glu);
	        }
	        else {
	        	buf3 = buf2;
	        	buf2 = null;
	        }

	        // Only buf3 survives. The finally block disposes every other buffer that is still
	        // non-null, also when a pass throws.
	        return buf3;

    	}
    	finally {
    		if (input != null)
    			input.dispose();
    		if (buf1 != null)
    			buf1.dispose();
    		if (buf2 != null)
    			buf2.dispose();
    	}
    }

}
