/*
 * Stores the parking framework's settings in Android SharedPreferences through static load and
 * save pairs. It covers three garage configurations, each under its own key prefix, the list of
 * payment methods, the current plate, the user id, the activated garage code and a display flag,
 * all in the private file named by the constant below. Saved plates live apart in a per-user file
 * whose name appends the user id. Each save writes its batch with commit, and the garage loaders
 * return null when a required key is absent.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Declared abstract with only static members, so callers use it without creating instances.
 */
public abstract class EstacionamentoPreferences {

    /**
     * Name of the shared preferences file; savePlacaSalva and loadPlacasSalvas append the user id
     * to it, giving one file per user.
     */
    private static final String MB_FRAMEWORK_ESTACIONAMENTO = "MBFrameworkEstacionamento";

    /**
     * Rebuilds the WPS garage written by saveGaragemWps. The id must be positive and the gateway
     * URL, password and tracking id present, otherwise null is returned. The API key id defaults
     * to 0, the name may be null and the plate lookup flag defaults to false.
     */
    public static MBGaragemWPS loadGaragemWps(Context contexto) {
        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        int garagemId = prefs.getInt("garagem_wps_id", 0);
        int garagemApiKeyId = prefs.getInt("garagem_wps_apikey_id", 0);
        String urlGateway = prefs.getString("garagem_wps_url_gateway", null);
        String senhaGateway = prefs.getString("garagem_wps_senha_gateway", null);
        String trackingId = prefs.getString("garagem_wps_tracking_id", null);
        String nome = prefs.getString("garagem_wps_nome", null);
        boolean habilitaConsultaPlaca = prefs.getBoolean("garagem_wps_deve_habilitar_consulta_placa", false);

        if (garagemId <= 0 || urlGateway == null || senhaGateway == null || trackingId == null) {
            return null;
        }

        // The API key id is passed fourth, after the password, not in the order the keys were
        // read.
        return new MBGaragemWPS(garagemId, urlGateway, senhaGateway, garagemApiKeyId, trackingId, nome, habilitaConsultaPlaca);
    }

    /**
     * Rebuilds the Linkc garage written by saveGaragemLinkc; unlike WPS, all five strings
     * including the name are required, and any missing one yields null.
     */
    public static MBGaragemLinkc loadGaragemLinkc(Context contexto) {
        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        String urlGateway = prefs.getString("garagem_linkc_url_gateway", null);
        String usuarioGateway = prefs.getString("garagem_linkc_usuario_gateway", null);
        String senhaGateway = prefs.getString("garagem_linkc_senha_gateway", null);
        String trackingId = prefs.getString("garagem_linkc_tracking_id", null);
        String nome = prefs.getString("garagem_linkc_nome", null);

        if (urlGateway == null || usuarioGateway == null || senhaGateway == null || trackingId == null || nome == null) {
            return null;
        }

        return new MBGaragemLinkc(urlGateway, usuarioGateway, senhaGateway, trackingId, nome);
    }

    /**
     * Rebuilds the Nepos garage written by saveGaragemNepos. The aggregator id is optional and may
     * come back null. The receipt day limit falls back to 360 when its key is absent. A stored
     * negative limit makes the method return null, as does a missing URL, garage id, tracking id
     * or name.
     */
    public static MBGaragemNepos loadGaragemNepos(Context contexto) {
        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);

        String urlGatway = prefs.getString("garagem_nepos_url_gateway", null);
        String idGaragem = prefs.getString("garagem_nepos_id_garagem", null);
        String idGaragemAgregador = prefs.getString("garagem_nepos_agregador_id_garagem", null);
        String trackingId = prefs.getString("garagem_nepos_tracking_id", null);
        String nomeGaragem = prefs.getString("garagem_nepos_nome_garagem", null);
        int limiteDiasComprovantes = prefs.getInt("garagem_nepos_limite_dias_comprovantes", 360);

        if (urlGatway == null || idGaragem == null || trackingId == null || nomeGaragem == null || limiteDiasComprovantes < 0) {
            return null;
        }

