package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.BlendMode;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IBlendSupport;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.Camera;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.EffectableLayer;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.LayerNature;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.MediaItemLayer;
import ch.welrorel.javie.core.TransformableLayer;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import com.jogamp.opengl.GL2;

/**
 * Renders the video of a layer composition at the render context's time and resolution.
 * <p>
 * Coordinates are composition pixels, x to the right, y down and z away from the viewer. A layer
 * is placed by its parents' transforms and its own: position, orientation and X, Y rotations
 * (3D only), Z rotation, scale (percent), minus the anchor point. 2D layers are drawn flat onto
 * the frame; 3D layers through the camera, which is the topmost camera layer shown at the time
 * (looking from its position at its point of interest, turned further by its orientation and
 * rotations) or, without one, a camera looking straight at the middle of the composition. The
 * layers are composited in list order, the first at the bottom, each with its opacity.
 */
public class LayerCompositionRenderer {

	private static final int MAX_PARENTS = 100;

	@Inject
	private RenderContext _context;

	@Inject
	private IVideoRenderSupport _support;

	@Inject
	private Provider<IBlendSupport> _blendSupport;

	@Inject
	private VideoEffectPipeline _effectPipeline;

	public IVideoBuffer renderVideoFrame(LayerComposition comp) {
		Time time = _context.getTime();
		double scale = _context.getVideoResolution().scale;
		Size2i size = comp.getSize();
		VideoBounds bounds = new VideoBounds((int) Math.ceil(size.width * scale), (int) Math.ceil(size.height * scale));

		Map<String, Layer> layers = new HashMap<String, Layer>();
		CameraLayer cameraLayer = null;
		for (Layer layer : comp.getLayers()) {
			layers.put(layer.getId(), layer);
			if (layer instanceof CameraLayer && isShown(layer, time)) {
				cameraLayer = (CameraLayer) layer;
			}
		}
		Camera camera = createCamera(size, cameraLayer, layers, time, scale);
		_context.setCamera(camera);

		IBlendSupport blendSupport = _blendSupport.get();
		IVideoBuffer frame = _support.createVideoBuffer(bounds);
		try {
			frame.clear();
			for (Layer l : comp.getLayers()) {
				if (!(l instanceof MediaItemLayer) || !isShown(l, time)) {
					continue;
				}
				MediaItemLayer layer = (MediaItemLayer) l;
				MediaInput input = layer.getItem().getMediaInput();
				if (!layer.isVideoEnabled() || input == null || !input.isVideoAvailable()) {
					continue;
				}
				IVideoBuffer source = input.getVideoFrame(time.subtract(layer.getStartTime()));
				if (source == null) {
					continue;
				}
				IVideoBuffer layerFrame;
				try {
					source = applyEffects(layer, source);
					layerFrame = transform(layer, source, bounds, layers, camera, time, scale);
				} finally {
					source.dispose();
				}
				try {
					double opacity = Math.max(0, Math.min(1, layer.getOpacity().value(time) / 100));
					IVideoBuffer blended = blendSupport.blend(layerFrame, frame, null, BlendMode.NORMAL, opacity);
					frame.dispose();
					frame = blended;
				} finally {
					layerFrame.dispose();
				}
			}
			IVideoBuffer result = frame;
			frame = null;
			return result;
		} finally {
			if (frame != null) frame.dispose();
		}
	}

	/**
	 * The place of the layer's effects: runs them in order on source, the layer's media frame in
	 * layer coordinates, and returns the result. Takes over source (disposing it if it is not
	 * returned); the caller owns the result.
	 */
	protected IVideoBuffer applyEffects(EffectableLayer layer, IVideoBuffer source) {
		VideoBounds bounds = source.getBounds();
		IVideoBuffer[] unused = { source };
		try {
			return _effectPipeline.doVideoEffects(layer.getEffects(), new Supplier<VideoBounds>() {
				@Override
				public VideoBounds get() {
					return bounds;
				}
			}, new Supplier<IVideoBuffer>() {
				@Override
				public IVideoBuffer get() {
					IVideoBuffer vb = unused[0];
					unused[0] = null;
					return vb;
				}
			});
		} finally {
			if (unused[0] != null) unused[0].dispose();
		}
	}

	private static boolean isShown(Layer layer, Time time) {
		return !time.before(layer.getInPoint()) && time.before(layer.getOutPoint());
	}

	/**
	 * Draws source (in the layer's coordinates at the render resolution) transformed into a new
	 * buffer of the frame's bounds.
	 */
	private IVideoBuffer transform(MediaItemLayer layer, final IVideoBuffer source, final VideoBounds bounds,
			Map<String, Layer> layers, Camera camera, Time time, double scale) {
		final boolean threeD = LayerNature.isThreeD(layer);
		Matrix4d m = worldMatrix(layer, layers, time, 0);
		Matrix4d mv;
		if (threeD) {
			mv = fromColumns(camera.getModelView3D());
			mv.mul(m);
		} else {
			// flat: z is dropped, and the matrix goes from full resolution to the render resolution
			m.setRow(2, 0, 0, 0, 0);
			mv = scaling(scale, scale, 1);
			mv.mul(m);
		}
		mv.mul(scaling(1 / scale, 1 / scale, 1 / scale));
		final double[] modelView = toColumns(mv);
		final double[] projection = camera.getProjection3D();

		source.setTextureFilter(IVideoBuffer.TextureFilter.LINEAR);
		IVideoBuffer out = _support.createVideoBuffer(bounds);
		try {
			_support.useFramebuffer(new Runnable() {
				@Override
				public void run() {
					GL2 gl = _context.getGL().getGL2();
					gl.glClearColor(0, 0, 0, 0);
					gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
					_support.ortho2D(bounds);
					if (threeD) {
						gl.glMatrixMode(GL2.GL_PROJECTION);
						gl.glLoadMatrixd(projection, 0);
						gl.glMatrixMode(GL2.GL_MODELVIEW);
					}
					gl.glLoadMatrixd(modelView, 0);
					VideoInput.drawTextured(_context, _support, source);
				}
			}, GL2.GL_ENABLE_BIT | GL2.GL_CURRENT_BIT | GL2.GL_COLOR_BUFFER_BIT | GL2.GL_VIEWPORT_BIT, out, source);
			IVideoBuffer result = out;
			out = null;
			return result;
		} finally {
			if (out != null) out.dispose();
		}
	}

