/*
 * Renders a linear colour gradient between two animated points into a video buffer that covers the
 * given bounds. createGradient builds a LinearGradientParams, which turns the points into a
 * rotation, scale and texture-coordinate range and builds a 1D colour texture. It then draws one
 * textured quad into a new buffer inside support.useFramebuffer. The texture is deleted on every
 * path, and the buffer is handed to the caller only when drawing succeeds.
 */
package ch.welrorel.javie.effects.generate;

import ch.welrorel.javie.api.BlendMode;
import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.IAnimatableColor;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IAnimatableVec2d;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.api.services.IBlendSupport;
import ch.welrorel.javie.api.services.ITexture1DSupport;
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.api.services.IVideoRenderSupport;

import com.google.inject.Inject;

import com.jogamp.opengl.GL2;
import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

@Effect(
	id = "ch.welrorel.javie.LinearGradient",
	category = "ch.welrorel.javie.api.effectCategory.generate"
)
public class LinearGradient extends GradientBase {
	
	/**
	 * Computes all drawing values up front, so the Runnable in createGradient only reads final
	 * fields. It owns a newly created texture that the caller must delete.
	 */
	private class LinearGradientParams {
		
		private final float translateX, translateY;
		private final float rotateZ;
		private final float scaleX, scaleY;
		/**
		 * Texture coordinates for the quad's left and right edges: 0 falls at the start point and
		 * 1 at the end point, so the values can fall outside 0..1.
		 */
		private final float texCoord0, texCoord1;
		private final float vertexLeft, vertexTop, vertexRight, vertexBottom;
		private final int texture;
		
		/**
		 * Expects startPoint and endPoint to differ, because the start-to-end length is used as a
		 * divisor.
		 */
		private LinearGradientParams (VideoBounds bounds, Vec2d startPoint, Vec2d endPoint) {
			Resolution resolution = context.getVideoResolution();
			startPoint = resolution.scale(startPoint);
			endPoint = resolution.scale(endPoint);
			Vector2d startToEnd = new Vector2d(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
			double x = bounds.x;
			double y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;
			Point2d center = new Point2d(x + w*0.5, y + h*0.5);
			double theta = Math.atan2(startToEnd.y, startToEnd.x);
			// Extent of the bounds rectangle along the gradient direction. For w=100 and h=50 at
			// 90 degrees, gradWidth=50 and gradHeight=100.
			double gradWidth = w * Math.abs(Math.cos(theta)) + h * Math.abs(Math.sin(theta));
			double gradHeight = h * Math.abs(Math.cos(theta)) + w * Math.abs(Math.sin(theta));
			double angle = Math.toDegrees(theta);
			translateX = (float) center.x;
			translateY = (float) center.y;
			rotateZ = (float) angle;
			// Stretches the bounds quad so that, once rotated about its centre, it still covers
			// every pixel of the bounds.
			scaleX = (float) (gradWidth / w);
			scaleY = (float) (gradHeight / h);
			Vector2d startToCenter = new Vector2d(center.x - startPoint.x, center.y - startPoint.y);
			Vector2d endToCenter = new Vector2d(center.x - endPoint.x, center.y - endPoint.y);
			double lenOfStartToEnd = startToEnd.length();
			// Distance from the start point to the quad's left edge, measured along the gradient
			// and expressed in gradient lengths. For bounds 0,0,100x100, start (0,50) and end
			// (100,50), startToCenter·dir/len = 50 and gradWidth/2 = 50, so texCoord0 = 0 and
			// texCoord1 = 1.
			texCoord0 = (float) (-(gradWidth * 0.5 - startToCenter.dot(startToEnd) / lenOfStartToEnd) / lenOfStartToEnd);
			texCoord1 = (float) (1.0 + (gradWidth * 0.5 + endToCenter.dot(startToEnd) / lenOfStartToEnd) / lenOfStartToEnd);
			vertexLeft = (float) x;
			vertexTop = (float) y;
			vertexRight = (float) (x + w);
			vertexBottom = (float) (y + h);
			Color startColor = context.value(LinearGradient.this.startColor);
			Color endColor = context.value(LinearGradient.this.endColor);
			ColorSpace colorSpace = context.value(LinearGradient.this.colorSpace);
			RepeatMode repeatMode = context.value(LinearGradient.this.repeatMode);
			// One texel per pixel of gradient length, clamped to 2..4000. A length of 250.3 gives
			// 251 and a length of 0.5 gives 2.
			int texSize = Math.min(Math.max((int) Math.ceil(lenOfStartToEnd), 2), 4000);
			switch (colorSpace) {
			case RGB:
				this.texture = createRGBGradientTexture(startColor, endColor, texSize, repeatMode);
				break;
			case HSL:
				this.texture = createHSLGradientTexture(startColor, endColor, false, texSize, repeatMode);
				break;
			case HSL_REVERSE_HUE:
				this.texture = createHSLGradientTexture(startColor, endColor, true, texSize, repeatMode);
				break;
			default:
				throw new Error();
			}
		}
	}

