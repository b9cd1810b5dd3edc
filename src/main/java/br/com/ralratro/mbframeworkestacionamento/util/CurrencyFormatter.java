package br.com.ralratro.mbframeworkestacionamento.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Conjunto de funções para formatar valores monetários.
 */
public abstract class CurrencyFormatter {

    /**
     * Formata um valor monetário com o prefixo "R$ " (ou "- R$ " se negativo).
     */
    public static String formatCurrency(double ammount){
        DecimalFormat brazil = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.getDefault());
        brazil.setPositivePrefix("R$ ");
        brazil.setNegativePrefix("- R$ ");
        return brazil.format(ammount);
    }

    public static String formatCurrencyDecimal(BigDecimal ammount){
        DecimalFormat brazil = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.getDefault());
        brazil.setPositivePrefix("R$ ");
        brazil.setNegativePrefix("- R$ ");
        return brazil.format(ammount);
    }

}
