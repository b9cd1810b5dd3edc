package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import androidx.camera.lifecycle.ProcessCameraProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The host's part of the device for the receipt reader: Android starts the content providers that
 * the manifest declares before the app (ML Kit's start-up provider among them), and a phone has a
 * back and a front camera, which CameraX's Camera2 implementation finds through CameraManager.
 */
public final class CameraHost {
  private static final int YUV_420_888 = 0x23, PRIVATE = 0x22, BLOB = 0x21;

  private CameraHost() {}

  /** Runs the manifest's content providers, as Android does when the app's process starts. */
  public static void startProviders(Application app) throws Exception {
    ProviderInfo[] providers = app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
    for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
      Robolectric.setupContentProvider(
          Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
    }
  }

  /** A back camera ("0") and a front camera ("1"), 640x480 YUV/private/JPEG streams each. */
  public static void addCameras(Application app) {
    CameraManager manager = app.getSystemService(CameraManager.class);
    int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
    for (int id = 0; id < facings.length; id++) {
      CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
      ShadowCameraCharacteristics shadow = shadowOf(camera);
      shadow.set(CameraCharacteristics.LENS_FACING, facings[id]);
      shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
      shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
          CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
      shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
          new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
      shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
          StreamConfigurationMapBuilder.newBuilder()
              .addOutputSize(YUV_420_888, new Size(640, 480))
              .addOutputSize(PRIVATE, new Size(640, 480))
              .addOutputSize(BLOB, new Size(640, 480))
              .build());
      shadowOf(manager).addCamera(String.valueOf(id), camera);
    }
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
  }

  /**
   * The process ends: CameraX's provider shuts down and ML Kit's context goes, so that the next app
   * start (the next test) makes its own, as a new process would.
   */
  public static void endProcess() throws Exception {
    ProcessCameraProvider.shutdown().get();
    for (Field field : MlKitContext.class.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()) && field.getType() == MlKitContext.class) {
        field.setAccessible(true);
        field.set(null, null);
      }
    }
  }
}
