/*
 * Shadows CameraX's camera provider and image analysis under Robolectric. Binding an image
 * analysis starts a loop on the main looper: every 500 ms while it stays bound, its analyzer
 * receives a 240-by-240 luminance frame drawing scene as a QR code. No frame is sent while scene
 * is null.
 */
package stubs;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Stand-in for the phone's camera (a device, not rebuilt here): CameraX's provider binds use
 * cases without hardware, and each bound image analysis gets a frame every half second showing
 * {@link #scene} as a QR code, in the luminance (Y) plane as a camera delivers it. Registered as
 * Robolectric shadows in robolectric.properties.
 */
public class CameraStandIn {
    /** What the camera sees: the text of a QR code held in front of it, or nothing. */
    public static String scene;
    static final int SIZE = 240;
    static final Set<ImageAnalysis> bound = new HashSet<>();
    static final Handler handler = new Handler(Looper.getMainLooper());

    @Implements(ProcessCameraProvider.class)
    public static class ShadowProcessCameraProvider {
        @Implementation
        public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) throws Exception {
            Constructor<ProcessCameraProvider> constructor = ProcessCameraProvider.class.getDeclaredConstructor(
                    Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl"));
            constructor.setAccessible(true);
            // Builds a new provider on each call, unlike CameraX, which returns one shared
            // instance per process.
            return Futures.immediateFuture(constructor.newInstance((Object) null));
        }

        @Implementation
        public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            for (UseCase useCase : useCases) {
                if (useCase instanceof ImageAnalysis && bound.add((ImageAnalysis) useCase)) feed((ImageAnalysis) useCase);
            }
            // Returns null, unlike CameraX, whose bindToLifecycle returns the bound Camera.
            return null;
        }

        @Implementation
        public void unbind(UseCase... useCases) {
            for (UseCase useCase : useCases) bound.remove(useCase);
        }
    }

    @Implements(ImageAnalysis.class)
    public static class ShadowImageAnalysis {
        Executor executor;
        ImageAnalysis.Analyzer analyzer;

        @Implementation
        public void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    static void feed(ImageAnalysis analysis) {
        if (!bound.contains(analysis)) return;
        ShadowImageAnalysis shadow = Shadow.extract(analysis);
        if (scene != null && shadow.analyzer != null) {
            ImageProxy frame = frame(scene);
            shadow.executor.execute(() -> shadow.analyzer.analyze(frame));
        }
        handler.postDelayed(() -> feed(analysis), 500);
    }

    /** A YUV frame whose Y plane shows text as a QR code, black on white. */
    static ImageProxy frame(String text) {
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        ByteBuffer y = ByteBuffer.allocate(SIZE * SIZE);
        for (int row = 0; row < SIZE; row++)
            for (int column = 0; column < SIZE; column++) y.put((byte) (code.get(column, row) ? 0 : 255));
        y.rewind();
        ImageProxy.PlaneProxy plane = PlayServices.proxy(ImageProxy.PlaneProxy.class, (m, a) ->
                m.getName().equals("getBuffer") ? y : m.getName().equals("getRowStride") ? SIZE : m.getName().equals("getPixelStride") ? 1 : null);
        ImageInfo info = PlayServices.proxy(ImageInfo.class, (m, a) -> null);
        return PlayServices.proxy(ImageProxy.class, (m, a) -> {
            switch (m.getName()) {
                case "getWidth":
                case "getHeight": return SIZE;
                case "getFormat": return ImageFormat.YUV_420_888;
                case "getPlanes": return new ImageProxy.PlaneProxy[]{plane};
                case "getImageInfo": return info;
                default: return null;
            }
        });
    }
}
