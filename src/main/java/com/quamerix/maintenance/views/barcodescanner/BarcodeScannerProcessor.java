/*
 * Reads the first plane of each CameraX frame as grey-scale bytes, binarizes it and runs a QR
 * reader on it. When a frame holds a code, its text goes to the exchange, once per frame. After
 * stop(), later frames are only closed.
 */
package com.quamerix.maintenance.views.barcodescanner;

import android.content.Context;

import androidx.camera.core.ImageProxy;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;

/**
 * Decodes QR codes in the camera's frames with zxing, from the frame's luminance (Y) plane, and
 * hands each code's text on.
 */
public class BarcodeScannerProcessor implements VisionImageProcessor {
    final ExchangeScannedData exchange;
    final QRCodeReader reader = new QRCodeReader();
    boolean stopped;

    public BarcodeScannerProcessor(Context context, ExchangeScannedData exchange) {
        this.exchange = exchange;
    }

    @Override
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
        try {
            if (stopped) return;
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int width = image.getWidth(), height = image.getHeight(), stride = plane.getRowStride();
            // Sized by row stride rather than width because rows may carry padding; the source
            // below reads only the first width bytes of each row.
            byte[] luminance = new byte[stride * height];
            buffer.rewind();
            // Copies no more than the buffer holds, so a short last row leaves zeros instead of
            // throwing.
            buffer.get(luminance, 0, Math.min(luminance.length, buffer.remaining()));
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, stride, height, 0, 0, width, height, false)));
            Result result = reader.decode(bitmap);
            exchange.sendScannedCode(result.getText());
        } catch (NotFoundException | com.google.zxing.ChecksumException | com.google.zxing.FormatException e) {
            // no code in this frame
        } finally {
            // Closing in finally frees the frame even when no code is found, so the camera can
            // deliver the next one.
            image.close();
        }
    }

    @Override
    public void stop() {
        stopped = true;
    }
}
