/*
 * Reads the camera keyframes of a motion data file and rebuilds them as an animated camera in a
 * new layer composition of a project. The public readFile runs the private stream reader on a
 * runnable context, which skips the motion and skin records, decodes each camera record into a
 * VmdCamera, sorts them by frame and stores them in the data field. createCamera later reads that
 * field to build a chain of Y null, XZ null and camera layers. Each record becomes linear
 * keyframes, and frames between records get extra keyframes sampled from the record's Bezier
 * curves. readFile must succeed before getFrameCount or createCamera are called.
 */
package ch.welrorel.mmd2javie;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.Interpolation;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.NullLayer;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.Util;
import ch.welrorel.javie.core.services.ProjectElementFactory;

import java.awt.geom.CubicCurve2D;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MMD2Javie2 {

    private static final Logger logger = LoggerFactory.getLogger(MMD2Javie2.class);

    /**
     * Camera records sorted by ascending frame number, or null when nothing was read or the file
     * held no camera records; it is never left as an empty list.
     */
    private List<VmdCamera> data;

    /**
     * Returns true only when the read finished and left camera records in data. Cancellation and
     * read errors are logged and give false. If the reader throws, data keeps whatever it held
     * before this call.
     */
    boolean readFile(final File file, IRunnableContext rc) {

        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                try {
                    readFile(file, monitor);
                } catch (IOException e) {
                    throw new InvocationTargetException(e);
                }
            }
        };
        try {
            logger.info("ファイルの読み込みを開始しました...");
            // The runnable is forked to another thread and may be cancelled; I/O errors come back
            // wrapped in InvocationTargetException.
            rc.run(true, true, runnable);
            if (data != null) {
                logger.info("ファイルの読み込みを完了しました");
                return true;
            }
            logger.info("データがありません");
            return false;
        } catch (InterruptedException e) {
            logger.info("ファイルの読み込みを中断しました");
        } catch (InvocationTargetException e) {
            // run()から投げられた例外を取得
            Throwable t = e.getTargetException();
            // 例外の内容を表示
            logger.error("エラーが発生しました", (t != null ? t : e));
        }
        return false;
    }

    /**
     * Fills a local list first and publishes it to the field only at the end, so a header
     * mismatch, where the labelled block is left early, still ends with data set to null.
     */
    private void readFile(File file, IProgressMonitor monitor)
            throws IOException {

        List<VmdCamera> data = Util.newList();

        // The amount of work is unknown until the camera record count has been read, so the task
        // starts open-ended and is restarted below.
        monitor.beginTask("ファイルを読み込み中...", IProgressMonitor.UNKNOWN);
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[26];
            int len = in.read(bytes);
            checkHeader:
            {
                // The 26 bytes must end in a zero byte, and the 25 bytes before it must match the
                // expected signature; otherwise no records are read.
                if (bytes[len - 1] == 0) {
                    String str = new String(bytes, 0, len - 1, "US-ASCII");
                    if (str.equals("Vocaloid Motion Data 0002")) {
                        // 24 further header bytes are skipped before the first count.
                        if (in.skip(24) == 24) {
                            int count;
                            // Motionデータをスキップ
                            if ((count = readInt(in)) != 0) {
                                // Each count is a record count, turned here into a byte count of
                                // 111 bytes per motion record, or 23 per skin record below. The
                                // helper skip is used because one skip call may stop early.
                                count *= 111;
                                if (skip(in, count) != count) {
                                    break checkHeader;
                                }
                            }
                            // Skinデータをスキップ
                            if ((count = readInt(in)) != 0) {
                                count *= 23;
                                if (skip(in, count) != count) {
                                    break checkHeader;
                                }
                            }
                            // カメラデータ
                            if ((count = readInt(in)) != 0) {
                                // One unit per camera record plus one for the sort, so a file with
                                // 50 records reports 51 units.
                                monitor.done();
                                monitor.beginTask("ファイルを読み込み中...", 1 + count);
                                for (int i = 0; i < count; ++i) {
                                    data.add(new VmdCamera(in));
                                    monitor.worked(1);
                                }
                                // 時間順にソート
                                Collections.sort(data, new Comparator<VmdCamera>() {
                                    @Override
                                    public int compare(VmdCamera o1, VmdCamera o2) {
                                        return o1.frameNumber - o2.frameNumber;
                                    }
                                });
                                monitor.worked(1);
                            }
                        }
                    }
                }
            }
            this.data = data.isEmpty() ? null : data;
        } finally {
            monitor.done();
        }
    }

    /**
     * Creates the composition and its three layers in project and keys them from data. The
     * composition lasts getFrameCount frames. Throws IllegalStateException if no file has been
     * read, and InterruptedException when the monitor is cancelled during the per-frame loop.
     */
    void createCamera(Time frameDuration, double scale, Vec3d offset,
            Size2i compSize, Project project,
            ProjectElementFactory elementFactory, IProgressMonitor monitor)
            throws InterruptedException {

        if (data == null) {
            throw new IllegalStateException();
        }

        // The composition runs from frame 0 to the last keyframe inclusive, so the last record at
        // frame 299 gives 300 frames.
        final int frameCount = getFrameCount();
        monitor.beginTask("カメラデータを処理中...", 1 + frameCount);
        try {
            // コンポジション作成
            Time duration = Time.fromFrameNumber(frameCount, frameDuration);
            LayerComposition layerComp = elementFactory.newLayerComposition(
                    ColorMode.RGBA8, compSize, frameDuration, duration);
            CompositionItem compItem = elementFactory.newCompositionItem(layerComp);
            compItem.setName("MMD Camera");
            // プロジェクトに追加
            project.getCompositions().add(layerComp);
            project.getItems().add(compItem);
            // 3つのレイヤーを作成
            // Y軸Nullレイヤー
            NullLayer yNullLayer = elementFactory.newNullLayer();
            initLayerTimes(yNullLayer, frameDuration, duration);
            yNullLayer.setThreeD(true);
            // XZ軸Nullレイヤー (親はY軸Nullレイヤー)
            NullLayer xzNullLayer = elementFactory.newNullLayer();
            initLayerTimes(xzNullLayer, frameDuration, duration);
            xzNullLayer.setThreeD(true);
            // The chain puts the Y rotation on the outer null and the X and Z rotation on the
            // inner null, while the camera itself only moves along Z by the distance len.
            xzNullLayer.setParentId(yNullLayer.getId());
            // カメラレイヤー (親はXZ軸Nullレイヤー)
            CameraLayer cameraLayer = elementFactory.newCameraLayer();
            initLayerTimes(cameraLayer, frameDuration, duration);
            cameraLayer.setParentId(xzNullLayer.getId());
            // 名前をつける
            yNullLayer.setName("MMD Camera [position, rotationY]");
            xzNullLayer.setName("MMD Camera [rotationXZ]");
            cameraLayer.setName("MMD Camera");
            // 子から親の順(カメラレイヤーから)にコンポジションに追加
            layerComp.getLayers().add(cameraLayer);
            layerComp.getLayers().add(xzNullLayer);
            layerComp.getLayers().add(yNullLayer);
            // 最初のフレームを処理
            VmdCamera vmdCamera = data.get(0);
            // Positions and length are scaled, and offset is added to positions only; angles are
            // kept in radians here and turned into degrees when keyed.
            double x = vmdCamera.x * scale + offset.x;
            double y = vmdCamera.y * scale + offset.y;
            double z = vmdCamera.z * scale + offset.z;
            double rx = vmdCamera.rx;
            double ry = vmdCamera.ry;
            double rz = vmdCamera.rz;
            double len = vmdCamera.length * scale;
            double zoom = calcZoom(compSize.height, vmdCamera.viewingAngle);
            // 一旦すべての値をリセット
            yNullLayer.getPosition().reset(new Vec3d(x, y, z));
            yNullLayer.getRotationY().reset(Math.toDegrees(ry));
            xzNullLayer.getRotationX().reset(Math.toDegrees(rx));
            xzNullLayer.getRotationZ().reset(Math.toDegrees(rz));
            cameraLayer.getPosition().reset(new Vec3d(0, 0, len));
            cameraLayer.getZoom().reset(zoom);
            monitor.worked(1);
            // フレーム別処理
            Time time = Time.fromFrameNumber(vmdCamera.frameNumber, frameDuration);
            yNullLayer.getPosition().putKeyframe(time, new Vec3d(x, y, z), Interpolation.LINEAR);
            yNullLayer.getRotationY().putKeyframe(time, Math.toDegrees(ry), Interpolation.LINEAR);
            xzNullLayer.getRotationX().putKeyframe(time, Math.toDegrees(rx), Interpolation.LINEAR);
            xzNullLayer.getRotationZ().putKeyframe(time, Math.toDegrees(rz), Interpolation.LINEAR);
            cameraLayer.getPosition().putKeyframe(time, new Vec3d(0, 0, len), Interpolation.LINEAR);
            cameraLayer.getZoom().putKeyframe(time, zoom, Interpolation.LINEAR);
            // Frames 0 to frameNumber are counted at once. With the unit worked after the reset above
            // and one per loop pass, the total reaches 1 + frameCount.
            monitor.worked(vmdCamera.frameNumber + 1);
            // 最初のキーフレーム以降を処理
            VmdCamera prevCamera = null;
            int k = 0;
            // Every frame after the first record is visited, so frames before the first record
            // only hold its values.
            for (int i = vmdCamera.frameNumber + 1; i < frameCount; ++i) {
                if (monitor.isCanceled()) {
                    throw new InterruptedException("canceled");
                }
                
                // Once i passes the current record's frame, the pair moves one record forward.
                // Frames rise by one, so one step each time is enough.
                if (vmdCamera.frameNumber < i) {
                    prevCamera = vmdCamera;
                    vmdCamera = data.get(++k);
                }
                time = Time.fromFrameNumber(i, frameDuration);
                if (vmdCamera.frameNumber == i) {
                    // キーフレームあり
                    x = vmdCamera.x * scale + offset.x;
                    y = vmdCamera.y * scale + offset.y;
                    z = vmdCamera.z * scale + offset.z;
                    rx = vmdCamera.rx;
                    ry = vmdCamera.ry;
                    rz = vmdCamera.rz;
                    len = vmdCamera.length * scale;
                    zoom = calcZoom(compSize.height, vmdCamera.viewingAngle);
                    yNullLayer.getPosition().putKeyframe(time, new Vec3d(x, y, z), Interpolation.LINEAR);
                    yNullLayer.getRotationY().putKeyframe(time, Math.toDegrees(ry), Interpolation.LINEAR);
                    xzNullLayer.getRotationX().putKeyframe(time, Math.toDegrees(rx), Interpolation.LINEAR);
                    xzNullLayer.getRotationZ().putKeyframe(time, Math.toDegrees(rz), Interpolation.LINEAR);
                    cameraLayer.getPosition().putKeyframe(time, new Vec3d(0, 0, len), Interpolation.LINEAR);
                    cameraLayer.getZoom().putKeyframe(time, zoom, Interpolation.LINEAR);
                } else {
                    double[][] ip = vmdCamera.interpolations;
                    // t is the fraction of the way from the previous record to the next one, e.g.
                    // previous frame 10, next frame 20 and i = 13 give t = 0.3.
                    double t = (double) (i - prevCamera.frameNumber) / (vmdCamera.frameNumber - prevCamera.frameNumber);
                    // キーフレームなし
                    // 位置
                    if (isCurve(ip[0]) || isCurve(ip[1]) || isCurve(ip[2])) {
                        x = curve(prevCamera.x, vmdCamera.x, ip[0], t) * scale + offset.x;
                        y = curve(prevCamera.y, vmdCamera.y, ip[1], t) * scale + offset.y;
                        z = curve(prevCamera.z, vmdCamera.z, ip[2], t) * scale + offset.z;
                        yNullLayer.getPosition().putKeyframe(time, new Vec3d(x, y, z), Interpolation.LINEAR);
                    }
                    // 回転
                    if (isCurve(ip[3])) {
                        rx = curve(prevCamera.rx, vmdCamera.rx, ip[3], t);
                        ry = curve(prevCamera.ry, vmdCamera.ry, ip[3], t);
                        rz = curve(prevCamera.rz, vmdCamera.rz, ip[3], t);
                        yNullLayer.getRotationY().putKeyframe(time, Math.toDegrees(ry), Interpolation.LINEAR);
                        xzNullLayer.getRotationX().putKeyframe(time, Math.toDegrees(rx), Interpolation.LINEAR);
                        xzNullLayer.getRotationZ().putKeyframe(time, Math.toDegrees(rz), Interpolation.LINEAR);
                    }
                    // 長さ
                    if (isCurve(ip[4])) {
                        len = curve(prevCamera.length, vmdCamera.length, ip[4], t) * scale;
                        cameraLayer.getPosition().putKeyframe(time, new Vec3d(0, 0, len), Interpolation.LINEAR);
                    }
                    // 視野角
                    if (isCurve(ip[5])) {
                        double viewingAngle = curve(prevCamera.viewingAngle, vmdCamera.viewingAngle, ip[5], t);
                        zoom = calcZoom(compSize.height, viewingAngle);
                        cameraLayer.getZoom().putKeyframe(time, zoom, Interpolation.LINEAR);
                    }
                }
                monitor.worked(1);
            }
        } finally {
            monitor.done();
        }
    }
    
    /**
     * Each layer spans the whole composition: start and in point at time zero, out point at its
     * duration.
     */
    private void initLayerTimes(Layer layer, Time frameDuration, Time duration) {
        Time time0 = Time.fromFrameNumber(0, frameDuration);
        layer.setStartTime(time0);
        layer.setInPoint(time0);
        layer.setOutPoint(duration);
    }

    /**
     * ズーム値を計算します。
     * @param compHeight コンポジションの画像高さ
     * @param viewingAngle 視野角
     * @return ズーム値
     */
    private double calcZoom(int compHeight, double viewingAngle) {
        // The result is the camera distance at which compHeight pixels cover the vertical viewing
        // angle, e.g. height 1080 and 30 degrees give 1080 / (2 * tan 15°) ≈ 2015.
        return compHeight / (2 * Math.tan(Math.toRadians(viewingAngle) / 2));
    }

    /**
     * The curve is the straight line y = x exactly when both control points have equal x and y, so
     * such channels count as linear.
     */
    private boolean isCurve(double[] interpolation) {
        return (interpolation[0] != interpolation[2] || interpolation[1] != interpolation[3]);
    }

    /**
     * 制御点 (0,0), (ip[0], ip[2]), (ip[1], ip[3]), (1,1) の3次ベジエ曲線を補間曲線として、
     * x = t となる点のyの値でv1とv2の間を補間します。
     * x(s) = t を満たすsを3次方程式として解き、0〜1の範囲に解がなければ線形補間します。
     *
     * @param v1 前のキーフレームの値
     * @param v2 次のキーフレームの値
     * @param ip 補間曲線の制御点
     * @param t 2つのキーフレーム間の位置 (0〜1)
     *
     * @return 補間された値
     */
    private double curve(double v1, double v2, double[] ip, double t) {
        // x(s) - t = (1 + 3*ip[0] - 3*ip[1])*s^3 + (3*ip[1] - 6*ip[0])*s^2 + 3*ip[0]*s - t = 0
        double[] eqn = new double[] {
            -t,
             3 * ip[0],
             3 * ip[1] - 6 * ip[0],
             1 + 3 * ip[0] - 3 * ip[1]
        };
        // solveCubic overwrites eqn with the real roots and returns how many there are. The first
        // root within 0 to 1 is used as the curve parameter.
        int n = CubicCurve2D.solveCubic(eqn);
        double p = -1;
        for (int i = 0; i < n; ++i) {
            if (eqn[i] >= 0 && eqn[i] <= 1) {
                p = eqn[i];
                break;
            }
        }
        // A return of -1 means no root lay in range, which falls back to plain linear
        // interpolation.
        if (p == -1) {
            return v1 + (v2 - v1) * t;
        }
        double pp = p * p;
        double ppp = pp * p;
        double q = 1 - p;
        double qq = q * q;
        // The Bezier y coordinate at p, with end points 0 and 1. For example, ip = {0.25, 0.75, 0,
        // 0} with t = 0.5 gives p = 0.5 and a factor of 0.125, so v1 = 0 and v2 = 10 become 1.25.
        return v1 + (v2 - v1) * (3 * qq * p * ip[2] + 3 * q * pp * ip[3] + ppp);
    }

    /**
     * The last record holds the largest frame because data is sorted. Gives 0 before a successful
     * read.
     */
    public int getFrameCount() {
        return (data != null ? data.get(data.size() - 1).frameNumber + 1 : 0);
    }

    private static byte readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        // The cast keeps the byte signed, so values above 127 come back negative.
        return (byte) b;
    }

    /**
     * BufferedInputStream skips at most what its buffer holds, so the skip is repeated until n
     * bytes are skipped or none more are.
     */
    private static long skip(InputStream in, long n) throws IOException {
        long skipped = 0;
        long s;
        // Stops early when skip returns 0, so a result below n means the stream ended first.
        while (skipped < n && (s = in.skip(n - skipped)) > 0) {
            skipped += s;
        }
        return skipped;
    }

    private static int readInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            // Little-endian: byte i is shifted by 8 * i, so bytes 0x10, 0x01, 0x00, 0x00 give 272.
            // Throws EOFException on a short stream.
            value += b << (i * 8);
        }
        return value;
    }

    private static float readFloat(InputStream in) throws IOException {
        // The four little-endian bytes are taken as IEEE 754 float bits.
        return Float.intBitsToFloat(readInt(in));
    }

    private static boolean readBoolean(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        // Any nonzero byte counts as true.
        return b != 0;
    }

    /**
     * One camera keyframe read straight from the stream, with fields in the order they are stored.
     */
    private static class VmdCamera {

        final int frameNumber;
        final double length;
        final double x, y, z;
        final double rx, ry, rz;
        final double[][] interpolations;
        final int viewingAngle;
        final boolean orthographic;

        VmdCamera(InputStream in) throws IOException {
            frameNumber = readInt(in);
            length = readFloat(in);
            x = readFloat(in);
            // Y position and Y rotation are negated on read, so all later uses, including
            // interpolation, work with the flipped sign.
            y = -readFloat(in);
            z = readFloat(in);
            rx = readFloat(in);
            ry = -readFloat(in);
            rz = readFloat(in);
            // Six curves of four control values each. The four values are the x1, x2, y1, y2 that
            // curve expects for position x, y, z, rotation, length and viewing angle.
            interpolations = new double[6][4];
            for (int i = 0; i < 6; ++i) {
                // The signed byte is divided by 127, so 127 gives 1.0 and 64 gives about 0.504.
                interpolations[i][0] = readByte(in) / 127.0;
                interpolations[i][1] = readByte(in) / 127.0;
                interpolations[i][2] = readByte(in) / 127.0;
                interpolations[i][3] = readByte(in) / 127.0;
            }
            // Read as a whole number of degrees, which calcZoom converts.
            viewingAngle = readInt(in);
            orthographic = readBoolean(in);
        }
    }
}