	@Property
	private IAnimatableVec2d startPoint;
	
	@Property
	private IAnimatableVec2d endPoint;
	
	@Property("1,1,1")
	private IAnimatableColor startColor;
	
	@Property("0,0,0")
	private IAnimatableColor endColor;
	
	@Property("RGB")
	private IAnimatableEnum<ColorSpace> colorSpace;
	
	@Property("CLAMP_TO_EDGE")
	private IAnimatableEnum<RepeatMode> repeatMode;
	
	@Property(value = "100", min = "0", max = "100")
	private IAnimatableDouble opacity;
	
	@Property
	private IAnimatableEnum<BlendMode> blendMode;
	
	private final IVideoRenderSupport support;
	
	@Inject
	public LinearGradient (
		IVideoEffectContext context,
		IBlendSupport blendSupport,
		ITexture1DSupport tex1DSupport,
		IArrayPools arrayPools,
		IVideoRenderSupport support
	) {
		super(context, blendSupport, tex1DSupport, arrayPools);
		this.support = support;
	}
	
	@Override
	public IVideoBuffer doVideoEffect () {
		// Opacity runs from 0 to 100 and is passed on as a fraction, so 50 becomes 0.5.
		return doGradientEffect(context.value(blendMode), context.value(opacity) / 100.0);
	}
	
	protected IVideoBuffer createGradient (VideoBounds bounds) {
		Vec2d startPoint = context.value(this.startPoint);
		Vec2d endPoint = context.value(this.endPoint);
		// If the start and end points are equal, return an empty buffer.
		if (startPoint.equals(endPoint)) {
			IVideoBuffer buffer = context.createVideoBuffer(bounds);
			buffer.clear();
			return buffer;
		}
		// Reached only when the points differ, so the length used as a divisor in
		// LinearGradientParams is non-zero.
		final LinearGradientParams p = new LinearGradientParams(bounds, startPoint, endPoint);
		
		Runnable operation = new Runnable() {
			public void run () {
				GL2 gl = context.getGL().getGL2();
				gl.glActiveTexture(GL2.GL_TEXTURE0);
				gl.glBindTexture(GL2.GL_TEXTURE_1D, p.texture);
				gl.glEnable(GL2.GL_TEXTURE_1D);
				// The projection covers the bounds, so vertices are given in the same coordinates
				// as bounds.
				support.ortho2D(bounds);
				gl.glMatrixMode(GL2.GL_MODELVIEW);
				// The vertices get these transforms in reverse order: the centre is moved to the
				// origin, the quad is scaled, rotated by the gradient angle and then moved back.
				gl.glTranslatef(p.translateX, p.translateY, 0);
				gl.glRotatef(p.rotateZ, 0, 0, 1);
				gl.glScalef(p.scaleX, p.scaleY, 1);
				gl.glTranslatef(-p.translateX, -p.translateY, 0);
				gl.glBegin(GL2.GL_QUADS);
				// Both left corners get texCoord0 and both right corners get texCoord1, so colour
				// changes only along the rotated x axis.
				gl.glTexCoord1f(p.texCoord0);
				gl.glVertex2f(p.vertexLeft, p.vertexTop);
				gl.glTexCoord1f(p.texCoord1);
				gl.glVertex2f(p.vertexRight, p.vertexTop);
				gl.glTexCoord1f(p.texCoord1);
				gl.glVertex2f(p.vertexRight, p.vertexBottom);
				gl.glTexCoord1f(p.texCoord0);
				gl.glVertex2f(p.vertexLeft, p.vertexBottom);
				gl.glEnd();
			}
		};
		
		IVideoBuffer gradient = null;
		try {
			gradient = context.createVideoBuffer(bounds);
			gradient.clear();
			// The attribute mask names the enable and texture state that the operation changes.
			support.useFramebuffer(operation, GL2.GL_ENABLE_BIT | GL2.GL_TEXTURE_BIT, gradient);
			IVideoBuffer result = gradient;
			// Clearing the local variable hands ownership to the caller, so the finally block
			// disposes the buffer only if an exception occurred first.
			gradient = null;
			return result;
		} finally {
			if (gradient != null)
				gradient.dispose();
			// The texture is needed only for this one draw and is deleted on success and on
			// failure alike.
			deleteTextures(p.texture);
		}
	}
}
