/*
 * Runs a camera screen that scans QR codes with ML Kit over a CameraX preview and hands the first
 * code read inside an on-screen frame to the library's listener. Detection results arrive in
 * onDetectionTaskSuccess, which scales the code's box to the preview view, moves four corner
 * markers and passes the value once to tratarResultadoBarcode. With an API key, the value goes to
 * a metadata query whose callbacks open MBLExibirNotaActivity or report a URL. Without a key, the
 * value is reported at once. The camera source is closed in onPause and rebuilt in onResume, and
 * the flag resultadoLidoComSucesso decides whether a new read is accepted across these steps.
 */
package br.com.ralratro.mbleitornf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;

import br.com.ralratro.mbleitornf.barcode.MBLBarcodeData;
import br.com.ralratro.mbleitornf.conexao.MBLConexao;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoConsultarMetadados;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoListener;
import br.com.ralratro.mbleitornf.modelo.MBLMetadadosNota;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.camera.CameraSourceConfig;
import com.google.mlkit.vision.camera.CameraXSource;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Implements MBLConexaoListener so the metadata query started in tratarResultadoBarcode reports
 * back to this activity through conexaoRetornouComErro or conexaoRetornouComSucesso.
 */
public final class MBLBarcodeActivity extends MBLBaseActivity implements MBLConexaoListener {

    private static final String TAG = "BARCODE";
    private PreviewView preview;
    /**
     * Requested in onCreate by startCameraQuery and read in hasCameraAvailable on every onResume,
     * where get() blocks until the provider is ready.
     */
    private Future<ProcessCameraProvider> cameraProviderFuture;

    // Constantes
    public static final String BarcodeObject = "Barcode";
    /**
     * Request code sent with the camera permission request; onRequestPermissionsResult hands other
     * codes to super.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Passed to the ML Kit scanner options in createCameraSource; onCreate sets it to QR code
     * only.
     */
    private int barcodeFormat;
    /**
     * These four edges hold the detected code's box in preview-view pixels. onDetectionTaskSuccess
     * writes them and mostrarMarcadorRectBarcode reads them on the UI thread.
     */
    private float barcodeLeft;
    private float barcodeTop;
    private float barcodeRight;
    private float barcodeBottom;
    private MBLMetadadosNota metadadosNota;
    public static final String BarcodeFormat = "BarcodeFormat";
    /**
     * Display value of the accepted code, sent to the metadata query or straight to the listener.
     */
    private String resultadoLido;
    /**
     * Set true when a code is accepted, so later frames are ignored. onResume clears it unless the
     * loading bar is still visible.
     */
    private boolean resultadoLidoComSucesso;
    /**
     * Registered in onCreate, because a launcher must be registered before the activity is
     * started. Its callback closes the scanner only when MBLExibirNotaActivity returns RESULT_OK.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;
    private ImageButton botaoFechar;

    // Botões
    private Button botaoNovoEnvio;

    // Conexão
    private MBLConexaoConsultarMetadados conexaoConsultarMetadados;

    // Interface
    private ProgressBar carregando;
    private ImageView barcodeRectMark1;
    private ImageView barcodeRectMark2;
    private ImageView barcodeRectMark3;
    private ImageView barcodeRectMark4;
    /**
     * Frame on screen whose layout bounds a code's scaled box must fit inside before the code is
     * accepted.
     */
    private ImageView delimitador;

