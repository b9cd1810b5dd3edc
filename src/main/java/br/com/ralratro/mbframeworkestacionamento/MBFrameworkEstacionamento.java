/*
 * Entry point for the parking flows of three integrations, WPS, Linkc and Nepos: it checks the
 * garage, user and payment data the host app passes in, stores them, and then opens the matching
 * activity or adds the matching fragment. Each iniciar path throws when the callback is null and
 * reports any other bad input through CallbackErrorUtil.notifyError, then returns. When the input
 * is valid, it records the requested action and saves the session data through
 * EstacionamentoPreferences and SharedPreferences. It then runs a FrameworkRegistrationRequest
 * keyed by garage id and tracking id, and navigates only when the stored block flag for the
 * current tracking id is false. State shared between calls lives in the singleton's fields
 * (callback, fragment target, pending Pix transactions, applied WPS coupon) and in preferences
 * that the getters read back.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.ralratro.mbframeworkestacionamento.conexao.FrameworkRegistrationRequest;
import br.com.ralratro.mbframeworkestacionamento.conexao.RequestCallback;
import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemLinkc;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.mbframeworkestacionamento.modelo.MediaValidation;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingSession;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.modelo.PaymentOrder;
import br.com.ralratro.mbframeworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.util.DocumentUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Only getInstance creates an object, through the private constructor, so every caller in the
 * process shares the same fields, callback and listeners.
 */
public class MBFrameworkEstacionamento {

    /**
     * Lazily assigned by getInstance and never reset in this class, so it lasts as long as the
     * process.
     */
    private static MBFrameworkEstacionamento instance;
    /**
     * Built once in the constructor from this instance and the application context, and handed to
     * every FrameworkRegistrationRequest that the iniciar methods create.
     */
    private final RequestCallback conexaoListener;

    /**
     * The per-integration, analytics and Firebase listeners are only stored and returned by this
     * class through their setters and getters; each stays null until the host sets it.
     */
    private MBFrameworkEstacionamentoNeposListener neposListener;
    private MBFrameworkEstacionamentoWPSListener wpsListener;
    private MBFrameworkEstacionamentoLinkcListener linkcListener;
    private MBFrameworkEstacionamentoAnalyticsListener analyticsListener;
    private MBFrameworkEstacionamentoFirebaseListener firebaseListener;
    /**
     * Defaults to 0 and is changed only through its setter; iniciarWpsCupomOpcional rejects a
     * start when it exceeds WPS_VALOR_MAXIMO_PAGAMENTO_COM_CUPOM.
     */
    private int valorMinimoPagamentoComPromoWPS;

    private boolean adicaoCupomAtivado;
    /**
     * Kept in memory only, not in preferences, so it resets to false when a new process creates
     * the singleton.
     */
    private boolean esconderLogoPoweredBy = false;
    private boolean habilitarConsultaPlaca = false;
    /**
     * Starts true and is set to false by iniciarWpsCupomOpcional when a non-empty plate is given;
     * in this class only setconsultaPlacaManual can make it true again, so one start with a plate
     * also affects later starts without one.
     */
    private boolean consultaPlacaManual = true;

    /**
     * Coupon for the current WPS session: the coupon argument (or null) from
     * iniciarWpsCupomOpcional, null after iniciarWPSParaExibirTransacao-free extrato starts, or
     * one built from idCupomDesconto in the pending Pix path.
     */
    private MBCupomEstacionamentoWPS cupomEstacionamentoWPSAplicado;

    /**
     * Fragment target: the pair is written only when the manager is non-null and the container id
     * is non-zero. Activity-based starts leave any earlier pair in place.
     */
    int fragmentContainerView;
    FragmentManager fragmentManager;
    /**
     * Replaced at the start of every iniciar path, before validation, so a failed start still
     * replaces the previous callback. isCupomValido, isFragmentValido and iniciarWpsCupomOpcional
     * report errors through this field instead of taking a parameter.
     */
    Callback callback;
    /**
     * Reassigned by each start, so only the most recent registration request is referenced here.
     */
    private FrameworkRegistrationRequest conexaoBloqueioGaragem;

    /**
     * Always the application context, because getInstance passes context.getApplicationContext().
     * It is used for preferences, resources and startActivity.
     */
    private final Context context;
    /**
     * Holds one of the eight action codes below. Each iniciar path sets it after validation
     * succeeds and before it saves data and runs the registration request.
     */
    int acaoSolicitada;

    /**
     * Pending Pix orders set by the WPS and Nepos pending-transaction paths. Each is overwritten
     * only by its own path, so a value stays until the next such start.
     */
    PaymentOrder transacaoPixWPSPendente;
    MediaValidation transacaoPixNeposPendente;

    //Chaves para gravação em sharedpreferences
    private static final String SHARED_PREF_NAME = "MBFrameworkEstacionamento";
    /**
     * Keys in the SHARED_PREF_NAME file. getEstacionamentoAtivado, getCodigoCliente, getPlaca and
     * isAdicaoCupomAtivado read them directly from that file.
     */
    private static final String SHARED_PREF_KEY_ESTACIONAMENTO_ATIVADO = "estacionamento_ativado";
    private static final String SHARED_PREF_KEY_ID_USUARIO = "id_usuario";
    private static final String SHARED_PREF_KEY_ADICAO_CUPOM_ATIVADO = "adicao_cupom_ativado";
    private static final String SHARED_PREF_KEY_PLACA = "placa";

    /**
     * Integration codes passed to EstacionamentoPreferences.saveEstacionamentoAtivado.
     * getEstacionamentoAtivado returns 0 when nothing is stored, a value none of these use.
     */
    public static int WPS = 2;
    public static int NEPOS = 4;
    public static int LINKC = 3;

    /**
     * Action codes are numbered 1 to 8 with no repeats across integrations (WPS 1–3, Linkc 4–5,
     * Nepos 6–8), so acaoSolicitada alone identifies both the integration and the screen.
     */
    public static int WPS_ACAO_ABRIR_EXTRATO = 1;
    public static int WPS_ACAO_ABRIR_TRANSACAO_PIX_PENDENTE = 2;
    public static int WPS_ACAO_ABRIR_ESTACIONAMENTO = 3;

    public static int LINKC_ACAO_ABRIR_EXTRATO = 4;
    public static int LINKC_ACAO_ABRIR_ESTACIONAMENTO = 5;

    public static int NEPOS_ACAO_ABRIR_EXTRATO = 6;
    public static int NEPOS_ACAO_ABRIR_ESTACIONAMENTO = 7;
    public static int NEPOS_ACAO_ABRIR_TRANSACAO_PIX_PENDENTE = 8;

    /**
     * Upper bound for valorMinimoPagamentoComPromoWPS; a configured minimum above 100 blocks every
     * WPS cupom-optional start.
     */
    public static int WPS_VALOR_MAXIMO_PAGAMENTO_COM_CUPOM = 100;

    public void setAnalyticsListener(MBFrameworkEstacionamentoAnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }

    public MBFrameworkEstacionamentoAnalyticsListener getAnalyticsListener() {
        return this.analyticsListener;
    }


    /**
     * May be null when no coupon was given or after a WPS extrato start cleared it.
     */
    public MBCupomEstacionamentoWPS getCupomEstacionamentoWPSAplicado() {
        return cupomEstacionamentoWPSAplicado;
    }

    /**
     * Private so only getInstance can construct; the listener captures this instance, so the two
     * objects stay tied for the process's lifetime.
     */
    private MBFrameworkEstacionamento(Context context) {
        this.context = context;
        conexaoListener = new EstacionamentoConexaoListener(this, context);
    }