        return new MBGaragemNepos(urlGatway, idGaragem, trackingId, nomeGaragem, limiteDiasComprovantes, idGaragemAgregador);
    }

    /**
     * Reads back the list written by saveMeiosPagamento: the count key says how many indexed
     * entries to read, so entries stored past that index are ignored. A count of 0 or an absent
     * count key gives an empty list.
     */
    public static ArrayList<MBMeioPagamento> loadMeiosPagamento(Context contexto) {
        SharedPreferences prefs = contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        ArrayList<MBMeioPagamento> meiosPagamento = new ArrayList<>();
        int totalMeiosPagamento = prefs.getInt("total_meios_pagamento", 0);

        for (int index = 0; index < totalMeiosPagamento; index++) {
            // A missing name comes back as null and is still added to the list.
            String nomePagamento = prefs.getString("nome_pagamento_" + index, null);
            int ordinal = prefs.getInt("tipo_pagamento_" + index, 0);
            // Only a stored value of 0 maps to the card type; any other value maps to Pix.
            MBMeioPagamento.MBTipoPagamento tipoPagamento = ordinal == 0
                    ? MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao
                    : MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix;
            meiosPagamento.add(new MBMeioPagamento(nomePagamento, tipoPagamento));
        }

        return meiosPagamento;
    }

    /**
     * Writes every WPS garage field under the keys loadGaragemWps reads; a null garage leaves the
     * stored one untouched.
     */
    public static void saveGaragemWps(Context contexto, MBGaragemWPS mbGaragemWPS) {
        if (mbGaragemWPS == null) {
            return;
        }

        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // putString with null removes the key, so a null URL, password or tracking id from these
        // getters makes the next loadGaragemWps return null.
        editor.putString("garagem_wps_url_gateway", mbGaragemWPS.getUrlGateway());
        editor.putString("garagem_wps_senha_gateway", mbGaragemWPS.getSenhaGateway());
        editor.putInt("garagem_wps_id", mbGaragemWPS.getGaragemId());
        editor.putString("garagem_wps_tracking_id", mbGaragemWPS.getTrackingId());
        editor.putInt("garagem_wps_apikey_id", mbGaragemWPS.getApiKeyId());
        editor.putString("garagem_wps_nome", mbGaragemWPS.getNome());
        editor.putBoolean("garagem_wps_deve_habilitar_consulta_placa", mbGaragemWPS.getDeveHabilitarConsultaPlaca());

        // commit stores the whole batch atomically before returning, so a load right after sees
        // all the new values together.
        editor.commit();
    }

    /**
     * A null garage is skipped. The five keys written here are exactly the ones loadGaragemLinkc
     * requires, so a null getter value removes a key and makes that load return null.
     */
    public static void saveGaragemLinkc(Context contexto, MBGaragemLinkc mbGaragemLinkc) {
        if (mbGaragemLinkc == null) {
            return;
        }

        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("garagem_linkc_url_gateway", mbGaragemLinkc.getUrlGateway());
        editor.putString("garagem_linkc_usuario_gateway", mbGaragemLinkc.getUsuarioGateway());
        editor.putString("garagem_linkc_senha_gateway", mbGaragemLinkc.getSenhaGateway());
        editor.putString("garagem_linkc_tracking_id", mbGaragemLinkc.getTrackingId());
        editor.putString("garagem_linkc_nome", mbGaragemLinkc.getNomeGaragem());

        editor.commit();
    }

    /**
     * A null garage is skipped. A null aggregator id removes its key, and loadGaragemNepos then
     * reads it back as null without failing.
     */
    public static void saveGaragemNepos(Context contexto, MBGaragemNepos mbGaragemNepos) {
        if (mbGaragemNepos == null) {
            return;
        }

        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("garagem_nepos_url_gateway", mbGaragemNepos.getUrlGateway());
        editor.putString("garagem_nepos_id_garagem", mbGaragemNepos.getIdEstacionamento());
        editor.putString("garagem_nepos_agregador_id_garagem", mbGaragemNepos.getAgregadorIdEstacionamento());
        editor.putString("garagem_nepos_tracking_id", mbGaragemNepos.getTrackingId());
        editor.putString("garagem_nepos_nome_garagem", mbGaragemNepos.getNomeGaragem());
        // A negative limit stored here makes loadGaragemNepos return null.
        editor.putInt("garagem_nepos_limite_dias_comprovantes", mbGaragemNepos.getLimiteDiasComprovantes());

        editor.commit();
    }

    /**
     * Writes the count followed by a type and a name for indexes 0 to size minus 1. A null or
     * empty list returns early and leaves any previously saved list in place. A shorter list
     * overwrites only the first entries and the count, so the old tail stays stored but is never
     * read.
     */
    public static void saveMeiosPagamento(Context contexto, ArrayList<MBMeioPagamento> meiosPagamento) {
        if (meiosPagamento == null || meiosPagamento.isEmpty()) {
            return;
        }

        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("total_meios_pagamento", meiosPagamento.size());

        int index = 0;
        for (MBMeioPagamento meioPagamento : meiosPagamento) {
            // The enum ordinal is stored, and loadMeiosPagamento maps it back by checking only for
            // 0.
            editor.putInt("tipo_pagamento_" + index, meioPagamento.getTipo().ordinal());
            editor.putString("nome_pagamento_" + index, meioPagamento.getNome());
            index++;
        }

        editor.commit();
    }

    /**
     * An empty plate is turned into null, so putString removes the key instead of storing it.
     */
    public static void savePlaca(Context contexto, String placa) {
        if (placa != null && placa.isEmpty()) {
            placa = null;
        }
        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("placa", placa);
        editor.commit();
    }

    /**
     * Same rule as savePlaca: an empty or null id removes the id_usuario key.
     */
    public static void saveIdUsuario(Context contexto, String id_usuario) {
        if (id_usuario != null && id_usuario.isEmpty()) {
            id_usuario = null;
        }
        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("id_usuario", id_usuario);
        editor.commit();
    }

    /**
     * Stores the activated garage code as given, with no check on its range.
     */
    public static void saveEstacionamentoAtivado(Context contexto, int codigoGaragem) {
        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("estacionamento_ativado", codigoGaragem);
        editor.commit();
    }

    /**
     * Adds a plate to the user's list of up to three saved plates, most recent first, stored as
     * one string with a comma after each plate in the per-user file. A null or empty plate is
     * ignored. A null id_usuario is concatenated as the text null, so it still names a file.
     */
    public static void savePlacaSalva(Context contexto, String placa, String id_usuario) {
        String[] placas = null;
        if (placa == null || placa.isEmpty()) {
            return;
        }
        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO + id_usuario, Context.MODE_PRIVATE);
        // An absent key reads as empty, which leaves placas null and starts an empty list.
        String placas_string = prefs.getString("placas_salvas", "");
        if (!placas_string.isEmpty()) {
            // split drops trailing empty strings, so the final comma written below adds no empty
            // entry; "A,B," gives A and B.
            placas = placas_string.split(",");
        }
        ArrayList<String> placaTotal = new ArrayList<>();
        if (placas != null) {
            placaTotal = new ArrayList<String>(Arrays.asList(placas));
        }

        // Keeps at most three plates, the most recent one first
        if (!placaTotal.remove(placa)) {
            // A plate already in the list is removed so it can move to the front; only a new plate
            // grows the list, so when three are kept the last and oldest one is dropped. E.g.
            // [A,B,C] plus D gives [D,A,B], while [A,B,C] plus C gives [C,A,B].
            if (placaTotal.size() >= 3) {
                placaTotal.remove(placaTotal.size() - 1);
            }
        }

        placaTotal.add(0, placa);

        StringBuilder valorPlacas = new StringBuilder();

        // Each plate is followed by a comma, so [D,A,B] is stored as "D,A,B,".
        for (int index = 0; index < placaTotal.size(); index++) {
            valorPlacas.append(placaTotal.get(index)).append(",");
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("placas_salvas", valorPlacas.toString());
        editor.commit();
    }

    /**
     * Returns the user's saved plates, most recent first, split from the string savePlacaSalva
     * wrote; an absent or empty value gives an empty list. The file name is built from id_usuario
     * the same way, so both methods must get the same id to share a list.
     */
    public static ArrayList<String> loadPlacasSalvas(Context contexto, String id_usuario) {
        String[] placas = null;
        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO + id_usuario, Context.MODE_PRIVATE);
        String placas_string = prefs.getString("placas_salvas", "");
        if (!placas_string.isEmpty()) {
            placas = placas_string.split(",");
        }

        ArrayList<String> listaPlacas = new ArrayList<>();
        if (placas != null) {
            listaPlacas = new ArrayList<>(Arrays.asList(placas));
        }

        return listaPlacas;
    }

    /**
     * Stores the flag that chooses whether the garage name is shown.
     */
    public static void saveExibicaoNomeGaragem(Context contexto, boolean exibirNomeGaragem) {
        SharedPreferences prefs =
                contexto.getSharedPreferences(MB_FRAMEWORK_ESTACIONAMENTO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("exibicao_nome_garagem", exibirNomeGaragem);
        editor.commit();
    }
}
