// Stand-in for ML Kit's camera source configuration (com.google.mlkit:camera is not served).
package com.google.mlkit.vision.camera;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.interfaces.Detector;

public class CameraSourceConfig {
  public static final int CAMERA_FACING_FRONT = 0;
  public static final int CAMERA_FACING_BACK = 1;

  final Context context;
  final Detector<?> detector;
  final DetectionTaskCallback<Object> callback;
  final int facing;

  private CameraSourceConfig(Builder builder) {
    context = builder.context;
    detector = builder.detector;
    callback = builder.callback;
    facing = builder.facing;
  }

  public interface DetectionTaskCallback<T> {
    void onDetectionTaskReceived(Task<T> task);
  }

  public static class Builder {
    private final Context context;
    private final Detector<?> detector;
    private final DetectionTaskCallback<Object> callback;
    private int facing = CAMERA_FACING_BACK;

    @SuppressWarnings("unchecked")
    public <T> Builder(Context context, Detector<T> detector, DetectionTaskCallback<T> callback) {
      this.context = context;
      this.detector = detector;
      this.callback = (DetectionTaskCallback<Object>) (DetectionTaskCallback<?>) callback;
    }

    public Builder setFacing(int facing) {
      this.facing = facing;
      return this;
    }

    public CameraSourceConfig build() {
      return new CameraSourceConfig(this);
    }
  }
}
