/*
 * Exports the composition's camera motion as a binary file instead of pixels. setComposition wraps
 * the composition in a proxy that captures the render context's camera after each
 * renderVideoFrame; initialize mutes non-camera video layers and reserves 62 header bytes.
 * writeVideo turns the captured camera into a little-endian frame record, and finish appends a
 * trailer and fills in the header; camera stays null until a frame has been rendered.
 */
package ch.welrorel.javie.core.output;

import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.Camera;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.LayerNature;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import com.jogamp.opengl.glu.GLU;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Javie2MMDOutput extends PushSourceOutput {

	/**
	 * Rounding of the viewing angle.
	 */
	public static enum ViewingAngleRounding {
		TO_NEAREST,
		DOWN,
		UP
	}

	private double scale = 1.0;

	private Vec3d offset = Vec3d.ZERO;

	private ViewingAngleRounding viewingAngleRounding = ViewingAngleRounding.TO_NEAREST;

	private OutputStream stream;

	private Camera camera;

	private int writtenFrameCount;

	@Inject
	private RenderContext context;

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setOffset(Vec3d offset) {
		this.offset = offset;
	}

	public void setViewingAngleRounding(ViewingAngleRounding viewingAngleRounding) {
		this.viewingAngleRounding = viewingAngleRounding;
	}

	@Override
	public void setComposition(Composition composition) {
		if (!(composition instanceof LayerComposition)) {
			throw new UnsupportedOperationException();
		}
		final LayerComposition layerComp = (LayerComposition) composition;
		// Every interface call is forwarded unchanged to layerComp; only renderVideoFrame also
		// records the camera, which writeVideo reads afterwards.
		InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Object result = method.invoke(layerComp, args);
				if (method.getName().equals("renderVideoFrame")) {
					camera = context.getCamera();
				}
				return result;
			}
		};
		super.setComposition((LayerComposition)
			Proxy.newProxyInstance(LayerComposition.class.getClassLoader(),
				new Class<?>[] { LayerComposition.class }, handler));
	}

	@Override
	protected void initialize() {
		LayerComposition comp = (LayerComposition) getComposition();
		for (Layer layer : comp.getLayers()) {
			if (!(layer instanceof CameraLayer) && LayerNature.isVideoNature(layer)) {
				LayerNature.setVideoEnabled(layer, false);
			}
		}
		try {
			stream = new BufferedOutputStream(new FileOutputStream(getFile()));
			// Placeholder for the header text and three ints that finish writes over once the
			// frame count is known.
			for (int i=0; i<62; i++) {
				stream.write(0x00);
			}
		} catch (IOException e) {
			throw new JavieRuntimeException(e);
		}
	}

	@Override
	protected void finish() {
		if (stream != null) {
			try {
				// Two zero ints follow the last frame record. The stream is closed even if they
				// cannot be written.
				try {
					writeInt(0);
					writeInt(0);
				} finally {
					stream.close();
				}
				// Reopened after close so the start of the file can be overwritten in place; the
				// Shift_JIS header bytes plus three ints fill the 62 reserved bytes, the last int
				// being the count of completed frame records.
				RandomAccessFile out = new RandomAccessFile(getFile(), "rw");
				try {
					String header = "Vocaloid Motion Data 0002\0JKLMカメラ・照明\0on Data";
					out.write(header.getBytes("Shift_JIS"));
					writeInt(out, 0);
					writeInt(out, 0);
					writeInt(out, writtenFrameCount);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new JavieRuntimeException(e);
			}
		}
	}

	@Override
	public boolean isVideoEnabled() {
		return true;
	}

	@Override
	public void setVideoEnabled(boolean videoEnabled) {
		throw new UnsupportedOperationException("can't change videoEnabled");
	}

	@Override
	public boolean isAudioEnabled() {
		return false;
	}

	@Override
	public void setAudioEnabled(boolean audioEnabled) {
		throw new UnsupportedOperationException("can't change audioEnabled");
	}

	@Override
	protected void writeVideo(long frameNumber, Time time, IVideoBuffer vb) {
		double[] prjMatrix = camera.getProjection3D();
		double[] mvMatrix = camera.getModelView3D();
		Size2i size = getComposition().getSize();
		int w = size.width;
		int h = size.height;
		int[] viewport = { 0, 0, w, h };

		// Unprojecting the top-centre and bottom-centre pixels at the near (z=0) and far (z=1)
		// planes gives two view rays; the angle between them is the vertical viewing angle θ in
		// radians.
		double[][] unprj = new double[4][3];
		GLU glu = context.getGLU();
		glu.gluUnProject(w*0.5, 0, 0, mvMatrix, 0, prjMatrix, 0, viewport, 0, unprj[0], 0);
		glu.gluUnProject(w*0.5, 0, 1, mvMatrix, 0, prjMatrix, 0, viewport, 0, unprj[1], 0);
		glu.gluUnProject(w*0.5, h, 0, mvMatrix, 0, prjMatrix, 0, viewport, 0, unprj[2], 0);
		glu.gluUnProject(w*0.5, h, 1, mvMatrix, 0, prjMatrix, 0, viewport, 0, unprj[3], 0);

		Vector3d v1, v2;
		v1 = new Vector3d();
		v2 = new Vector3d();
		v1.sub(new Point3d(unprj[1]), new Point3d(unprj[0]));
		v2.sub(new Point3d(unprj[3]), new Point3d(unprj[2]));
		double θ = Math.acos(v1.dot(v2)/(v1.length()*v2.length())); // viewing angle

		// The camera arrays are column-major while Matrix4d reads row-major, hence the transpose;
		// the inverse maps camera space to world space, so pc becomes the camera position.
		Matrix4d mi = new Matrix4d(mvMatrix);
		mi.transpose();
		mi.invert();
		Point3d pc = new Point3d(0, 0, 0);
		mi.transform(pc);
		// Distance at which the composition height exactly fills θ: h=1080 and θ=30° give tan
		// 15°≈0.268 and dcl≈-2015; po is that point on the view axis in world space, and dcl then
		// becomes its negated world distance from pc.
		double dcl = -h/(2.0*Math.tan(θ/2)); // distance of the camera
		Point3d po = new Point3d(0, 0, dcl);
		mi.transform(po);
		dcl = -po.distance(pc); // camera viewing distance

		Vector3d v = new Vector3d();
		v.sub(po, pc);
		double ry = Math.atan2(v.x, v.z); // rot-y
		double rx = -Math.atan2(v.y, Math.hypot(v.x, v.z)); // rot-x
		Matrix4d mry = new Matrix4d();
		Matrix4d mrx = new Matrix4d();
		mry.rotY(ry);
		mrx.rotX(rx);
		Matrix4d mryx = new Matrix4d();
		mryx.mul(mry, mrx);

		// Roll is the angle between the up vector after yaw and pitch alone (n1) and the camera's
		// real up vector (n2); the cosine is clamped to [-1,1] so rounding cannot make acos return
		// NaN, and n1×n2 against the rotated forward axis n4 gives its sign.
		Vector3d n1 = new Vector3d(0, 1, 0);
		Vector3d n2 = new Vector3d(0, 1, 0);
		Vector3d n3 = new Vector3d();
		Vector3d n4 = new Vector3d(0, 0, 1);
		mryx.transform(n1);
		mi.transform(n2);
		n3.cross(n1, n2);
		mryx.transform(n4);
		double dot12 = n1.dot(n2);
		double dot34 = n3.dot(n4);
		double len1 = n1.length();
		double len2 = n2.length();
		double rz = Math.acos(Math.min(Math.max(dot12/(len1*len2), -1), 1))*Math.signum(dot34); // rot-z

		try {
			// Each record is 61 bytes: frame number, scaled distance, scaled position relative to
			// offset with y negated, rx, -ry and rz, 24 constant bytes, the integer viewing angle
			// and a zero byte.
			writeInt((int) frameNumber);
			writeFloat((float)(dcl*scale));
			writeFloat((float)((po.x-offset.x)*scale));
			writeFloat((float)(-(po.y-offset.y)*scale));
			writeFloat((float)((po.z-offset.z)*scale));
			writeFloat((float)rx);
			writeFloat((float)-ry);
			writeFloat((float)rz);
			for (int i=0; i<12; i++) {
				stream.write(0x14);
				stream.write(0x6b);
			}
			// θ goes to degrees and is rounded per viewingAngleRounding: 29.6° gives 29 for DOWN
			// and 30 for UP or TO_NEAREST.
			θ = Math.toDegrees(θ);
			switch (viewingAngleRounding) {
			case DOWN:
				θ = Math.floor(θ);
				break;
			case UP:
				θ = Math.ceil(θ);
				break;
			case TO_NEAREST:
			default:
				θ = Math.round(θ);
			}
			writeInt((int) θ);
			stream.write(0x00);
		} catch (IOException e) {
			throw new JavieRuntimeException(e);
		}
		writtenFrameCount++;
	}

	@Override
	protected void writeAudio(long frameNumber, Time time, IAudioBuffer ab) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Little-endian with the low byte first, so 1 is written as 01 00 00 00; the two overloads
	 * differ only in where the bytes go.
	 */
	private void writeInt(DataOutput out, int value) throws IOException {
		for (int i=0; i<4; i++) out.write((value >> (i*8)) & 0xff);
	}

	private void writeInt(int i) throws IOException {
		for (int j=0; j<4; j++) stream.write((i >> (j*8)) & 0xff);
	}

	private void writeFloat(float f) throws IOException {
		writeInt(Float.floatToIntBits(f));
	}
}