	/**
	 * The camera matrices: a perspective of the vertical angle at which the composition's height
	 * fills the view at the zoom distance, and the inverse of the camera's place, whose z is
	 * turned around so that the camera looks down -z as OpenGL's does.
	 */
	private static Camera createCamera(Size2i size, CameraLayer cameraLayer, Map<String, Layer> layers,
			Time time, double scale) {
		Matrix4d view;
		double zoom, near, far;
		if (cameraLayer != null) {
			view = worldMatrix(cameraLayer, layers, time, 0);
			zoom = cameraLayer.getZoom().value(time);
			near = cameraLayer.getNear().value(time);
			far = cameraLayer.getFar().value(time);
		} else {
			zoom = 1000;
			near = 10;
			far = 10000;
			view = translation(size.width / 2.0, size.height / 2.0, -zoom);
		}
		view.invert();
		Matrix4d modelView = scaling(1, 1, -1);
		modelView.mul(view);
		double f = 2 * zoom / size.height, aspect = (double) size.width / size.height;
		double[] projection = { f / aspect, 0, 0, 0, 0, f, 0, 0, 0, 0, (far + near) / (near - far), -1,
				0, 0, 2 * far * near / (near - far), 0 };
		return new Camera(size, scale, projection, toColumns(modelView));
	}

	/**
	 * The layer's place in the composition: its parents' transforms times its own.
	 */
	private static Matrix4d worldMatrix(Layer layer, Map<String, Layer> layers, Time time, int depth) {
		Layer parent = (layer.getParentId() != null && depth < MAX_PARENTS) ? layers.get(layer.getParentId()) : null;
		Matrix4d m = (parent != null) ? worldMatrix(parent, layers, time, depth + 1) : scaling(1, 1, 1);
		if (layer instanceof TransformableLayer) {
			TransformableLayer l = (TransformableLayer) layer;
			boolean threeD = l.isThreeD();
			Vec3d p = l.getPosition().value(time);
			Vec3d a = l.getAnchorPoint().value(time);
			Vec3d s = l.getScale().value(time);
			m.mul(translation(p.x, p.y, threeD ? p.z : 0));
			if (threeD) {
				rotate(m, l.getOrientation().value(time));
				rotate(m, new Vec3d(l.getRotationX().value(time), l.getRotationY().value(time), 0));
			}
			rotate(m, new Vec3d(0, 0, l.getRotationZ().value(time)));
			m.mul(scaling(s.x / 100, s.y / 100, threeD ? s.z / 100 : 1));
			m.mul(translation(-a.x, -a.y, threeD ? -a.z : 0));
		} else if (layer instanceof CameraLayer) {
			CameraLayer c = (CameraLayer) layer;
			Vec3d p = c.getPosition().value(time);
			Vec3d q = c.getPointOfInterest().value(time);
			// the axes of the camera: x to the right, y down, z (forward) at the point of interest
			Vector3d z = new Vector3d(q.x - p.x, q.y - p.y, q.z - p.z);
			if (z.length() == 0) z.set(0, 0, 1);
			z.normalize();
			Vector3d x = new Vector3d();
			x.cross(new Vector3d(0, 1, 0), z);
			if (x.length() < 1e-9) x.set(1, 0, 0);
			x.normalize();
			Vector3d y = new Vector3d();
			y.cross(z, x);
			m.mul(new Matrix4d(x.x, y.x, z.x, p.x, x.y, y.y, z.y, p.y, x.z, y.z, z.z, p.z, 0, 0, 0, 1));
			rotate(m, c.getOrientation().value(time));
			rotate(m, new Vec3d(c.getRotationX().value(time), c.getRotationY().value(time), c.getRotationZ().value(time)));
		}
		return m;
	}

	/**
	 * m times the rotations about x, y and z by the degrees of r.
	 */
	private static void rotate(Matrix4d m, Vec3d r) {
		Matrix4d rot = new Matrix4d();
		rot.rotX(Math.toRadians(r.x));
		m.mul(rot);
		rot.rotY(Math.toRadians(r.y));
		m.mul(rot);
		rot.rotZ(Math.toRadians(r.z));
		m.mul(rot);
	}

	private static Matrix4d translation(double x, double y, double z) {
		return new Matrix4d(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1);
	}

	private static Matrix4d scaling(double x, double y, double z) {
		return new Matrix4d(x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1);
	}

	private static double[] toColumns(Matrix4d m) {
		double[] a = new double[16];
		for (int i = 0; i < 16; i++) a[i] = m.getElement(i % 4, i / 4);
		return a;
	}

	private static Matrix4d fromColumns(double[] a) {
		Matrix4d m = new Matrix4d(a);
		m.transpose();
		return m;
	}

}
