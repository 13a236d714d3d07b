/*
 * Holds the camera provider for the scanner screen in a LiveData that is created on the first call
 * to getProcessCameraProvider and filled once CameraX's future completes. Later calls return the
 * same LiveData, so the provider is fetched once per view model.
 */
package com.quamerix.maintenance.views.barcodescanner;

import android.app.Application;
import android.util.Log;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Holds CameraX's camera provider for the scanner screen, which arrives asynchronously.
 */
public class CameraXViewModel extends AndroidViewModel {
    MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraXViewModel(Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(getApplication());
            // The listener runs on the main executor, which setValue requires.
            future.addListener(() -> {
                try {
                    cameraProviderLiveData.setValue(future.get());
                } catch (Exception e) {
                    Log.e("CameraXViewModel", "No camera provider", e);
                }
            }, ContextCompat.getMainExecutor(getApplication()));
        }
        return cameraProviderLiveData;
    }
}
