// Stand-in for ML Kit's camera source configuration (com.google.mlkit:camera is not served).
package com.google.mlkit.vision.camera;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.interfaces.Detector;

public class CameraSourceConfig {
  final Context context;
  final Detector<?> detector;
  final DetectionTaskCallback<Object> callback;

  private CameraSourceConfig(Builder builder) {
    context = builder.context;
    detector = builder.detector;
    callback = builder.callback;
  }

  public interface DetectionTaskCallback<T> {
    void onDetectionTaskReceived(Task<T> task);
  }

  public static class Builder {
    private final Context context;
    private final Detector<?> detector;
    private final DetectionTaskCallback<Object> callback;

    @SuppressWarnings("unchecked")
    public <T> Builder(Context context, Detector<T> detector, DetectionTaskCallback<T> callback) {
      this.context = context;
      this.detector = detector;
      this.callback = (DetectionTaskCallback<Object>) (DetectionTaskCallback<?>) callback;
    }

    /** The camera is the image file, whichever way it faces. */
    public Builder setFacing(int facing) {
      // The facing value is dropped and the same builder is returned unchanged, unlike ML Kit,
      // where it chooses the front or back camera.
      return this;
    }

    public CameraSourceConfig build() {
      return new CameraSourceConfig(this);
    }
  }
}
