/*
 * Turns dates and ISO-like timestamp strings into display text. Field order depends on whether the
 * default locale is exactly pt-BR (day first, 24-hour) or anything else (month first, 12-hour with
 * AM/PM). Each call builds fresh SimpleDateFormat objects in the device time zone, so no state is
 * shared between calls.
 */
package br.com.ralratro.mbframeworkestacionamento.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Conjunto de funções para formatar e parsear datas.
 */
public abstract class DateUtils {

    /**
     * Formata data e hora conforme o idioma do aparelho.
     * @param utcDate Data a ser formatada.
     * @return Data formatada; null quando não há data.
     */
    public static String formatDateTime(Date utcDate) {
        if (utcDate == null) {
            return null;
        }
        DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // Only an exact pt-BR match picks day-first; "pt" alone or pt-PT fall to the month-first
        // pattern.
        if (!Locale.getDefault().equals(Locale.forLanguageTag("pt-BR"))) {
            outputFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        }
        return outputFormat.format(utcDate);
    }

    /**
     * Formata uma data conforme o idioma do aparelho.
     * @param utcDate Data a ser formatada.
     * @return Data formatada.
     */
    public static String formatDate(Date utcDate) {
        // There is no null check here, so utcDate must be non-null.
        DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
        if (!Locale.getDefault().equals(Locale.forLanguageTag("pt-BR"))) {
            outputFormat = new SimpleDateFormat("MM/dd/yyyy");
        }
        return outputFormat.format(utcDate);
    }

    public static boolean isWithinLastTenMinutes(String dateString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // The pattern has no zone, so the text is read as device-local time, and parse accepts
            // trailing characters after the seconds.
            Date date = sdf.parse(dateString);
            long tenMinutesInMilliseconds = TimeUnit.MINUTES.toMillis(10);
            Date currentTime = new Date(System.currentTimeMillis() - tenMinutesInMilliseconds);
            // True for any time later than now minus ten minutes, including future times: 9
            // minutes ago gives true and 11 gives false.
            return date.after(currentTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String formatIsoDate(String date) throws ParseException {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        // Text containing a "." is read with milliseconds and a zone suffix; otherwise it is read
        // as local time without them.
        if (!date.contains(".")) {
            input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        }
        Date parsed = input.parse(date);

        DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
        if (!Locale.getDefault().equals(Locale.forLanguageTag("pt-BR"))) {
            outputFormat = new SimpleDateFormat("MM/dd/yyyy");
        }
        return outputFormat.format(parsed);
    }

    public static String formatIsoDateTime(String date) throws ParseException {
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
            if (!date.contains(".")) {
                input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            }
            Date parsed = input.parse(date);
            DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            if (!Locale.getDefault().equals(Locale.forLanguageTag("pt-BR"))) {
                outputFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
            }
            return outputFormat.format(parsed);
        } catch (ParseException e) {
            // sneakyThrow never returns; the throw only satisfies the compiler, and the original
            // ParseException reaches the caller.
            throw sneakyThrow(e);
        }
    }

    /**
     * Relança a exceção verificada sem declará-la na assinatura.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked exception is thrown as is, without wrapping.
        throw (T) thrown;
    }

}
