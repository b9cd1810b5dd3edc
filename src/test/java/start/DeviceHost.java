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
import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.mbleitornf.MBLeitorNF;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The host's part of the device: each app start is a new process, which holds none of the last
 * one's singletons and whose content providers (ML Kit's start-up provider among them) Android
 * runs; and the phone has a back and a front camera, which CameraX's Camera2 implementation finds
 * through CameraManager.
 */
public final class DeviceHost {
  private static final int YUV_420_888 = 0x23, PRIVATE = 0x22, BLOB = 0x21;

  private DeviceHost() {}

  /** What Android gives each start of the app's process (Host.launch calls it). */
  public static void newProcess(Application app) throws Exception {
    forgetLastProcess();
    startProviders(app);
    addCameras(app);
  }

  /** Runs the manifest's content providers, as Android does when the app's process starts. */
  private static void startProviders(Application app) throws Exception {
    ProviderInfo[] providers = app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
    for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
      Robolectric.setupContentProvider(
          Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
    }
  }

  /** A back camera ("0") and a front camera ("1"), 640x480 YUV/private/JPEG streams each. */
  private static void addCameras(Application app) {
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
   * Robolectric keeps static fields from one app start (test) to the next: the process singletons of
   * CameraX, ML Kit, the receipt reader and the parking framework go, as they would with their process.
   */
  private static void forgetLastProcess() throws Exception {
    ProcessCameraProvider.shutdown().get();
    for (Class<?> type : new Class<?>[] {MlKitContext.class, MBLeitorNF.class, MBFrameworkEstacionamento.class}) {
      for (Field field : type.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
          field.setAccessible(true);
          field.set(null, null);
        }
      }
    }
  }
}
