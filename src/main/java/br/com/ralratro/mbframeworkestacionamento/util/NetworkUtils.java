/*
 * Reports whether the active network can reach the internet. It returns true only when the network
 * runs over Wi-Fi, cellular or Ethernet and Android has marked it both internet-capable and
 * validated.
 */
package br.com.ralratro.mbframeworkestacionamento.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Utilitários para detecção de rede.
 */
public abstract class NetworkUtils {

    /**
     * Checa se existe uma conexão com a internet.
     * @param context o contexto.
     * @return true se conectado.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null capabilities result falls through to false.
        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (networkCapabilities != null) {
            // VALIDATED excludes networks that connected but failed the system connectivity check,
            // such as a captive portal before login.
            return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }

        return false;
    }
}
