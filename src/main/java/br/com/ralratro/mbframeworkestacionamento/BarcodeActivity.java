/*
 * Scans barcodes with ML Kit through a CameraXSource shown in previewView. Each detection can draw
 * four corner markers on the barcode's box, scaled to the view. When that box lies inside the
 * square delimitador, a BarcodeResult is returned in the "Barcode" extra with RESULT_OK. onCreate
 * finds the views, sizes the viewfinder mask, reads the "BarcodeFormat" and optional
 * "BarcodeMessage" extras, asks for camera permission and starts fetching the camera provider.
 * Each onResume then checks for a back camera, builds the source once and starts it, while onPause
 * stops it and onDestroy closes it and cancels the timeout timer. A denied permission or a missing
 * camera shows a message dialog that closes the screen.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.camera.CameraSourceConfig;
import com.google.mlkit.vision.camera.CameraXSource;

import br.com.ralratro.mbframeworkestacionamento.barcode.BarcodeResult;
import br.com.ralratro.mbframeworkestacionamento.util.EstacionamentoAnalytics;
import br.com.ralratro.mbframeworkestacionamento.util.EventTracker;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class BarcodeActivity extends AppCompatActivity
{
    /**
     * Set in onCreate by ProcessCameraProvider.getInstance; hasBackCamera blocks on it, so it must
     * exist before onResume runs.
     */
    public ListenableFuture cameraProviderFuture;

    /**
     * Built on the first onResume that finds a back camera and reused after that, because onPause
     * only stops it and onDestroy closes it.
     */
    public CameraXSource cameraSource;
    public PreviewView previewView;
    /**
     * Format bitmask from the "BarcodeFormat" extra, 0 when the extra is absent, passed to
     * buildCameraSource on the first successful onResume.
     */
    public int barcodeFormat;

    /**
     * Builds an ML Kit scanner limited to the given formats and wraps it in a CameraXSource that
     * draws into previewView and passes every successful detection list to onBarcodesDetected.
     * previewView must already be set, so this can only run after onCreate.
     */
    public final void buildCameraSource(int BarcodeFormat)
    {
        final BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(BarcodeFormat)
                .build();

        final BarcodeScanner barcodeScanner = BarcodeScanning.getClient(options);

        CameraSourceConfig config = new CameraSourceConfig.Builder(getApplicationContext(), barcodeScanner,
                barcodeTask -> barcodeTask.addOnSuccessListener(this::onBarcodesDetected))
                .setFacing(1)
                .build();

        cameraSource = new CameraXSource(config, previewView);
    }

    // coordernadas do rectangulo
    public float left, top, right, bottom;

    // get the camera view finder
    public ImageView delimitador;

    //bracode pontos
    public ImageView left_top, left_bottom, right_top, right_bottom;

    /**
     * Reset to false on every onResume; onBarcodesDetected starts the timer only while it is false
     * and maps and accepts a barcode only while it is true.
     */
    public boolean finished;

    /**
     * Blocks until the camera provider future completes, then asks whether a default back camera
     * exists. A failed future, an interrupt or a camera-info error is logged and reported as
     * false, so onResume shows the camera-unavailable message and closes.
     */
    public final boolean hasBackCamera()
    {
        try
        {
            final ProcessCameraProvider cameraProvider = (ProcessCameraProvider)cameraProviderFuture.get();

            if(cameraProvider != null)
            {
                return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
            }
        }
        catch(ExecutionException | InterruptedException | CameraInfoUnavailableException exception)
        {
            Log.w("BARCODE", "hasCameraAvailable: ", exception);
        }

        return false;
    }

    /**
     * Handles each successful scan. When finished is true and the list is not empty, the first
     * barcode's box is scaled from image to view pixels, the markers are moved to it, and the
     * barcode is accepted only if the whole box fits inside delimitador. An empty list, or
     * finished being false, hides the markers.
     */
    public final void onBarcodesDetected(List barcodes)
    {
        // The null check means only one timer is created, until onDestroy cancels it and clears
        // the field.
        if (timeoutTimer == null && !finished)
        {
            timeoutTimer = new BarcodeCountdownTimer(BarcodeActivity.this);
            timeoutTimer.start();
        }

        if (barcodes.size() > 0 && finished == true)
        {
            Barcode barcode = (Barcode) barcodes.get(0);

            Rect boundingBox = null;
            if (barcode != null)
                boundingBox = barcode.getBoundingBox();

            Size previewSize = cameraSource.getPreviewSize();

            // With no bounding box or no preview size yet, nothing is drawn and the markers keep
            // their current state.
            if(boundingBox != null && previewSize != null)
            {
                float widthImage=previewSize.getWidth ();
                float heightImage=previewSize.getHeight ();

                final int currentorientation = getResources().getConfiguration().orientation;

                // troca altura e largura caso o dispositivo esteja na horizontal
                if (currentorientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    widthImage=previewSize.getHeight ();
                    heightImage=previewSize.getWidth ();
                }

                final float deviceHeight = previewView.getHeight();
                final float deviceWidth = previewView.getWidth();

                // Example: preview 640x480 in portrait with a 1080x1920 view gives heightRatio
                // 1920/640 = 3 and widthRatio 1080/480 = 2.25, so a box left of 100 maps to 225
                // and a top of 50 maps to 150.
                final float heightRatio = deviceHeight / widthImage;
                final float widthRatio = deviceWidth / heightImage;

                left = boundingBox.left * widthRatio;
                top = boundingBox.top * heightRatio;
                right = boundingBox.right * widthRatio;
                bottom = boundingBox.bottom * heightRatio;

                final int bottomValue = delimitador.getBottom();
                final int topValue = delimitador.getTop();
                final int leftValue = delimitador.getLeft();
                final int rightValue = delimitador.getRight();

                // Markers are shown for every mapped box, even one that is not accepted, so the
                // user can see where the barcode sits.
                showCornerPoints();
                // All four edges must lie within delimitador's bounds, with touching counting as
                // inside; a box that sticks out keeps scanning without a result.
                if (left >= leftValue && right <= rightValue && top >= topValue && bottom <= bottomValue)
                {
                    final String displayValue = barcode.getDisplayValue();
                    final String rawValue = barcode.getRawValue();
                    final int format = barcode.getFormat();

                    // The result goes back to the caller in the "Barcode" extra with RESULT_OK,
                    // and finish ends the scan.
                    final BarcodeResult result = new BarcodeResult(displayValue, format, rawValue);
                    final Intent intent = new Intent();
                    intent.putExtra("Barcode", result);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
        else
        {
            hideCornerPoints();
        }
    }

    /**
     * Runs through runOnUiThread so the detection callback can call it; each marker is hidden only
     * when it was found in the layout.
     */
    public final void hideCornerPoints()
    {
        runOnUiThread(() -> {

            // cantos pontos do rect do bracode
            if(left_top != null)
            {
                left_top.setVisibility(View.GONE);
            }

            if(right_top != null)
            {
                right_top.setVisibility(View.GONE);
            }

            if(left_bottom != null)
            {
                left_bottom.setVisibility(View.GONE);
            }

            if(right_bottom != null)
            {
                right_bottom.setVisibility(View.GONE);
            }
        });
    }

    // cantos pontos do rect do bracode
    public final void showCornerPoints()
    {
        // The runnable reads left, top, right and bottom when it runs, not when it is posted, so a
        // newer detection's values can be used. Each corner marker is placed at its box corner,
        // made visible and raised above the mask.
        runOnUiThread(() -> {

            // cantos pontos do rect do bracode
            if(left_top != null)
            {
                left_top.setX(left);
                left_top.setY(top);

                left_top.setVisibility(View.VISIBLE);
                left_top.bringToFront();
            }

            if(right_top != null)
            {
                right_top.setX(right);
                right_top.setY(top);

                right_top.setVisibility(View.VISIBLE);
                right_top.bringToFront();
            }

            if(left_bottom != null)
            {
                left_bottom.setX(left);
                left_bottom.setY(bottom);

                left_bottom.setVisibility(View.VISIBLE);
                left_bottom.bringToFront();
            }

            if(right_bottom != null)
            {
                right_bottom.setX(right);
                right_bottom.setY(bottom);

                right_bottom.setVisibility(View.VISIBLE);
                right_bottom.bringToFront();
            }
        });
    }

    public CountDownTimer timeoutTimer;

    /**
     * Request code that onRequestPermissionsResult checks to tell the camera request apart from
     * others.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 2;

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-sizes the square viewfinder and its mask to the screen size in the new orientation.
        resizeViewfinder(newConfig.orientation);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_barcode_leitor);

        previewView = findViewById(R.id.preview);

        //delimitador para usar o espaço que sobra do bracode para os 4 rects
        delimitador = findViewById(R.id.delimitador);

        // line upLeft
        left_top     = findViewById(R.id.pontoRectBracode1);
        // line upRight
        right_top = findViewById(R.id.pontoRectBracode2);
        // line LeftDown
        left_bottom = findViewById(R.id.pontoRectBracode3);
        // line rightDown
        right_bottom = findViewById(R.id.pontoRectBracode4);

        // resize mask view finder
        final int currentOrientation = getResources().getConfiguration().orientation;
        // Must run after delimitador is found, because resizeViewfinder changes its layout params.
        resizeViewfinder(currentOrientation);

        barcodeFormat = getIntent().getIntExtra("BarcodeFormat", 0);

        final String ajuda = getIntent().getStringExtra("BarcodeMessage");
        // The help panel is shown only when the caller sent a "BarcodeMessage" extra; otherwise it
        // keeps its layout visibility.
        if (ajuda != null)
        {
            final View ajudaView = findViewById(R.id.ajudaView);
            ajudaView.setVisibility(View.VISIBLE);
            final TextView ajudaTextView = (TextView) findViewById(R.id.mensagemTextView);
            ajudaTextView.setText(ajuda);
        }

        // The request is asynchronous and onCreate carries on; a denial is handled in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);

        this.cameraProviderFuture = ProcessCameraProvider.getInstance(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Still null when no onResume got as far as building the source, for example when there is
        // no back camera.
        if(cameraSource != null)
        {
            cameraSource.close();
        }

        // Cancelling and clearing the timer stops it from firing after the activity is destroyed.
        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Stop rather than close, so the next onResume can start the same source again.
        if(cameraSource != null)
            cameraSource.stop();
    }

    /**
     * The activity closes only when the user taps OK; until then the dialog stays over the screen.
     */
    public final void showMessageAndFinish(int messageResource)
    {
        new AlertDialog.Builder(this)
                .setMessage(messageResource)
                .setPositiveButton(R.string.mb_ok, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    finish();
                })
                .show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is interrupted, does nothing; a denial shows
        // the no-permission message and closes.
        if (grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showMessageAndFinish(R.string.mb_sem_permissao_camera);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Cleared on each resume, so detection goes back to its starting state after the screen
        // returns.
        finished = false;

        String labelAnteriorScannerTicket = getString(R.string.mb_ga_scanner_de_ticket);
        EstacionamentoAnalytics.trackScreenView(this, labelAnteriorScannerTicket, null, null);
        EventTracker.trackScreen(this, getString(R.string.mb_fb_sw_scanner_ticket));

        // Blocks the main thread on the camera provider future until it completes.
        if(!hasBackCamera())
        {
            showMessageAndFinish(R.string.mb_erro_camera_nao_disponivel);
            // Returns before the source is built, so no camera is started when the back-camera
            // check fails.
            return;
        }

        // Built only once; later resumes restart the source kept from before.
        if(this.cameraSource == null)
            buildCameraSource(barcodeFormat);

        cameraSource.start();
    }

    /** Ajusta o tamanho do viewfinder de acordo com a orientação do dispositivo */
    public final void resizeViewfinder(int orientation) {
        // The square side is based on the screen's shorter side: width in portrait and height in
        // landscape.
        final int width = getResources().getDisplayMetrics().widthPixels;
        int currentSize = width;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            currentSize = getResources().getDisplayMetrics().heightPixels;

        // Integer division trims it to four fifths: a 1080-pixel width gives 1080 / 5 = 216, then
        // 216 * 4 = 864.
        currentSize = (currentSize / 5) * 4;

        // set deliminator
        final RelativeLayout.LayoutParams delimitadorPlayred = (RelativeLayout.LayoutParams) delimitador.getLayoutParams();
        delimitadorPlayred.width = currentSize;
        delimitadorPlayred.height = currentSize;

        delimitador.setLayoutParams(delimitadorPlayred);
        delimitador.bringToFront();

        // get imageView cor preta para mask do bracode
        final ImageView layoutFundoTop = (ImageView) findViewById(R.id.layoutFundoTop);
        final ImageView layoutFundoRight = (ImageView) findViewById(R.id.layoutFundoRight);
        final ImageView layoutFundoBottom = (ImageView) findViewById(R.id.layoutFundoBottom);
        final ImageView layoutFundoLeft = (ImageView) findViewById(R.id.layoutFundoLeft);

        RelativeLayout.LayoutParams topParameters = (RelativeLayout.LayoutParams) layoutFundoTop.getLayoutParams();
        topParameters.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // The top and bottom mask bars each take half the height left over: with a 1920 height and
        // 864 square, (1920 - 864) / 2 = 528.
        topParameters.height =  (getResources().getDisplayMetrics().heightPixels -
                currentSize) / 2;

        layoutFundoTop.setLayoutParams(topParameters);

        RelativeLayout.LayoutParams rightParameters = (RelativeLayout.LayoutParams) layoutFundoRight.getLayoutParams();
        rightParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParameters.addRule(RelativeLayout.CENTER_VERTICAL);
        // The left and right bars are as tall as the square and each take half the leftover width:
        // (1080 - 864) / 2 = 108.
        rightParameters.width = (getResources().getDisplayMetrics().widthPixels -
                currentSize) / 2;
        rightParameters.height = currentSize;

        layoutFundoRight.setLayoutParams(rightParameters);

        RelativeLayout.LayoutParams bottomParameters = (RelativeLayout.LayoutParams) layoutFundoBottom.getLayoutParams();
        bottomParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bottomParameters.height = (getResources().getDisplayMetrics().heightPixels -
                currentSize) / 2;

        layoutFundoBottom.setLayoutParams(bottomParameters);

        RelativeLayout.LayoutParams leftParameters = (RelativeLayout.LayoutParams) layoutFundoLeft.getLayoutParams();
        leftParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParameters.addRule(RelativeLayout.CENTER_VERTICAL);
        leftParameters.width = (getResources().getDisplayMetrics().widthPixels -
                currentSize) / 2;
        leftParameters.height = currentSize;

        layoutFundoLeft.setLayoutParams(leftParameters);
    }
}