    // Outros
    private CameraXSource cameraSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mbl_barcode_leitor);

        // Camera source
        preview = findViewById(R.id.preview);
        delimitador = findViewById(R.id.delimitador);

        // Botões
        botaoFechar = findViewById(R.id.botao_fechar);
        // Tells the listener, if any, that the user closed the scanner, then finishes without a
        // read.
        botaoFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener() != null) {
                    MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener().cancelouLeituraComAcao(
                            MBLeitorNF.TipoAcao.AcaoFechar);
                }
                fecharScanner();
            }
        });
        botaoNovoEnvio = findViewById(R.id.botao_mudar_envio);
        // Reports that the user chose another way to send, then finishes.
        botaoNovoEnvio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener() != null) {
                    MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener()
                            .cancelouLeituraComAcao(MBLeitorNF.TipoAcao.AcaoCameraEnvioOutraForma);
                }
                fecharScanner();
            }
        });

        // Barrinha carregando
        carregando = findViewById(R.id.progress_barcode);

        // Pontos barcode
        barcodeRectMark1 = findViewById(R.id.pontoRectBracode1);
        barcodeRectMark2 = findViewById(R.id.pontoRectBracode2);
        barcodeRectMark3 = findViewById(R.id.pontoRectBracode3);
        barcodeRectMark4 = findViewById(R.id.pontoRectBracode4);

        // Activity result launcher
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if(result.getResultCode() == Activity.RESULT_OK){
                            // Fechar scanner
                            fecharScanner();
                        }
                    }
                });

        // Apenas QR code
        barcodeFormat = Barcode.FORMAT_QR_CODE;

        // Verificar permissão da câmera
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, and the camera provider query below still starts right
            // away. A denial is handled in onRequestPermissionsResult.
            requestCameraPermission();
        }

        // Iniciar query da câmera
        startCameraQuery();
    }

    /**
     * Builds a new CameraXSource that feeds frames to an ML Kit scanner limited to formatoBarcode
     * and draws into the preview view.
     */
    private void createCameraSource(int formatoBarcode) {
        BarcodeScannerOptions barcodeScannerOptions = new BarcodeScannerOptions.Builder().setBarcodeFormats(formatoBarcode).build();
        BarcodeScanner barcodeScanner = BarcodeScanning
                .getClient(barcodeScannerOptions);

        // Each detection task only gets a success listener, so failed tasks produce no callback.
        // Results go to onDetectionTaskSuccess.
        CameraSourceConfig.Builder builder = new CameraSourceConfig.Builder(
                getApplicationContext(), barcodeScanner, task -> {
            task.addOnSuccessListener(this::onDetectionTaskSuccess);
        }).
                setFacing(1);

        // Replaces the field. Callers create a source only when the field is null, so an existing
        // source is not overwritten.
        cameraSource = new CameraXSource(builder.build(), preview);
    }

    /**
     * Posted to the UI thread because detection callbacks may not run there. Null checks guard
     * views that were not found in the layout.
     */
    private void esconderMarcadorRectBarcode() {
        runOnUiThread(() -> {
            if (barcodeRectMark1 != null) {
                barcodeRectMark1.setVisibility(View.GONE);
            }
            if (barcodeRectMark2 != null) {
                barcodeRectMark2.setVisibility(View.GONE);
            }
            if (barcodeRectMark3 != null) {
                barcodeRectMark3.setVisibility(View.GONE);
            }
            if (barcodeRectMark4 != null) {
                barcodeRectMark4.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Releases the camera and cancels a pending metadata query, so no connection callback touches
     * this activity after it is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (cameraSource != null) {
            cameraSource.close();
            cameraSource = null;
        }
        if (conexaoConsultarMetadados != null) {
            conexaoConsultarMetadados.cancelar();
            conexaoConsultarMetadados = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Uses only the first barcode in the list. An empty list hides the markers, and nothing else
     * changes.
     */
    public void onDetectionTaskSuccess(List<Barcode> barcodes) {
        if (barcodes.size() > 0) {
            Barcode barcode = barcodes.get(0);
            Rect boundingBoxBarcode = null;
            if (barcode != null) {
                boundingBoxBarcode = barcode.getBoundingBox();
            }
            // After onPause closes the source, the field is null, so a source is built here to
            // read a preview size from.
            if (cameraSource == null) {
                createCameraSource(barcodeFormat);
            }
            Size size = cameraSource.getPreviewSize();
            if (boundingBoxBarcode != null && size != null) {

                float largura = size.getWidth();
                float altura = size.getHeight();
                // In landscape the two preview dimensions are swapped before scaling.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    largura = size.getHeight();
                    altura = size.getWidth();
                }

                float alturaFoto = preview.getHeight();
                float larguraFoto = preview.getWidth();

                // Worked example: a 1280x720 preview size in portrait gives largura 1280 and
                // altura 720. On a 1080x1920 view, scaleY = 1920/1280 = 1.5 and scaleX = 1080/720
                // = 1.5, so a box left of 100 maps to 150.
                float scaleY = alturaFoto / largura;
                float scaleX = (larguraFoto) / altura;

                barcodeLeft = boundingBoxBarcode.left * scaleX;
                barcodeTop = boundingBoxBarcode.top * scaleY;
                barcodeRight = boundingBoxBarcode.right * scaleX;
                barcodeBottom = boundingBoxBarcode.bottom * scaleY;

                // getTop, getBottom, getLeft and getRight are layout positions relative to the
                // frame's parent.
                int areaAltura = delimitador.getBottom();
                int areaAlturaTop = delimitador.getTop();
                int areaLargura = delimitador.getLeft();
                int areaLarguraRight = delimitador.getRight();

                // The markers follow every computed box, even one that falls outside the frame.
                mostrarMarcadorRectBarcode();

                // A code is accepted only when its whole scaled box lies inside the frame. A box
                // touching the frame's edge still passes.
                if (barcodeLeft >= areaLargura && barcodeRight <= areaLarguraRight &&
                        barcodeTop >= areaAlturaTop && barcodeBottom <= areaAltura) {

                    // Gerar data
                    MBLBarcodeData gearBarcode = new MBLBarcodeData(
                            barcode.getDisplayValue(),
                            barcode.getRawValue(),
                            barcode.getValueType());

                    // Return
                    Intent data = new Intent();
                    data.putExtra(BarcodeObject, gearBarcode);
                    // The result intent is refreshed on every accepted frame, including frames
                    // after the first read.
                    setResult(CommonStatusCodes.SUCCESS, data);

                    // Trata o barcode apenas uma vez
                    if (resultadoLidoComSucesso == false) {
                        resultadoLido = gearBarcode.displayValue;
                        tratarResultadoBarcode();
                    }
                }

            }

        } else {
            // Clears markers from an earlier frame once no code is seen.
            esconderMarcadorRectBarcode();
        }
    }

    /**
     * Closing here, and nulling the field, makes onResume build a fresh source.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (cameraSource != null) {
            cameraSource.close();
            cameraSource = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults){
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is interrupted, shows nothing. A denial shows
        // a dialog whose button closes the scanner.
        if (grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            exibirMensagem(MBLBarcodeActivity.this, R.string.mbl_sem_permissao_camera, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    fecharScanner();
                }
            });
        }
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                RC_HANDLE_CAMERA_PERM);
    }

    /**
     * Every exit path goes through here, so closing the screen is defined in one place.
     */
    private void fecharScanner() {
        finish();
    }

    /**
     * Places markers 1 to 4 at the top-left, top-right, bottom-left and bottom-right corners of
     * the box.
     */
    private void mostrarMarcadorRectBarcode() {
        runOnUiThread(() -> {
            if (barcodeRectMark1 != null) {
                barcodeRectMark1.setX(barcodeLeft);
                barcodeRectMark1.setY(barcodeTop);
                barcodeRectMark1.setVisibility(View.VISIBLE);
                barcodeRectMark1.bringToFront();
            }
            if (barcodeRectMark2 != null) {
                barcodeRectMark2.setX(barcodeRight);
                barcodeRectMark2.setY(barcodeTop);
                barcodeRectMark2.setVisibility(View.VISIBLE);
                barcodeRectMark2.bringToFront();
            }
            if (barcodeRectMark3 != null) {
                barcodeRectMark3.setX(barcodeLeft);
                barcodeRectMark3.setY(barcodeBottom);
                barcodeRectMark3.setVisibility(View.VISIBLE);
                barcodeRectMark3.bringToFront();
            }
            if (barcodeRectMark4 != null) {
                barcodeRectMark4.setX(barcodeRight);
                barcodeRectMark4.setY(barcodeBottom);
                barcodeRectMark4.setVisibility(View.VISIBLE);
                barcodeRectMark4.bringToFront();
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag here lets a new read happen after returning from MBLExibirNotaActivity
        // without RESULT_OK. While a metadata query is still loading, the read stays taken.
        if (carregando.getVisibility() != View.VISIBLE) {
            resultadoLidoComSucesso = false;
        }

        // Blocks on the camera provider future on the main thread. The back camera, which the
        // source scans with, is checked.
        if (hasCameraAvailable()) {
            // Rebuilds the source that onPause closed before starting it again.
            if (cameraSource == null) {
                createCameraSource(barcodeFormat);
            }
            cameraSource.start();

        } else {
            exibirMensagem(MBLBarcodeActivity.this, R.string.mbl_erro_camera_nao_disponivel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    fecharScanner();
                }
            });
        }
    }

    /**
     * Reports the back action to the listener before super finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener() != null) {
            MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener().cancelouLeituraComAcao(
                    MBLeitorNF.TipoAcao.AcaoVoltar);
        }
        super.onBackPressed();
    }

    // Camera

    private void startCameraQuery() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
    }

    /**
     * Returns false when the provider is null or any of the three exceptions is thrown. Each
     * exception is only logged, so the caller shows the unavailable-camera dialog.
     */
    private boolean hasCameraAvailable() {
        boolean cameraAvailable = false;
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            if (cameraProvider != null) {
                cameraAvailable = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
            }
        } catch (ExecutionException e) {
            Log.w(TAG, "hasCameraAvailable: ", e);
        } catch (InterruptedException e) {
            Log.w(TAG, "hasCameraAvailable: ", e);
        } catch (CameraInfoUnavailableException e) {
            Log.w(TAG, "hasCameraAvailable: ", e);
        }
        return cameraAvailable;
    }

    private void tratarResultadoBarcode() {
        // Set first, so frames that arrive while the query runs are ignored.
        resultadoLidoComSucesso = true;

        // With no API key, the raw display value goes to the listener with no server lookup.
        if (MBLeitorNF.getInstance(MBLBarcodeActivity.this).getApiKey() != null){
            // Mostrar carregando até retornar do servidor
            carregando.setVisibility(View.VISIBLE);

            conexaoConsultarMetadados = new MBLConexaoConsultarMetadados(this, this, resultadoLido,
                    MBLeitorNF.getInstance(MBLBarcodeActivity.this).getApiKey());
            conexaoConsultarMetadados.iniciar();
        } else {
            if (MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener() != null) {
                MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener().completouLeituraComQrCode(
                        resultadoLido);
            }
            fecharScanner();
        }
    }

    // Webservice
    @Override
    public void conexaoRetornouComErro(MBLConexao conexao) {
        carregando.setVisibility(View.GONE);

        // Pausar camera
        if (cameraSource != null) {
            // Stops frames before the fallback report and close, so no new reads start.
            cameraSource.stop();
        }

        // On a metadata error the read is not lost: the raw code value is reported instead.
        if (conexao instanceof MBLConexaoConsultarMetadados) {
            if (MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener() != null) {
                MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener().completouLeituraComQrCode(
                        resultadoLido);
            }
            fecharScanner();
        }
    }

    @Override
    public void conexaoRetornouComSucesso(MBLConexao conexao) {
        carregando.setVisibility(View.GONE);

        if (conexao instanceof MBLConexaoConsultarMetadados) {
            metadadosNota = ((MBLMetadadosNota) conexao.getResultado());
            // A null or empty URL list skips the choice screen and reports the note's main URL
            // instead.
            if (metadadosNota.getUrls() != null && !metadadosNota.getUrls().isEmpty()) {
                // Enviar para tela que mostra as possíveis escolhas da NF
                Intent it = new Intent(MBLBarcodeActivity.this, MBLExibirNotaActivity.class);
                it.putExtra("metadados_nota", metadadosNota);
                // The camera keeps running behind the choice screen. resultadoLidoComSucesso stays
                // true until onResume, with the loading bar now hidden, clears it.
                activityResultLauncher.launch(it);
            } else {
                if (MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener() != null) {
                    // A resposta não obteve url para download direto.
                    MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener().completouLeituraComQrCode(
                            metadadosNota.getUrlPrincipal());
                }
                fecharScanner();
            }
        }
    }
}
