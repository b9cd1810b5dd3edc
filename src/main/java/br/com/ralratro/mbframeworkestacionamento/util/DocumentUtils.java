/*
 * Validates Brazilian CNPJ and CPF numbers by recomputing their two mod-11 check digits. Also
 * computes the lowercase hex SHA-1 digest that CardUtils uses for WPS tokens. The methods are
 * stateless and independent; both validators strip separators and answer false rather than
 * throwing for non-digit characters.
 */
package br.com.ralratro.mbframeworkestacionamento.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Conjunto de funções para validar documentos.
 */
public abstract class DocumentUtils {

    /**
     * Calcula o hash SHA-1 da string em hexadecimal minúsculo.
     */
    public static String sha1Hex(String input) {
        try{
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            // getBytes() encodes with the platform default charset.
            messageDigest.update(input.getBytes());
            byte[] resultByte = messageDigest.digest();
            StringBuilder result = new StringBuilder();
            for (int i = 0;   i < resultByte.length; i++) {
                // Adding 256 forces a three-digit hex value whose leading "1" is dropped, giving a
                // zero-padded pair: byte 0x0a becomes 266, "10a", then "0a", and byte -1 becomes
                // 511, "1ff", then "ff". Twenty digest bytes give 40 characters.
                result.append(Integer.toString((resultByte[i] & 0xff) + 256, 16).substring(1));
            }
            return result.toString();
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        // Reached only when SHA-1 is unavailable, and callers then receive null.
        return null;
    }
    /**
     * Verifica se um CNPJ é válido.
     */
    public static boolean isValidCnpj(String value) {
        String valueCleared = value.replaceAll("[./-]","");
        // Splits into single characters; the loop below drops any empty element.
        String[] strArray = valueCleared.split("");

        List<String> strSplit = new ArrayList<>();
        for(int j = 0; j < strArray.length;j++) {
            if (strArray[j] != null && !strArray[j].isEmpty()) {
                strSplit.add(strArray[j]);
            }
        }
        String[] cnpjArray = strSplit.toArray(new String[strSplit.size()]);

        int[] iCnpjArray = new int[14];
        int[] sm2 = new int[2];
        int[] r2 = new int[2];
        boolean[] valorDigitoVerificador = {false, false};
        try {
            for(int k = 0; k < sm2.length; k++){
                int pesoK = 2;
                // Pass k weighs digits 0 to 11+k right to left with weights cycling 2 to 9. The
                // first pass therefore gives the base digits 5,4,3,2,9,8,7,6,5,4,3,2 from the
                // left, and the second pass adds the first check digit at weight 2.
                for(int l = (11+k); l >= 0; l--){
                    iCnpjArray[l] = Integer.parseInt(cnpjArray[l]);
                    sm2[k] = sm2[k] + (iCnpjArray[l] * pesoK);
                    if(pesoK < 9)
                        pesoK++;
                    else
                        pesoK = 2;
                }
            }
            for (int m = 0; m < r2.length; m++){
                // A remainder of 0 or 1 requires check digit 0, otherwise 11 minus the remainder;
                // a sum of 102 leaves 3, so the digit must be 8.
                r2[m] = sm2[m] % 11;
                int dV = Integer.parseInt(cnpjArray[12+m]);
                if((r2[m] == 0) || (r2[m] == 1))
                    valorDigitoVerificador[m] = (dV == 0);
                else {
                    valorDigitoVerificador[m] = (dV == (11 - r2[m]));
                }
            }
            return (valorDigitoVerificador[0] && valorDigitoVerificador[1]);

        } catch (Exception e) {
            //CNPJ com caracteres não numéricos ou dígitos faltando
        }
        // Only the first 14 characters after stripping are read.
        return false;
    }

    /**
     * Verifica se um CPF é válido.
     */
    public static boolean isValidCpf(String num){
        int digito1, digito2, resto;
        // Only dots and hyphens are removed, so spaces or other separators make the length or
        // digit checks fail.
        num = num.replace(".", "");
        num = num.replace("-", "");
        // CPF deve ter 11 digitos
        if (num.length() != 11){
            return false;
        }
        boolean todosDigitosIguais = true;
        for (int i = 1; i < 11 && todosDigitosIguais; i++){
            if (num.charAt(i) != num.charAt(0)){
                todosDigitosIguais = false;
            }
        }
        // CPF nao pode ter digitos iguais
        // (CPF's ficticios na receita federal)
        if (todosDigitosIguais || "12345678909".equals(num)){
            return false;
        }
        int[] numDig = new int[11];
        try {
            for(int i = 0; i < 11; i++){
                numDig[i] = Integer.parseInt(String.valueOf(num.charAt(i)));
            }
        } catch (NumberFormatException e) {
            //CPF com caracteres não numéricos
            return false;
        }
        //Achando o primeiro digito verificador
        int soma=0;
        for(int i=0; i < 9; i++){
            // Weights 10 down to 2 over the first nine digits; for example, a sum of 295 leaves 9,
            // so the tenth digit must be 2.
            soma = soma + ( (10-i) * numDig[i] );
        }
        resto = soma % 11;
        if( (resto ==1) || (resto == 0)){
            digito1 = 0;
        } else {
            digito1 = 11 - resto;
        }
        if (numDig[9] != digito1){
            return false;
        }
        //Acha o 2o digito verificador
        soma = 0;
        for(int i=0; i < 10; i++){
            // Weights 11 down to 2 over the first ten digits, including the check digit just
            // verified.
            soma = soma + ( (11-i) * numDig[i] );
        }
        resto = soma % 11;
        if ( (resto == 1) || (resto == 0) ){
            digito2 = 0;
        }else {
            digito2 = 11 - resto;
        }
        if (numDig[10] != digito2){
            return false;
        }
        return true;
    }

}
