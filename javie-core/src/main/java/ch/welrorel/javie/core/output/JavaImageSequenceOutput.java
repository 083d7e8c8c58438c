/*
 * Writes each composition frame as its own image file next to the configured output file, video
 * only. initialize picks PNG or BMP and builds a numbered filename pattern; writeVideo fills that
 * pattern with the frame number, and writeToFile wraps the buffer's pixel array in a BufferedImage
 * and saves it through ImageIO.
 */
package ch.welrorel.javie.core.output;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IArray;
import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.JavieRuntimeException;

import com.google.inject.Inject;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JavaImageSequenceOutput extends PushSourceOutput {
	private File parentFile;
	private boolean png;
	private String filenameFormat;

	@Inject
	private IArrayPools _arrayPools;

	@Override
	protected void initialize() {
		Composition comp = getComposition();
		File file = getFile();

		parentFile = file.getParentFile();
		// RGBA16 always forces PNG, matching writeToFile, whose RGBA16 branch writes only PNG;
		// otherwise a .png extension in any letter case chooses PNG and anything else BMP.
		png = comp.getColorMode() == ColorMode.RGBA16 || file.getName().toLowerCase().endsWith(".png");

		Time frameDuration = comp.getFrameDuration();
		long numFrames = comp.getDuration().toFrameNumber(frameDuration);
		filenameFormat = createFilenameFormat(file.getName(), numFrames);
	}

	/**
	 * Drops the last extension, doubles any % so String.format prints it literally, and pads the
	 * frame number to the digit count of the highest frame index: shot.bmp with 250 frames gives
	 * 249, three digits, so the pattern is "shot %03d.bmp" and frame 7 becomes shot 007.bmp.
	 */
	private String createFilenameFormat(String basename, long numFrames) {
		int p = basename.lastIndexOf('.');
		if (p != -1) basename = basename.substring(0, p);
		return ""
			+basename.replaceAll("%", "%%")
			+" %0"+(String.valueOf(numFrames-1).length())+"d."
			+(png ? "png" : "bmp");
	}

	@Override
	protected void finish() {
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
		try {
			writeToFile(vb, String.format(filenameFormat, frameNumber));
		} catch (IOException e) {
			throw new JavieRuntimeException(e);
		}
	}

	@Override
	protected void writeAudio(long frameNumber, Time time, IAudioBuffer ab) {
		throw new UnsupportedOperationException();
	}

	private void writeToFile(IVideoBuffer vb, String filename) throws IOException {
		File file = new File(parentFile, filename);

		VideoBounds bounds = vb.getBounds();
		int width = bounds.width;
		int height = bounds.height;

		switch (vb.getColorMode()) {
		case RGBA8:
			byte[] source = (byte[]) vb.getArray();
			if (png) {
				DataBufferByte dbb = new DataBufferByte(source, width*height*4);
				// Band offsets 2,1,0,3 (index 2 stays at its default 0) make red read byte 2 and
				// blue byte 0 of each 4-byte pixel, so the source buffer is read as B,G,R,A and
				// wrapped directly without a copy.
				int[] bandOffsets = new int[4];
				bandOffsets[0] = 2;
				bandOffsets[1] = 1;
				bandOffsets[3] = 3;
				WritableRaster wr = Raster.createInterleavedRaster(dbb, width, height,
					width*4, 4, bandOffsets, null);
				ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false,
					ColorModel.TRANSLUCENT, DataBuffer.TYPE_BYTE);
				BufferedImage image = new BufferedImage(cm, wr, false, null);
				ImageIO.write(image, "png", file);
			} else {
				// BMP output is opaque: the first three bytes of each pixel are copied into a
				// pooled array, dropping alpha, and the finally block returns the array to the
				// pool even if writing fails.
				IArray<byte[]> ia = _arrayPools.getByteArray(width*height*3);
				byte[] target = ia.getArray();
				try {
					for (int i=0, n=width*height; i<n; i++) {
						target[i*3  ] = source[i*4];
						target[i*3+1] = source[i*4+1];
						target[i*3+2] = source[i*4+2];
					}
					DataBufferByte dbb = new DataBufferByte(target, width*height*3);
					int[] bandOffsets = new int[3];
					// Same B,G,R order as the RGBA8 PNG case, with blue's offset 0 left at its
					// default.
					bandOffsets[0] = 2;
					bandOffsets[1] = 1;
					WritableRaster wr = Raster.createInterleavedRaster(dbb, width, height,
						width*3, 3, bandOffsets, null);
					ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
						ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
					BufferedImage image = new BufferedImage(cm, wr, false, null);
					ImageIO.write(image, "bmp", file);
				} finally {
					ia.release();
				}
			}
			break;
		case RGBA16:
			// 16-bit pixels use the same B,G,R,A band order over unsigned shorts and always go to
			// PNG.
			short[] array = (short[]) vb.getArray();
			DataBufferUShort dbus = new DataBufferUShort(array, width*height*4);
			int[] bandOffsets = new int[4];
			bandOffsets[0] = 2;
			bandOffsets[1] = 1;
			bandOffsets[3] = 3;
			WritableRaster wr = Raster.createInterleavedRaster(dbus, width, height,
				width*4, 4, bandOffsets, null);
			ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false,
				ColorModel.TRANSLUCENT, DataBuffer.TYPE_USHORT);
			BufferedImage image = new BufferedImage(cm, wr, false, null);
			ImageIO.write(image, "png", file);
			break;
		default:
			throw new IllegalArgumentException("unsupported ColorMode: "+vb.getColorMode());
		}
	}
}
