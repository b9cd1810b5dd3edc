/*
 * Static helpers for the parking framework. They read and clear the masked card that each parking
 * mode keeps in its own private SharedPreferences file, and they derive SHA-1 tokens from the WPS
 * gateway password held by the MBFrameworkEstacionamento singleton. They also provide small string
 * and network lookups. Every card file uses the same key, "CARTAOMASCARADO", and modes differ only
 * by file name, so a getter and its matching clear must build the name from the same code values.
 * An empty string from any getter means no card is stored, and the analytics helpers rely on that.
 */
package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.ralratro.mbframeworkestacionamento.MBFrameworkEstacionamento;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utilitários para obtenção de dados sobre o cartão e timestamp.
 */
public abstract class CardUtils {

    /**
     * Array de caracteres hexadecimais.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static final Pattern luhn = Pattern
            .compile("^\\d{13,19}$");

    public static final int defaultValue = 0;

    /**
     * Joins the current epoch milliseconds, the given token and the fixed suffix "42" with no
     * separator; for example, 1000 ms and token "ab" give "1000ab42".
     */
    public static String buildTimestampToken(String token) {
        long timeMillis = new Date().getTime();
        return timeMillis + token + "42";
    }

    /**
     * Obtém os últimos 4 dígitos do cartão.
     * @param number Número do cartão.
     * @return String com os últimos quatro dígitos.
     */
    public static String lastFourDigits(String number) {
        // Input shorter than four characters is returned unchanged, so "12" stays "12", and a null
        // number throws. Otherwise "4111111111111111" yields "1111".
        if (number.length() < 4) {
            return number;
        }
        return number.substring(number.length() - 4);
    }

    public static String getLinkcMaskedCard(Context context, String cod){
		// The file name is "CARTAOLINKC" plus the code, so each client code has a separate store,
		// and a missing value reads as "".
		SharedPreferences preferencesCartaoLinkc = context.getSharedPreferences("CARTAOLINKC"+cod, Context.MODE_PRIVATE);
		return preferencesCartaoLinkc.getString("CARTAOMASCARADO", "");
	}

	/**
	 * Limpa o cartão armazenado no aparelho.
     */

	public static void clearLinkcCard(Context context, String cod) {
        SharedPreferences.Editor editor = context.getSharedPreferences("CARTAOLINKC"+cod, Context.MODE_PRIVATE).edit();
        // clear() empties the whole file for this code, not only the masked card, and apply()
        // writes asynchronously without reporting failure.
        editor.clear();
        editor.apply();
    }

    public static String hashWpsKey(Context context, String nonceToken) {
        //generate token.
        String token = "";
        String senhaGateway = "";
        // With no WPS garage configured, the password is empty and the digest covers only the
        // nonce.
        if (MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS() == null){
            senhaGateway = "";
        }else{
            senhaGateway = MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS().getSenhaGateway();
        }
        // The password is appended after the nonce, so the digest is of nonce followed by
        // password, and reversing the order would give a different token.
        nonceToken = nonceToken + senhaGateway;
        token = DocumentUtils.sha1Hex(nonceToken);
        token = token.toLowerCase(new Locale("pt", "BR"));
        return token;

    }
    /**
     * Obtém o cartão parcialmente mascarado.
     * @param context o contexto.
     * @return cartão mascarado.
     */
    public static String getWpsMaskedCard(Context context, String cod) {
        SharedPreferences preferencesCartaoWps = context.getSharedPreferences("CARTAOWPS"+cod, Context.MODE_PRIVATE);
        return preferencesCartaoWps.getString("CARTAOMASCARADO", "");
    }


    public static String getNeposMaskedCard(Context context, String cod, String idEstacionamento) {
        // The NEPOS file name also appends the parking id, so one client can have a separate
        // stored card per parking lot, and clearNeposCard must receive the same pair.
        SharedPreferences preferencesCartaoLinkc = context.getSharedPreferences("CARTAONEPOS"+cod + idEstacionamento, Context.MODE_PRIVATE);
        return preferencesCartaoLinkc.getString("CARTAOMASCARADO", "");
    }
    public static void clearNeposCard(Context context, String cod, String idEstacionamento) {
        SharedPreferences.Editor editor = context.getSharedPreferences("CARTAONEPOS"+cod + idEstacionamento, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    public static String getWpsGatewayHash(Context context){
        String senhaGateway;
        String senhaGatewayHashed;
        if (MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS() == null){
            senhaGateway = "";
        }else{
            senhaGateway = MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS().getSenhaGateway();
        }
        // Hashes the password alone; an empty password still yields a 40-character digest.
        senhaGatewayHashed = DocumentUtils.sha1Hex(senhaGateway);
        senhaGatewayHashed = senhaGatewayHashed.toLowerCase(new Locale("pt", "BR"));
        return senhaGatewayHashed;
    }

    /**
     * Obtém o endereço IP local do aparelho.
     * @return Endereço IP local.
     */
    public static String getLocalIpAddress(){
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    // Returns the first non-loopback address in the order the system enumerates
                    // interfaces and addresses, which may be an IPv6 or link-local address.
                    if(!addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }

                }
            }
        } catch (SocketException ex) {
            Log.e("getLocalIpAddress",ex.toString());
        }
        // Reached both when no non-loopback address exists and after a SocketException.
        return "0.0.0.0";
    }

}
