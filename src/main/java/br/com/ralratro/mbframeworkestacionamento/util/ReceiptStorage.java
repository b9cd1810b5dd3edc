/*
 * Persists NEPOS payment receipts per login in a private SharedPreferences file named from the
 * login and password tokens. Receipts are kept as a JSON array under "recibo_nepos" whose elements
 * are JSON-object strings. saveReceipt first calls loadReceipts to reject a repeated integration
 * id, then re-reads the raw array and appends to it, so the day limit applies only when reading.
 * The static preferences field is reassigned by every call.
 */
package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingPayment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper para armazenar comprovantes de pagamento NEPOS.
 */

public abstract class ReceiptStorage {

    /**
     * Preferência compartilhada para salvar dados.
     */
    public static SharedPreferences preferences;

    public static ArrayList loadReceipts(Context context, String loginToken, String senhaToken, int limitedByDate) {
        // Both methods must build this name identically, or they read different files.
        preferences = context.getSharedPreferences("recibos_salvos_nepos" + loginToken + senhaToken, Context.MODE_PRIVATE);
        ArrayList<ParkingPayment> elements = new ArrayList<ParkingPayment>();

        try {
            JSONArray recibosJsonArray = new JSONArray();
            if (preferences.contains("recibo_nepos"))
                recibosJsonArray = new JSONArray(preferences.getString("recibo_nepos", ""));

            for (int i = 0; i < recibosJsonArray.length(); i++) {
                // Each element is a string written by saveReceipt, so it is re-parsed into a
                // JSONObject before mapping.
                JSONObject receipt = new JSONObject(recibosJsonArray.get(i).toString());
                ParkingPayment payment = new ParkingPayment();
                payment.fromJsonPayment(receipt);
                String dateString = payment.transactionDate;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    // Only the leading yyyy-MM-dd part is read; an unparseable date skips that
                    // receipt.
                    Date transactionDate = sdf.parse(dateString);
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -limitedByDate);
                    // Formatting and then parsing strips the time, so the cutoff is midnight
                    // limitedByDate days ago and that whole day is kept; with 0, only today and
                    // later pass.
                    Date limitDate = sdf.parse(sdf.format(cal.getTime()));
                    if (transactionDate != null && !transactionDate.before(limitDate)) {
                        elements.add(payment);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            // Save appends receipts, so reversing puts the newest first; a JSONException skips the
            // reversal and returns the receipts gathered so far.
            Collections.reverse(elements);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elements;
    }

    /**
     * Salva a string com o comprovante no armazenamento.
     *
     * @param context             contexto.
     * @param transactionDate     data da transacao.
     * @param integrationId       identificador da integracao.
     * @param transactionValue    valor pago.
     * @param transactionType     tipo de pagamento.
     */
    public static boolean saveReceipt(Context context, String loginToken, String senhaToken, String transactionDate, String integrationId, int transactionValue, int transactionType) {
        // Incomplete input returns true without writing anything, and a zero value or type counts
        // as incomplete.
        if(integrationId == null || integrationId.isEmpty()
                || transactionDate == null || transactionDate.isEmpty()
                || transactionValue == 0 || transactionType == 0){
            return true;
        }
        ArrayList<ParkingPayment> currentElements = loadReceipts(context,loginToken,senhaToken,EstacionamentoPreferences.loadGaragemNepos(context).getLimiteDiasComprovantes());
        HashSet<ParkingPayment> elements = new HashSet<>(currentElements);
        // Only receipts inside the configured day limit are compared; a match returns false and
        // nothing is written.
        for(ParkingPayment payment : elements){
            if(payment.integrationId.equals(integrationId)){
                return false;
            }
        }
        preferences = context.getSharedPreferences("recibos_salvos_nepos" + loginToken + senhaToken, Context.MODE_PRIVATE);

        try {
            JSONArray jsonArrayReceipts = new JSONArray();
            if (preferences.contains("recibo_nepos"))
                jsonArrayReceipts = new JSONArray(preferences.getString("recibo_nepos", ""));

            JSONObject receipt = new JSONObject();
            receipt.put("dataTransacao", transactionDate);
            receipt.put("identificacaoIntegracao", integrationId);
            receipt.put("valorPagoCentavos", transactionValue);
            receipt.put("tipoPagamento", transactionType);
            // Stored as a string to match the re-parse in loadReceipts; the value is in cents.
            jsonArrayReceipts.put(receipt.toString());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("recibo_nepos", jsonArrayReceipts.toString());
            // commit() writes synchronously and returns whether the write succeeded.
            return editor.commit();
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

}