    /**
     * The first non-null context creates the singleton, and its application context is kept for
     * its whole life. Later contexts pass the null check but are otherwise ignored.
     */
    public static MBFrameworkEstacionamento getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Context não pode ser nulo.");
        }
        // First non-null call creates the object; there is no locking, so creation relies on
        // callers using one thread, normally the main thread.
        if (instance == null) {
            instance = new MBFrameworkEstacionamento(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Activity-based Nepos start. Checks run in a fixed order and stop at the first failure, each
     * reporting one message through notifyError. Then it saves garage, user, payment methods,
     * integration code and the show-name flag, runs the registration request and opens
     * EstacionamentoNeposActivity unless the garage is marked blocked.
     */
    public void iniciarNeposComGaragem(MBGaragemNepos garagemNepos, String codigoUsuario,
                                       ArrayList<MBMeioPagamento> meiosPagamento,
                                       boolean exibirNomeGaragem, Callback callback) {
        // A null callback is thrown rather than reported, because every later error is delivered
        // through the callback.
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto Callback não pode ser null.");
        }
        // Stored before validation so that later library code sees this call's callback even when
        // a check below rejects the input.
        this.callback = callback;

        if (garagemNepos == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto MBGaragemNepos deve ser preenchido.", callback);
            return;
        }

        if (garagemNepos.getUrlGateway() == null || garagemNepos.getUrlGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Url do gateway está vazia.", callback);
            return;
        }

        if (garagemNepos.getIdEstacionamento() == null || garagemNepos.getIdEstacionamento().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " IdEstacionamento está vazio.", callback);
            return;
        }

        if (garagemNepos.getTrackingId() == null || garagemNepos.getTrackingId().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " TrackingId está vazio.", callback);
            return;
        }

        // The accepted range is 0 to 1800 inclusive: -1 fails here, 1800 passes, and 1801 fails at
        // the next check.
        if (garagemNepos.getLimiteDiasComprovantes() < 0) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Valor mínimo para listar comprovantes é de 0 dias ", callback);
            return;
        }

        if (garagemNepos.getLimiteDiasComprovantes() > 1800) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Valor máximo para listar comprovantes é de 1800 dias ", callback);
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Código do usuário devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // An empty list is treated like null; at least one payment method is required to open the
        // parking screen.
        if(meiosPagamento == null || meiosPagamento.isEmpty()){
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Informação dos meios de pagamento suportados ausente.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }
        // Set only after all checks pass, so a rejected start leaves the previous action code in
        // place.
        acaoSolicitada = NEPOS_ACAO_ABRIR_ESTACIONAMENTO;
        // All session data is written before the registration request and navigation, so anything
        // that runs after them can read it from EstacionamentoPreferences.
        EstacionamentoPreferences.saveGaragemNepos(context, garagemNepos);
        EstacionamentoPreferences.saveIdUsuario(context, codigoUsuario);
        EstacionamentoPreferences.saveMeiosPagamento(context, meiosPagamento);
        EstacionamentoPreferences.saveEstacionamentoAtivado(context, NEPOS);
        EstacionamentoPreferences.saveExibicaoNomeGaragem(context, exibirNomeGaragem);

        // Registers with the Nepos idEstacionamento as the garage identifier and the tracking id;
        // results go to conexaoListener.
        conexaoBloqueioGaragem = new FrameworkRegistrationRequest(context,
                conexaoListener, garagemNepos.getIdEstacionamento(), garagemNepos.getTrackingId());
        conexaoBloqueioGaragem.execute();
        // Reads the stored block flag for the current tracking id at this moment; when it is true
        // no screen opens and no error goes to the callback.
        if(!isGaragemBloqueada()) {
            irParaEstacionamentoNepos();
        }
    }

    /**
     * Fragment-based Nepos start. Same checks and persistence as the activity variant, plus the
     * fragment target check first. On success it adds ConsultaTicketFragment to the given
     * container instead of starting an activity.
     */
    public void iniciarNeposFragmentComGaragem(MBGaragemNepos garagemNepos,
                                               String codigoUsuario,
                                               Boolean exibirNomeGaragem,
                                               ArrayList<MBMeioPagamento> meiosPagamento,
                                               Callback callback,
                                               FragmentManager fragmentManager, int fragmentContainerView) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto Callback não pode ser null.");
        }
        this.callback = callback;
        // Must follow the callback assignment above, because isFragmentValido reports through the
        // callback field.
        if (!isFragmentValido(fragmentManager, fragmentContainerView)) {
            return;
        }

        if (garagemNepos == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto MBGaragemNepos deve ser preenchido.", callback);
            return;
        }

        if (garagemNepos.getUrlGateway() == null || garagemNepos.getUrlGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Url do gateway está vazia.", callback);
            return;
        }

        if (garagemNepos.getIdEstacionamento() == null || garagemNepos.getIdEstacionamento().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " IdEstacionamento está vazio.", callback);
            return;
        }

        if (garagemNepos.getTrackingId() == null || garagemNepos.getTrackingId().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " TrackingId está vazio.", callback);
            return;
        }

        if (garagemNepos.getLimiteDiasComprovantes() < 0) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Valor mínimo para listar comprovantes é de 0 dias ", callback);
            return;
        }

        if (garagemNepos.getLimiteDiasComprovantes() > 1800) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Valor máximo para listar comprovantes é de 1800 dias ", callback);
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Código do usuário devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        if(meiosPagamento == null || meiosPagamento.isEmpty()){
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Informação dos meios de pagamento suportados ausente.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        acaoSolicitada = NEPOS_ACAO_ABRIR_ESTACIONAMENTO;
        // isFragmentValido already required a non-null manager and a non-zero container, so both
        // values are stored here for later use.
        if (fragmentManager != null && fragmentContainerView != 0) {
            this.fragmentManager = fragmentManager;
            this.fragmentContainerView = fragmentContainerView;
        }
        // exibirNomeGaragem is a Boolean here, so it is unboxed or passed as an object depending
        // on saveExibicaoNomeGaragem's signature; a null value is not checked in this method.
        EstacionamentoPreferences.saveGaragemNepos(context, garagemNepos);
        EstacionamentoPreferences.saveIdUsuario(context, codigoUsuario);
        EstacionamentoPreferences.saveMeiosPagamento(context, meiosPagamento);
        EstacionamentoPreferences.saveEstacionamentoAtivado(context, NEPOS);
        EstacionamentoPreferences.saveExibicaoNomeGaragem(context, exibirNomeGaragem);

        conexaoBloqueioGaragem = new FrameworkRegistrationRequest(context,
                conexaoListener, garagemNepos.getIdEstacionamento(), garagemNepos.getTrackingId());
        conexaoBloqueioGaragem.execute();
        if(!isGaragemBloqueada()) {
            // Navigation uses the arguments directly rather than the fields just stored, which
            // hold the same values at this point.
            irParaFragmentNepos(fragmentManager, fragmentContainerView);
        }
    }

    /**
     * Nepos statement start. Unlike the parking start it does not check the receipt-day limit or
     * payment methods and saves no payment methods. It opens ExtratoNeposActivity when the garage
     * is not blocked.
     */
    public void iniciarNeposParaAbrirExtrato(MBGaragemNepos garagemNepos, String codigoUsuario,
                                             Boolean exibirNomeGaragem, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto Callback não pode ser null.");
        }
        this.callback = callback;

        if (garagemNepos == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto MBGaragemNepos deve ser preenchido.", callback);
            return;
        }

        if (garagemNepos.getUrlGateway() == null || garagemNepos.getUrlGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Url do gateway está vazia.", callback);
            return;
        }

        if (garagemNepos.getIdEstacionamento() == null || garagemNepos.getIdEstacionamento().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " IdEstacionamento está vazio.", callback);
            return;
        }

        if (garagemNepos.getTrackingId() == null || garagemNepos.getTrackingId().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " TrackingId está vazio.", callback);
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Código do usuário devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // Marks the statement action, so code reading acaoSolicitada later can tell this start
        // apart from the parking one.
        acaoSolicitada = NEPOS_ACAO_ABRIR_EXTRATO;
        EstacionamentoPreferences.saveGaragemNepos(context, garagemNepos);
        EstacionamentoPreferences.saveIdUsuario(context, codigoUsuario);
        EstacionamentoPreferences.saveEstacionamentoAtivado(context, NEPOS);
        EstacionamentoPreferences.saveExibicaoNomeGaragem(context, exibirNomeGaragem);

        conexaoBloqueioGaragem = new FrameworkRegistrationRequest(context,
                conexaoListener, garagemNepos.getIdEstacionamento(), garagemNepos.getTrackingId());
        conexaoBloqueioGaragem.execute();
        if(!isGaragemBloqueada()) {
            irParaExtratoNepos();
        }
    }

    /**
     * Activity route for a pending Nepos Pix payment: it passes a null manager and container 0,
     * which makes iniciarNeposTransacaoPixPendente start an activity.
     */
    public void iniciarNeposParaExibirTransacao(MBGaragemNepos garagemNepos,
                                                String codigoUsuario,
                                                ArrayList<MBMeioPagamento> meiosPagamento,
                                                String identificacaoIntegracao,
                                                String identificacaoMidia,
                                                String urlValidacao,
                                                int valor,
                                                Date dataEntrada,
                                                Callback callback) {
        iniciarNeposTransacaoPixPendente(
                garagemNepos,
                codigoUsuario,
                meiosPagamento,
                callback,
                identificacaoIntegracao,
                identificacaoMidia,
                urlValidacao,
                valor,
                dataEntrada, null, 0);
    }

    /**
     * Fragment route for a pending Nepos Pix payment. There is no isFragmentValido call here, so a
     * null manager or a zero container id falls back to the activity route.
     */
    public void iniciarFragmentNeposParaExibirTransacao(MBGaragemNepos garagemNepos,
                                                String codigoUsuario,
                                                ArrayList<MBMeioPagamento> meiosPagamento,
                                                String identificacaoIntegracao,
                                                String identificacaoMidia,
                                                String urlValidacao,
                                                int valor,
                                                Date dataEntrada,
                                                Callback callback,
                                                FragmentManager fragmentManager,
                                                int fragmentContainerView) {
        iniciarNeposTransacaoPixPendente(
                garagemNepos,
                codigoUsuario,
                meiosPagamento,
                callback,
                identificacaoIntegracao,
                identificacaoMidia,
                urlValidacao,
                valor,
                dataEntrada, fragmentManager, fragmentContainerView);
    }

    /**
     * Shared implementation for both pending Nepos Pix routes. It validates the garage, user and
     * payment methods like the parking start, then the media id, entry date, integration id and
     * validation URL. From these it builds a MediaValidation that it saves in
     * transacaoPixNeposPendente and passes to the chosen screen.
     */
    private void iniciarNeposTransacaoPixPendente(MBGaragemNepos garagemNepos,
                                                  String codigoUsuario,
                                                  ArrayList<MBMeioPagamento> meiosPagamento,
                                                  Callback callback,
                                                  String identificacaoIntegracao,
                                                  String identificacaoMidia,
                                                  String urlValidacao,
                                                  int valor,
                                                  Date dataEntrada,
                                                  FragmentManager fragmentManager,
                                                  int fragmentContainerView) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto Callback não pode ser null.");
        }
        this.callback = callback;

        if (garagemNepos == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto MBGaragemNepos deve ser preenchido.", callback);
            return;
        }

        if (garagemNepos.getUrlGateway() == null || garagemNepos.getUrlGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Url do gateway está vazia.", callback);
            return;
        }

        if (garagemNepos.getIdEstacionamento() == null || garagemNepos.getIdEstacionamento().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " IdEstacionamento está vazio.", callback);
            return;
        }

        if (garagemNepos.getTrackingId() == null || garagemNepos.getTrackingId().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " TrackingId está vazio.", callback);
            return;
        }

        if (garagemNepos.getLimiteDiasComprovantes() < 0) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Valor mínimo para listar comprovantes é de 0 dias ", callback);
            return;
        }

        if (garagemNepos.getLimiteDiasComprovantes() > 1800) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Valor máximo para listar comprovantes é de 1800 dias ", callback);
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Código do usuário devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        if (meiosPagamento == null || meiosPagamento.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Informação dos meios de pagamento suportados ausente.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // Only null is rejected, so an empty media id passes and is copied into both the session
        // and the validation object.
        if (identificacaoMidia == null) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "identificacaoMidia devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // Checked because the date is formatted below and a null Date would throw there.
        if (dataEntrada == null) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "dataHoraEntrada devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        if (identificacaoIntegracao == null || identificacaoIntegracao.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "identificacaoIntegracao devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        if (urlValidacao == null || urlValidacao.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "urlValidacao deve ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // Records the pending-Pix action before the data is built and persisted.
        acaoSolicitada = NEPOS_ACAO_ABRIR_TRANSACAO_PIX_PENDENTE;

        // valor goes unchanged into setAmountToPayCents, so the caller must give it in the unit
        // that method expects; no range check is done on it.
        ParkingSession parkingSession = new ParkingSession();
        parkingSession.mediaId = identificacaoMidia;
        parkingSession.setAmountToPayCents(valor);
        // Formats the entry time with milliseconds and the device's default time zone offset.
        // Locale.US keeps the digits and separators ASCII whatever the device language is.
        parkingSession.entryDateTime = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ",
                Locale.US).format(dataEntrada);

        // The same media id is written both to the session and to the validation object, so the
        // two stay consistent.
        MediaValidation mediaValidation = new MediaValidation();
        mediaValidation.media = parkingSession;
        mediaValidation.integrationId = identificacaoIntegracao;
        mediaValidation.mediaId = identificacaoMidia;
        mediaValidation.validationUrl = urlValidacao;

        // The show-garage-name flag is not saved on this path, so any value left by an earlier
        // start is still in effect.
        EstacionamentoPreferences.saveGaragemNepos(context, garagemNepos);
        EstacionamentoPreferences.saveIdUsuario(context, codigoUsuario);
        EstacionamentoPreferences.saveMeiosPagamento(context, meiosPagamento);
        EstacionamentoPreferences.saveEstacionamentoAtivado(context, NEPOS);
        // Kept in the field as well as passed to navigation, so same-package code can reach the
        // pending transaction after this method returns.
        transacaoPixNeposPendente = mediaValidation;

        if (fragmentManager != null && fragmentContainerView != 0) {
            this.fragmentManager = fragmentManager;
            this.fragmentContainerView = fragmentContainerView;
        }

        conexaoBloqueioGaragem = new FrameworkRegistrationRequest(context, conexaoListener,
                garagemNepos.getIdEstacionamento(), garagemNepos.getTrackingId());
        conexaoBloqueioGaragem.execute();

        if(!isGaragemBloqueada()) {
            // The route is chosen from the arguments, not from the fields, so a fragment target
            // left by an earlier call is ignored when this call passes none.
            if (fragmentManager != null && fragmentContainerView != 0) {
                irParaFragmentNeposTransacaoPixPendente(fragmentManager, fragmentContainerView, mediaValidation);
            }else{
                irParaTransacaoPixNeposPendente(mediaValidation);
            }
        }
    }

    /**
     * Activity-based Linkc start. It requires a non-empty gateway URL, gateway user, gateway
     * password and tracking id, plus the user code. After saving them it registers with
     * getGaragemSimplificada as the garage identifier and opens EstacionamentoLinkcActivity unless
     * the garage is blocked.
     */
    public void iniciarLinkcComGaragem(MBGaragemLinkc garagemLinkc, String codigoUsuario,
                                       boolean exibirNomeGaragem, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto Callback não pode ser null.");
        }
        this.callback = callback;

        if (garagemLinkc == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto MBGaragemLinkc deve ser preenchido.", callback);
            return;
        }

        if (garagemLinkc.getUrlGateway() == null || garagemLinkc.getUrlGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Url do gateway está vazia.", callback);
            return;
        }

        // Gateway user and password are both required; limparTokenLinkc later derives a
        // preferences file name from these two values.
        if (garagemLinkc.getUsuarioGateway() == null || garagemLinkc.getUsuarioGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Usuário do gateway está vazio.", callback);
            return;
        }

        if (garagemLinkc.getSenhaGateway() == null || garagemLinkc.getSenhaGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Senha do gateway está vazia.", callback);
            return;
        }

        if (garagemLinkc.getTrackingId() == null || garagemLinkc.getTrackingId().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " TrackingId está vazio.", callback);
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Código do usuário devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // Linkc starts ask for no payment methods and save none; only garage, user, integration
        // code and the show-name flag are persisted.
        acaoSolicitada = LINKC_ACAO_ABRIR_ESTACIONAMENTO;
        EstacionamentoPreferences.saveGaragemLinkc(context, garagemLinkc);
        EstacionamentoPreferences.saveIdUsuario(context, codigoUsuario);
        EstacionamentoPreferences.saveEstacionamentoAtivado(context, LINKC);
        EstacionamentoPreferences.saveExibicaoNomeGaragem(context, exibirNomeGaragem);

        // Linkc has no separate garage id field in these checks, so the value from
        // getGaragemSimplificada is sent as the garage identifier without any check of its own.
        conexaoBloqueioGaragem = new FrameworkRegistrationRequest(context, conexaoListener,
                garagemLinkc.getGaragemSimplificada(), garagemLinkc.getTrackingId());
        conexaoBloqueioGaragem.execute();
        if(!isGaragemBloqueada()) {
            irParaEstacionamentoLinkc();
        }
    }

    /**
     * Fragment-based Linkc start: the same checks as iniciarLinkcComGaragem after the fragment
     * target check, ending with EstacionamentoLinkcFragment added to the container.
     */
    public void iniciarLinkcFragmentComGaragem(MBGaragemLinkc garagemLinkc,
                                               String codigoUsuario,
                                               Boolean exibirNomeGaragem,
                                               Callback callback,
                                               FragmentManager fragmentManager, int fragmentContainerView) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto Callback não pode ser null.");
        }
        this.callback = callback;
        // Runs after the callback is stored because its error path reads the callback field.
        if (!isFragmentValido(fragmentManager, fragmentContainerView)) {
            return;
        }

        if (garagemLinkc == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto MBGaragemLinkc deve ser preenchido.", callback);
            return;
        }

        if (garagemLinkc.getUrlGateway() == null || garagemLinkc.getUrlGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Url do gateway está vazia.", callback);
            return;
        }

        if (garagemLinkc.getUsuarioGateway() == null || garagemLinkc.getUsuarioGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Usuário do gateway está vazio.", callback);
            return;
        }

        if (garagemLinkc.getSenhaGateway() == null || garagemLinkc.getSenhaGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Senha do gateway está vazia.", callback);
            return;
        }

        if (garagemLinkc.getTrackingId() == null || garagemLinkc.getTrackingId().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " TrackingId está vazio.", callback);
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Código do usuário devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        acaoSolicitada = LINKC_ACAO_ABRIR_ESTACIONAMENTO;
        if (fragmentManager != null && fragmentContainerView != 0) {
            this.fragmentManager = fragmentManager;
            this.fragmentContainerView = fragmentContainerView;
        }
        EstacionamentoPreferences.saveGaragemLinkc(context, garagemLinkc);
        EstacionamentoPreferences.saveIdUsuario(context, codigoUsuario);
        EstacionamentoPreferences.saveEstacionamentoAtivado(context, LINKC);
        EstacionamentoPreferences.saveExibicaoNomeGaragem(context, exibirNomeGaragem);

        conexaoBloqueioGaragem = new FrameworkRegistrationRequest(context, conexaoListener,
                garagemLinkc.getGaragemSimplificada(), garagemLinkc.getTrackingId());
        conexaoBloqueioGaragem.execute();
        if(!isGaragemBloqueada()) {
            // Adds EstacionamentoLinkcFragment when the stored block flag for the current tracking
            // id is false.
            irParaFragmentLinkc(fragmentManager, fragmentContainerView);
        }
    }

    /**
     * Linkc statement start: the same credential checks as the parking start, then action
     * LINKC_ACAO_ABRIR_EXTRATO and ExtratoLinkcActivity.
     */
    public void iniciarLinkcParaExibirExtratoComGaragem(MBGaragemLinkc garagemLinkc,
                                                        String codigoUsuario,
                                                        Boolean exibirNomeGaragem,
                                                        Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto Callback não pode ser null.");
        }
        this.callback = callback;

        if (garagemLinkc == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto MBGaragemLinkc deve ser preenchido.", callback);
            return;
        }

        if (garagemLinkc.getUrlGateway() == null || garagemLinkc.getUrlGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Url do gateway está vazia.", callback);
            return;
        }

        if (garagemLinkc.getUsuarioGateway() == null || garagemLinkc.getUsuarioGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Usuário do gateway está vazio.", callback);
            return;
        }

        if (garagemLinkc.getSenhaGateway() == null || garagemLinkc.getSenhaGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Senha do gateway está vazia.", callback);
            return;
        }

        if (garagemLinkc.getTrackingId() == null || garagemLinkc.getTrackingId().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " TrackingId está vazio.", callback);
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Código do usuário devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // Differs from the Linkc parking start only in this action code and the activity opened at
        // the end.
        acaoSolicitada = LINKC_ACAO_ABRIR_EXTRATO;
        EstacionamentoPreferences.saveGaragemLinkc(context, garagemLinkc);
        EstacionamentoPreferences.saveIdUsuario(context, codigoUsuario);
        EstacionamentoPreferences.saveEstacionamentoAtivado(context, LINKC);
        EstacionamentoPreferences.saveExibicaoNomeGaragem(context, exibirNomeGaragem);

        conexaoBloqueioGaragem = new FrameworkRegistrationRequest(context, conexaoListener,
                garagemLinkc.getGaragemSimplificada(), garagemLinkc.getTrackingId());
        conexaoBloqueioGaragem.execute();
        if(!isGaragemBloqueada()) {
            irParaExtratoLinkc();
        }
    }

    /**
     * WPS activity start without a coupon: the callback is stored first, then the shared routine
     * runs with a null coupon, a null manager and container 0.
     */
    public void iniciarWPS(MBGaragemWPS garagemWps, String codigoUsuario, boolean adicaoCupom,
                           boolean exibirNomeGaragem, String placa,
                           ArrayList<MBMeioPagamento> meiosPagamento, Callback callback) {
        iniciarCallback(callback);
        iniciarWpsCupomOpcional(garagemWps, codigoUsuario, null, adicaoCupom, exibirNomeGaragem,
                placa, null, 0, meiosPagamento);
    }

    /**
     * WPS activity start with a coupon. A null coupon or one whose WPS discount id is zero or
     * negative is reported and stops the start before any garage checks.
     */
    public void iniciarWPS(MBGaragemWPS garagemWps, String codigoUsuario,
                           MBCupomEstacionamentoWPS cupomEstacionamento, boolean adicaoCupom,
                           boolean exibirNomeGaragem, String placa,
                           ArrayList<MBMeioPagamento> meiosPagamento, Callback callback) {
        iniciarCallback(callback);
        if (!isCupomValido(cupomEstacionamento)) {
            return;
        }
        iniciarWpsCupomOpcional(garagemWps, codigoUsuario, cupomEstacionamento, adicaoCupom,
                exibirNomeGaragem, placa, null, 0, meiosPagamento);
    }

    /**
     * WPS fragment start without a coupon; the fragment target is validated before the shared
     * routine, which then adds TicketLookupFragment.
     */
    public void iniciarFragmentWps(MBGaragemWPS garagemWps, String codigoUsuario, boolean adicaoCupom,
                                   boolean exibirNomeGaragem, String placa, Callback callback,
                                   FragmentManager fragmentManager, int fragmentContainerView,
                                   ArrayList<MBMeioPagamento> meiosPagamento) {
        iniciarCallback(callback);
        if (!isFragmentValido(fragmentManager, fragmentContainerView)) {
            return;
        }
        iniciarWpsCupomOpcional(garagemWps, codigoUsuario, null, adicaoCupom, exibirNomeGaragem,
                placa, fragmentManager, fragmentContainerView, meiosPagamento);
    }

    /**
     * WPS fragment start with a coupon; both the coupon and the fragment target must pass before
     * the shared routine runs.
     */
    public void iniciarFragmentWps(MBGaragemWPS garagemWps, String codigoUsuario,
                           MBCupomEstacionamentoWPS cupomEstacionamento, boolean adicaoCupom,
                           boolean exibirNomeGaragem, String placa, Callback callback,
                            FragmentManager fragmentManager, int fragmentContainerView,
                           ArrayList<MBMeioPagamento> meiosPagamento) {
        iniciarCallback(callback);
        // The || short-circuits, so when the coupon is invalid only the coupon error is reported
        // and the fragment target is not checked.
        if (!isCupomValido(cupomEstacionamento) || !isFragmentValido(fragmentManager, fragmentContainerView)){
            return;
        }
        iniciarWpsCupomOpcional(garagemWps, codigoUsuario, cupomEstacionamento, adicaoCupom,
                exibirNomeGaragem, placa, fragmentManager, fragmentContainerView, meiosPagamento);
    }

    /**
     * Shared first step of the public WPS starts. It throws on null, otherwise it stores the
     * callback so the validators and iniciarWpsCupomOpcional can report through the field.
     */
    private void iniciarCallback(Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto Callback não pode ser null.");
        }
        this.callback = callback;
    }

    /**
     * Common WPS start. It validates garage id, gateway URL, gateway password, tracking id, user
     * code, payment methods and the configured promo minimum. It then stores the coupon and the
     * fragment target, saves the session data and the cupom-adding flag, and opens
     * TicketLookupFragment or EstacionamentoWPSActivity unless the garage is blocked.
     */
    private void iniciarWpsCupomOpcional(MBGaragemWPS garagemWps, String codigoUsuario,
                                         MBCupomEstacionamentoWPS cupomEstacionamento,
                                         boolean adicaoCupom, boolean exibirNomeGaragem,
                                         String placa,
                                         FragmentManager fragmentManager,
                                         int fragmentContainerView,
                                         ArrayList<MBMeioPagamento> meiosPagamento) {
        // Errors here go to the callback field, which the public WPS method set through
        // iniciarCallback before calling this routine.
        if (garagemWps == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Objeto MBGaragemWPS deve ser preenchido.", callback);
            return;
        }

        // Zero is rejected as well as negative ids, so a garage id must be at least 1.
        if (garagemWps.getGaragemId() <= 0) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Id garagem está com valor menor que zero.", callback);
            return;
        }

        if (garagemWps.getUrlGateway() == null || garagemWps.getUrlGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Url do gateway está vazia.", callback);
            return;
        }

        if (garagemWps.getSenhaGateway() == null || garagemWps.getSenhaGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Senha do gateway está vazia.", callback);
            return;
        }

        if (garagemWps.getTrackingId() == null || garagemWps.getTrackingId().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " TrackingId está vazio.", callback);
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Código do usuário deve ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        if(meiosPagamento == null || meiosPagamento.isEmpty()){
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Informação dos meios de pagamento suportados ausente.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // A minimum of 0 or below skips the check; 100 passes and 150 is rejected, since only
        // values above WPS_VALOR_MAXIMO_PAGAMENTO_COM_CUPOM (100) fail.
        if (getValorMinimoPagamentoComPromoWPS() > 0 &&
                getValorMinimoPagamentoComPromoWPS() > WPS_VALOR_MAXIMO_PAGAMENTO_COM_CUPOM) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Valor mínimo deve ser menor que 1 real.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // Overwritten on every successful WPS start, so a start without a coupon clears a coupon
        // left by an earlier one.
        cupomEstacionamentoWPSAplicado = cupomEstacionamento;
        acaoSolicitada = WPS_ACAO_ABRIR_ESTACIONAMENTO;

        if(fragmentManager != null && fragmentContainerView != 0){
            this.fragmentManager = fragmentManager;
            this.fragmentContainerView = fragmentContainerView;
        }

        // Saved even when null or empty, so each WPS start replaces the plate from the previous
        // one.
        EstacionamentoPreferences.savePlaca(context, placa);
        EstacionamentoPreferences.saveGaragemWps(context, garagemWps);
        EstacionamentoPreferences.saveIdUsuario(context, codigoUsuario);
        EstacionamentoPreferences.saveEstacionamentoAtivado(context, WPS);
        EstacionamentoPreferences.saveMeiosPagamento(context,meiosPagamento);
        // The cupom-adding flag is written directly under SHARED_PREF_KEY_ADICAO_CUPOM_ATIVADO in
        // this class's preferences file, and isAdicaoCupomAtivado reads it from the same file and
        // key.
        SharedPreferences.Editor editor = context.
                getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).
                edit();
        editor.putBoolean(SHARED_PREF_KEY_ADICAO_CUPOM_ATIVADO, adicaoCupom);
        // commit writes to disk synchronously; its boolean result is not checked.
        editor.commit();
        EstacionamentoPreferences.saveExibicaoNomeGaragem(context, exibirNomeGaragem);

        // A given plate switches lookup to non-manual; an empty or null plate leaves the flag as
        // it was.
        if(placa != null && !placa.isEmpty()) {
            consultaPlacaManual = false;
        }

        // The numeric garage id is sent as its decimal string, e.g. 57 becomes "57".
        conexaoBloqueioGaragem = new FrameworkRegistrationRequest(context, conexaoListener,
                String.valueOf(garagemWps.getGaragemId()), garagemWps.getTrackingId());
        conexaoBloqueioGaragem.execute();
        if(!isGaragemBloqueada()) {
            // The route comes from the arguments: the public activity variants pass null and 0, so
            // they always reach the activity branch.
            if (fragmentManager != null && fragmentContainerView != 0) {
                irParaFragmentWps(fragmentManager, fragmentContainerView);
            } else {
                irParaEstacionamentoWPS();
            }
        }
    }

    /**
     * WPS statement start. It validates like the parking start, minus payment methods and the
     * promo minimum, and saves no plate or cupom-adding flag. It then clears the applied coupon
     * and opens ExtratoWPSActivity unless the garage is blocked.
     */
    public void iniciarWPSParaExibirExtrato(MBGaragemWPS garagemWps, String codigoUsuario,
                                            Boolean exibirNomeGaragem, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto Callback não pode ser null.");
        }
        this.callback = callback;

        if (garagemWps == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto MBGaragemWPS deve ser preenchido.", callback);
            return;
        }

        if (garagemWps.getGaragemId() <= 0) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Id garagem está com valor menor que zero.", callback);
            return;
        }

        if (garagemWps.getUrlGateway() == null || garagemWps.getUrlGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Url do gateway está vazia.", callback);
            return;
        }

        if (garagemWps.getSenhaGateway() == null || garagemWps.getSenhaGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Senha do gateway está vazia.", callback);
            return;
        }

        if (garagemWps.getTrackingId() == null || garagemWps.getTrackingId().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " TrackingId está vazio.", callback);
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Código do usuário devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        EstacionamentoPreferences.saveGaragemWps(context, garagemWps);
        EstacionamentoPreferences.saveIdUsuario(context, codigoUsuario);
        EstacionamentoPreferences.saveEstacionamentoAtivado(context, WPS);
        EstacionamentoPreferences.saveExibicaoNomeGaragem(context, exibirNomeGaragem);

        // Cleared so a coupon from an earlier parking start is not carried into the statement
        // session.
        cupomEstacionamentoWPSAplicado = null;
        acaoSolicitada = WPS_ACAO_ABRIR_EXTRATO;
        conexaoBloqueioGaragem = new FrameworkRegistrationRequest(context, conexaoListener,
                String.valueOf(garagemWps.getGaragemId()), garagemWps.getTrackingId());
        conexaoBloqueioGaragem.execute();
        if(!isGaragemBloqueada()) {
            irParaExtratoWPS();
        }
    }

    /**
     * Activity route for a pending WPS Pix payment; a null manager and container 0 make the shared
     * routine start EstacionamentoWPSActivity.
     */
    public void iniciarWPSParaExibirTransacao(MBGaragemWPS garagemWps,
                                              String idTransacao,
                                              String codigoPix,
                                              Date dataMaximaPagamento,
                                              Date dataHoraEntrada,
                                              int idPromocao,
                                              String idCupomDesconto,
                                              String nomePromocao,
                                              int valorTarifa,
                                              int valorDesconto,
                                              String numeroTicket,
                                              String codigoUsuario,
                                              boolean adicaoCupomAtivado,
                                              boolean deveExibirNomeGaragem,
                                              ArrayList<MBMeioPagamento> meiosPagamento,
                                              Callback callback) {
        iniciarWPSTransacaoPixPendente(
                garagemWps,
                idTransacao,
                codigoPix,
                dataMaximaPagamento,
                dataHoraEntrada,
                idPromocao,
                idCupomDesconto,
                nomePromocao,
                valorTarifa,
                valorDesconto,
                numeroTicket,
                codigoUsuario,
                adicaoCupomAtivado,
                deveExibirNomeGaragem,
                meiosPagamento,
                callback, null, 0);
    }

    /**
     * Fragment route for a pending WPS Pix payment. There is no isFragmentValido call, so a null
     * manager or zero container falls back to the activity route.
     */
    public void iniciarFragmentWPSParaExibirTransacao(MBGaragemWPS garagemWps,
                                              String idTransacao,
                                              String codigoPix,
                                              Date dataMaximaPagamento,
                                              Date dataHoraEntrada,
                                              int idPromocao,
                                              String idCupomDesconto,
                                              String nomePromocao,
                                              int valorTarifa,
                                              int valorDesconto,
                                              String numeroTicket,
                                              String codigoUsuario,
                                              boolean adicaoCupomAtivado,
                                              boolean deveExibirNomeGaragem,
                                              ArrayList<MBMeioPagamento> meiosPagamento,
                                              Callback callback,
                                              FragmentManager fragmentManager,
                                              int fragmentContainerView) {
        iniciarWPSTransacaoPixPendente(
                garagemWps,
                idTransacao,
                codigoPix,
                dataMaximaPagamento,
                dataHoraEntrada,
                idPromocao,
                idCupomDesconto,
                nomePromocao,
                valorTarifa,
                valorDesconto,
                numeroTicket,
                codigoUsuario,
                adicaoCupomAtivado,
                deveExibirNomeGaragem,
                meiosPagamento,
                callback, fragmentManager, fragmentContainerView);
    }

    /**
     * Shared implementation for both pending WPS Pix routes. It validates garage and transaction
     * data and saves the session. It then builds a ParkingTicket2 with the fare, discount, entry
     * time and an optional coupon or promotion, wraps it in a PaymentOrder with the Pix code, id
     * and payment deadline, and opens the payment screen.
     */
    private void iniciarWPSTransacaoPixPendente(MBGaragemWPS garagemWps,
                                                String idTransacao,
                                                String codigoPix,
                                                Date dataMaximaPagamento,
                                                Date dataHoraEntrada,
                                                int idPromocao,
                                                String idCupomDesconto,
                                                String nomePromocao,
                                                int valorTarifa,
                                                int valorDesconto,
                                                String numeroTicket,
                                                String codigoUsuario,
                                                boolean adicaoCupomAtivado,
                                                boolean deveExibirNomeGaragem,
                                                ArrayList<MBMeioPagamento> meiosPagamento,
                                                Callback callback,
                                                FragmentManager fragmentManager,
                                                int fragmentContainerView) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto Callback não pode ser null.");
        }
        this.callback = callback;

        if (garagemWps == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Objeto MBGaragemWPS deve ser preenchido.", callback);
            return;
        }

        if (garagemWps.getGaragemId() <= 0) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " Id garagem está com valor menor que zero.", callback);
            return;
        }

        if (garagemWps.getUrlGateway() == null || garagemWps.getUrlGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Url do gateway está vazia.", callback);
            return;
        }

        if (garagemWps.getSenhaGateway() == null || garagemWps.getSenhaGateway().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Senha do gateway está vazia.", callback);
            return;
        }

        if (garagemWps.getTrackingId() == null || garagemWps.getTrackingId().isEmpty()) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento." +
                    " TrackingId está vazio.", callback);
            return;
        }

        // Only null is rejected here, so an empty user code is accepted and saved, unlike the
        // other start paths.
        if (codigoUsuario == null) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Código do usuário devem ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        if (meiosPagamento == null || meiosPagamento.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "Informação dos meios de pagamento suportados ausente.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // Transaction id and Pix code must be non-empty strings; the two dates only need to be
        // non-null.
        if (idTransacao == null || idTransacao.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "idTransacao deve ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        if (codigoPix == null || codigoPix.isEmpty()) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "qrCodePix deve ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        if (dataMaximaPagamento == null) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "dataLimiteSaida deve ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        if (dataHoraEntrada == null) {
            String mensagem = "Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "dataEntrada deve ser preenchido.";
            CallbackErrorUtil.notifyError(mensagem, callback);
            return;
        }

        // The pending-Pix action is recorded before any data is saved or built.
        acaoSolicitada = WPS_ACAO_ABRIR_TRANSACAO_PIX_PENDENTE;

        // The saved plate is cleared because this path takes no plate argument;
        // consultaPlacaManual is left unchanged.
        setPlaca(null);

        EstacionamentoPreferences.saveEstacionamentoAtivado(context, WPS);
        EstacionamentoPreferences.saveGaragemWps(context, garagemWps);
        EstacionamentoPreferences.saveIdUsuario(context, codigoUsuario);
        EstacionamentoPreferences.saveMeiosPagamento(context, meiosPagamento);
        SharedPreferences.Editor editor = context
                .getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean(SHARED_PREF_KEY_ADICAO_CUPOM_ATIVADO, adicaoCupomAtivado);
        editor.commit();
        EstacionamentoPreferences.saveExibicaoNomeGaragem(context, deveExibirNomeGaragem);

        // Amounts are copied without range checks; with valorTarifa 1500 and valorDesconto 300 the
        // ticket gets fare 1500, fareWithoutDiscount 1800 and discountValue 300.
        ParkingTicket2 parkingTicket = new ParkingTicket2();
        parkingTicket.ticketNumber = numeroTicket;
        parkingTicket.fare = valorTarifa;
        parkingTicket.fareWithoutDiscount = valorTarifa + valorDesconto; // Valor da tarifa, antes de aplicar o desconto
        parkingTicket.discountValue = valorDesconto; // Valor do desconto
        parkingTicket.setEntryDate(dataHoraEntrada.getTime()); // em millis
        parkingTicket.garageId = garagemWps.getGaragemId();
        // A coupon id takes precedence over a plain promotion: with a non-null idCupomDesconto the
        // coupon is built and becomes the applied coupon, and idPromocao is used only as its WPS
        // discount id. When idCupomDesconto is null, the applied coupon keeps its earlier value.
        if (idCupomDesconto != null) {
            MBCupomEstacionamentoWPS cupomEstacionamentoWPS = new MBCupomEstacionamentoWPS();
            cupomEstacionamentoWPS.setTitulo(nomePromocao);
            cupomEstacionamentoWPS.setIdCupom(idCupomDesconto);
            cupomEstacionamentoWPS.setIdDescontoWps(idPromocao);
            cupomEstacionamentoWPSAplicado = cupomEstacionamentoWPS;
            parkingTicket.promotion = cupomEstacionamentoWPSAplicado.getPromocaoDoCupomSeHouver();
        } else if (idPromocao != 0) {
            PromocaoEstacionamentoWPS promocaoEstacionamentoWPS = new PromocaoEstacionamentoWPS();
            promocaoEstacionamentoWPS.setTitulo(nomePromocao);
            promocaoEstacionamentoWPS.setIdPromocao(idPromocao);
            parkingTicket.promotion = promocaoEstacionamentoWPS;
        }

        // departureDateLimit is the caller's maximum payment date, stored as the same Date object.
        PaymentOrder transacaoPixPendente = new PaymentOrder();
        transacaoPixPendente.ticket = parkingTicket;
        transacaoPixPendente.qrcodePix = codigoPix;
        transacaoPixPendente.transactionId = idTransacao;
        transacaoPixPendente.departureDateLimit = dataMaximaPagamento;
        // Kept in the field as well as passed to the screen, so same-package code can reach the
        // pending order later.
        transacaoPixWPSPendente = transacaoPixPendente;

        if (fragmentManager != null && fragmentContainerView != 0) {
            this.fragmentManager = fragmentManager;
            this.fragmentContainerView = fragmentContainerView;
        }

        conexaoBloqueioGaragem = new FrameworkRegistrationRequest(context, conexaoListener,
                String.valueOf(garagemWps.getGaragemId()), garagemWps.getTrackingId());
        conexaoBloqueioGaragem.execute();
        if(!isGaragemBloqueada()) {
            // As in the Nepos path, the route depends only on this call's arguments.
            if (fragmentManager != null && fragmentContainerView != 0) {
                irParaFragmentWPSTransacaoPixPendente(fragmentManager, fragmentContainerView, transacaoPixPendente);
            } else {
                irParaTransacaoPixWPSPendente(transacaoPixPendente);
            }
        }
    }

    //Navegar callbacks
    final void irParaEstacionamentoNepos() {
        // The context is the application context, and Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from a non-Activity context; SINGLE_TOP reuses an instance already on
        // top instead of stacking a second one.
        Intent intent = new Intent(context, EstacionamentoNeposActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    final void irParaExtratoNepos() {
        // Same flags as the parking screen, replacing any flags already on the intent.
        Intent intent = new Intent(context, ExtratoNeposActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Uses addFlags with only NEW_TASK, without the SINGLE_TOP flag of the plain entry. The extras
     * "transacao_pix" and "abrirTransacaoPendente" carry the validation object and the request to
     * open it.
     */
    final void irParaTransacaoPixNeposPendente(MediaValidation transacaoPixPendente) {
        Intent intent = new Intent(context, EstacionamentoNeposActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("transacao_pix", transacaoPixPendente);
        intent.putExtra("abrirTransacaoPendente", true);
        context.startActivity(intent);
    }

    final void irParaEstacionamentoWPS() {
        // No extras are added; the activity gets its data only from what the start method saved
        // beforehand.
        Intent intent = new Intent(context, EstacionamentoWPSActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    final void irParaExtratoWPS() {
        // Opens the WPS statement screen with the same flag pair as the other plain entries.
        Intent intent = new Intent(context, ExtratoWPSActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    final void irParaTransacaoPixWPSPendente(PaymentOrder transacaoPixPendente) {
        // Same extra keys as the Nepos variant, so both activities can read the pending
        // transaction under "transacao_pix".
        Intent intent = new Intent(context, EstacionamentoWPSActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("transacao_pix", transacaoPixPendente);
        intent.putExtra("abrirTransacaoPendente", true);
        context.startActivity(intent);
    }

    final void irParaEstacionamentoLinkc() {
        // Linkc parking screen, opened with the same flags and no extras.
        Intent intent = new Intent(context, EstacionamentoLinkcActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    final void irParaExtratoLinkc() {
        // Linkc statement screen, opened with the same flags and no extras.
        Intent intent = new Intent(context, ExtratoLinkcActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Navegar Com Fragment
    final void irParaFragmentNepos(FragmentManager fragmentManager, int fragmentContainerView) {
        // Uses add, not replace, and no back stack entry, so each successful call puts one more
        // ConsultaTicketFragment into the container.
        fragmentManager.beginTransaction()
                .add(fragmentContainerView, ConsultaTicketFragment.class, null)
                .commit();
    }

    final void irParaFragmentNeposTransacaoPixPendente(
            FragmentManager fragmentManager,
            int fragmentContainerView,
            MediaValidation mediaValidation) {
        // The fragment is instantiated by class with the bundle passed to add, so the
        // "transacao_pix" argument reaches the fragment the manager creates.
        Fragment fragment = new PagarTicketPixNeposFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("transacao_pix", mediaValidation);
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .add(fragmentContainerView, PagarTicketPixNeposFragment.class, bundle)
                .commit();
    }

    /**
     * Adds TicketLookupFragment with no arguments; like the other fragment routes it does not
     * replace what is already in the container.
     */
    final void irParaFragmentWps(FragmentManager fragmentManager, int fragmentContainerView) {
        fragmentManager.beginTransaction()
                .add(fragmentContainerView, TicketLookupFragment.class, null)
                .commit();
    }

    /**
     * The PaymentOrder travels as a Parcelable argument under "transacao_pix", the same key the
     * activity route uses as an extra.
     */
    final void irParaFragmentWPSTransacaoPixPendente(
            FragmentManager fragmentManager,
            int fragmentContainerView,
            PaymentOrder paymentOrder) {
        Fragment fragment = new PagamentoPixFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("transacao_pix", paymentOrder);
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .add(fragmentContainerView, PagamentoPixFragment.class, bundle)
                .commit();
    }

    final void irParaFragmentLinkc(FragmentManager activity, int containerViewId) {
        // The parameter named activity is the FragmentManager that runs the transaction.
        activity.beginTransaction()
                .add(containerViewId, EstacionamentoLinkcFragment.class, null)
                .commit();
    }

    // Gets
    public int getGaragem(){
        // Reads only the WPS garage: it returns its id when one can be loaded, otherwise 0. It
        // loads twice, once to check and once to read.
        if(EstacionamentoPreferences.loadGaragemWps(context) != null) {
            return EstacionamentoPreferences.loadGaragemWps(context).getGaragemId();
        }
        return 0;
    }
    /**
     * Returns the code of the last integration saved (2, 3 or 4), or 0 when the key was never
     * written in this file.
     */
    public int getEstacionamentoAtivado() {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        SHARED_PREF_NAME,
                        Context.MODE_PRIVATE);

        return sharedPreferences.getInt(SHARED_PREF_KEY_ESTACIONAMENTO_ATIVADO, 0);
    }

    public MBGaragemNepos getMBGaragemNepos() {
        return EstacionamentoPreferences.loadGaragemNepos(context);
    }

    public MBGaragemWPS getMBGaragemWPS() {
        return EstacionamentoPreferences.loadGaragemWps(context);
    }

    public MBGaragemLinkc getMBGaragemLinkc() {
        return EstacionamentoPreferences.loadGaragemLinkc(context);
    }

    /**
     * Returns the user code stored under "id_usuario" in this class's preferences file, or null
     * when absent.
     */
    public String getCodigoCliente() {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        SHARED_PREF_NAME,
                        Context.MODE_PRIVATE);

        return sharedPreferences.getString(SHARED_PREF_KEY_ID_USUARIO, null);
    }

    /**
     * Checks stored garages in a fixed order, WPS, then Linkc, then Nepos, and returns the first
     * one's tracking id, whatever integration is currently active. It returns null when none can
     * be loaded.
     */
    public String getTrackingId() {
        if(EstacionamentoPreferences.loadGaragemWps(context) != null) {
            return EstacionamentoPreferences.loadGaragemWps(context).getTrackingId();
        }
        else if(EstacionamentoPreferences.loadGaragemLinkc(context) != null) {
            return EstacionamentoPreferences.loadGaragemLinkc(context).getTrackingId();
        }
        else if(EstacionamentoPreferences.loadGaragemNepos(context) != null) {
            return EstacionamentoPreferences.loadGaragemNepos(context).getTrackingId();
        }
        return null;
    }

    /**
     * Returns false when the flag has never been written.
     */
    public boolean isAdicaoCupomAtivado() {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean(SHARED_PREF_KEY_ADICAO_CUPOM_ATIVADO, false);
    }

    /**
     * Reports through the callback field, so the callback must already be stored; a coupon passes
     * only when its WPS discount id is at least 1.
     */
    private boolean isCupomValido(MBCupomEstacionamentoWPS cupomEstacionamento) {
        if (cupomEstacionamento == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "MBCupomEstacionamentoWPS deve ser preenchido.", callback);
            return false;
        }

        if (cupomEstacionamento.getIdDescontoWps() <= 0) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "id do desconto está com valor menor que zero ou igual a zero.", callback);
            return false;
        }
        return true;
    }

    /**
     * Requires a non-null manager and a non-zero container id, reporting the first failure through
     * the callback field.
     */
    private boolean isFragmentValido(FragmentManager fragmentManager, int fragmentContainerView) {
        if (fragmentManager == null) {
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "FragmentManager não pode ser null", callback);
            return false;
        }

        if (fragmentContainerView == 0){
            CallbackErrorUtil.notifyError("Não foi possível iniciar o MBFrameworkEstacionamento. " +
                    "ContainerView não pode ser zero", callback);
            return false;
        }
        return true;
    }

    public MBFrameworkEstacionamentoNeposListener getNeposListener() {
        return neposListener;
    }

    public void setNeposListener(MBFrameworkEstacionamentoNeposListener neposListener) {
        this.neposListener = neposListener;
    }

    public MBFrameworkEstacionamentoWPSListener getWPSListener() {
        return wpsListener;
    }

    public void setWpsListener(MBFrameworkEstacionamentoWPSListener wpsListener) {
        this.wpsListener = wpsListener;
    }

    public MBFrameworkEstacionamentoLinkcListener getLinkcListener() {
        return linkcListener;
    }

    public void setLinkcListener(MBFrameworkEstacionamentoLinkcListener linkcListener) {
        this.linkcListener = linkcListener;
    }

    public void setFirebaseListener(MBFrameworkEstacionamentoFirebaseListener firebaseListener) {
        this.firebaseListener = firebaseListener;
    }

    public MBFrameworkEstacionamentoFirebaseListener getFirebaseListener() {
        return firebaseListener;
    }

    /**
     * The block flags live in a separate preferences file named by a string resource, keyed by the
     * tracking id from getTrackingId, and default to false when no flag was stored.
     */
    final boolean isGaragemBloqueada() {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        context.getString(R.string.shared_pref_bloqueio_gragem),
                        Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(getTrackingId(), false);
    }

    /**
     * Writes the flag asynchronously with apply under the same tracking-id key that
     * isGaragemBloqueada reads, so the two always address the same garage entry.
     */
    final void bloqueiaGaragem(boolean boqueada) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        context.getString(R.string.shared_pref_bloqueio_gragem),
                        Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(getTrackingId(), boqueada).apply();
    }


    /**
     * In-memory only; read by iniciarWpsCupomOpcional during validation.
     */
    public int getValorMinimoPagamentoComPromoWPS() {
        return valorMinimoPagamentoComPromoWPS;
    }

    public void setValorMinimoPagamentoComPromoWPS(int valorMinimoPagamentoComPromoWPS) {
        this.valorMinimoPagamentoComPromoWPS = valorMinimoPagamentoComPromoWPS;
    }

    /**
     * Lets the host replace or clear the applied coupon outside the start methods.
     */
    public void setCupomEstacionamentoWPSAplicado(MBCupomEstacionamentoWPS cupomEstacionamentoWPSAplicado) {
        this.cupomEstacionamentoWPSAplicado = cupomEstacionamentoWPSAplicado;
    }

    public boolean deveEsconderPoweredBy() {
        return esconderLogoPoweredBy;
    }

    public void setEsconderLogoPoweredBy(boolean esconderLogoPoweredBy) {
        this.esconderLogoPoweredBy = esconderLogoPoweredBy;
    }

    /**
     * True until a WPS start receives a non-empty plate or the setter changes it.
     */
    public boolean consultaPlacaManual() {
        return consultaPlacaManual;
    }

    public void setconsultaPlacaManual(boolean consultaPlacaManual){
        this.consultaPlacaManual = consultaPlacaManual;
    }

    /**
     * Clears the stored Linkc token by writing an empty token and a zero expiry. It returns true
     * after apply is queued and false if any exception is thrown while building the file name or
     * editing.
     */
    public boolean limparTokenLinkc(){
        try{
            // The file name is the result of DocumentUtils.sha1Hex over gateway user + gateway
            // password + SHARED_PREF_NAME, so each credential pair maps to its own file. A garage
            // that cannot be loaded makes these calls throw, and the catch turns that into false.
            String nomePreferencias = DocumentUtils.sha1Hex(MBFrameworkEstacionamento.getInstance(context).getMBGaragemLinkc().getUsuarioGateway() +
                    MBFrameworkEstacionamento.getInstance(context).getMBGaragemLinkc().getSenhaGateway() + SHARED_PREF_NAME);

            SharedPreferences sharedPreferences = context.getSharedPreferences(nomePreferencias, Context.MODE_PRIVATE);
            // Overwrites rather than removes the keys, leaving "linkc_token" empty and
            // "linkc_token_exp" at 0.
            sharedPreferences
                    .edit()
                    .putString("linkc_token", "")
                    .putLong("linkc_token_exp", 0L)
                    .apply();
            return true;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Delegates to EstacionamentoPreferences.savePlaca, the same call the WPS start and the
     * pending-Pix path use.
     */
    public void setPlaca(String placa){
        EstacionamentoPreferences.savePlaca(context, placa);
    }

    /**
     * Stores a plate under the given key through EstacionamentoPreferences; loadPlacasSalvas with
     * the same key returns the stored list.
     */
    public void setSalvarPlacas(String placa, String chave){
        EstacionamentoPreferences.savePlacaSalva(context, placa, chave);

    }
    /**
     * Returns the plate list EstacionamentoPreferences holds for this key.
     */
    public ArrayList<String> getSalvarPlacas(String chave){
        return EstacionamentoPreferences.loadPlacasSalvas(context, chave);
    }

    /**
     * Reads the plate directly from this class's preferences file under "placa", returning null
     * when no value is stored.
     */
    public String getPlaca() {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SHARED_PREF_KEY_PLACA, null);
    }
}
