/*
 * Checks a signature: the expected value is the SHA-256 hex digest of a date/time string, and the
 * received value is that digest encrypted with an RSA private key, Base64-encoded and tagged with
 * a key identifier. isAssinaturaValida hashes the date/time with toSHA256Hash and encodeHex. It
 * also picks the matching public key from a built-in table through getChavePublica and decrypts
 * the received text in decrypt. It then compares the two strings. Every failure is reported to the
 * MBLeitorNF listener, when one is set, and rethrown as a RuntimeException, so the method only
 * ever returns true.
 */
package br.com.ralratro.mbleitornf.crypt;

import android.content.Context;
import android.util.Base64;
import android.util.Base64DataException;
import android.util.Log;

import br.com.ralratro.mbleitornf.MBLeitorNF;
import br.com.ralratro.mbleitornf.MBLeitorNF.TipoEvento;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class MBLAssinaturaDigital {

    /**
     * Any decoding error, for example IllegalArgumentException on text that is not valid Base64,
     * is rethrown as Base64DataException with the raw input in the message. isAssinaturaValida
     * then reports it as a decryption error.
     */
    private static byte[] decodeBase64(String data) throws Base64DataException {
        try {
            return Base64.decode(data, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new Base64DataException(String.format("Erro na assinatura: %s", data));
        }
    }

    /**
     * The public key is rebuilt on every call. An unknown identifier fails in getChavePublica
     * before any decoding. The key text goes through Base64.decode directly, not decodeBase64, so
     * a bad key string raises an unchecked exception that only the generic catch in
     * isAssinaturaValida handles.
     */
    private static String decrypt(String rawInput, String identificadorChave) throws Base64DataException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String chavePublica = getChavePublica(identificadorChave);
        byte[] decoded2 = Base64.decode(chavePublica.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded2);
        PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(spec);
        // In DECRYPT_MODE with a public key, the cipher recovers only data that was encrypted with
        // the matching private key. Other input fails in doFinal with BadPaddingException or
        // IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pubKey);

        byte[] decoded = decodeBase64(rawInput);

        // The recovered bytes become a String in the platform default charset. The comparison
        // works as long as the signed text is plain ASCII hex.
        String afterBase64Decode = new String(cipher.doFinal(decoded));

        return afterBase64Decode;
    }

    /**
     * Each byte becomes exactly two lowercase hex digits. Adding 0x100 forces a three-digit
     * number, and substring(1) drops the leading 1. For example, 0x0A gives 10+256=266, which is
     * "10a" and becomes "0a". A byte of -1 gives 255+256=511, which is "1ff" and becomes "ff".
     */
    private static String encodeHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte singleByte : bytes) {
            hex.append(Integer.toString((singleByte & 0xff) + 0x100, 16).substring(1));
        }
        return hex.toString();
    }

    /**
     * A missing identifier raises InvalidKeyException with no message. The caller turns it into
     * the "unknown or invalid key" event. The table is built twice here, once for the check and
     * once for the lookup.
     */
    private static String getChavePublica(String chave) throws InvalidKeyException {
        if (!getChavesPublicas().containsKey(chave)) {
            throw new InvalidKeyException();
        }
        return getChavesPublicas().get(chave);
    }

    /**
     * A new map is built on each call, so callers cannot change the table. Values are Base64 text
     * of X.509 public keys and must parse as RSA in decrypt, otherwise generatePublic throws
     * InvalidKeySpecException. Each of the ten identifiers is a 16-character hex string.
     */
    private static HashMap<String, String> getChavesPublicas() {
        HashMap<String, String> chaves = new HashMap<>();
        chaves.put("02d2558fcb9b8885", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtu2mItlj4fEwuH+BKvSQ\nEdgPOAixzTzrALmWJiug94+jH97LGcstQfJkKtBYqRp6qfe7IlBQ+VAl1sdoxrjn\nCJBUSmrLS2c1PF5kzA1CQjkWikCJPvaLdTOU9To6TFC4S7dBOPYmywZqZ8GSIQ/3\nlcSFiNbI2m9PPtVFbMYOhZTcVBSwtcbRuOKl7QFmBBdmCoNlUs8Tp+VFaZB1rF4g\nnjq7Hgb1kshAoN4e2UDJW4ecbmq3VvCQslOu63GedfsDYVP4N+uFm2JcOi0KHbfT\nG321iRER8lgt1CKN9HUqNG2bbOtymj7Lhi4yp50cOtOa1MfOp8MkLUl9568wc7UP\nswIDAQAB");
        chaves.put("29fcace6a5a0c07d", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxxLcFXtT7SDANsG23ufI\ntFmYO4kMO/xGEAFeQyQ/jB9kaMaL9qMuuIkoHYz7FpZ2/I5yR+zKJAXVhDV/lRB9\nlCVzFxrMJnnxD4UHk2RkJRybCZEFxc9k6h2SLkeCHMr2nwi6Vz1ML+SVLtlqHlj5\n+TC1vJbatexsPv/z39nuy+4VvAZri7fKJWqoARnZYfdjwbF+AxVEmid12r1j9d+e\ncT81zebedpdcBvzhd4zniMIBTvE1JAagcADpUyH/nVJOCuyDLNYTQ8qhvt/W01JA\nXxm9hgFmfTC79WnpWu+6M6w+duxB4ts15jMeFq94sHx/UJ1kdSUgbNy3xN0R4awV\nAQIDAQAB");
        chaves.put("54f672910dd5f88f", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqG4G+DADOBFm9vKXXxgq\nP4EBvnl38kTeTlc2l2OVmU/ODoD9s8V2pboPg+gon3WFTnN2ffItASdhpI4dViEl\nUIWD2adHybNsFmnBnwIS+YBdjdor64zHgm7XfaWalVpV/PvAXfi4W2frbDSQNABC\npZ31iFVAvwstFVCCRbV1awKAVmFarTb6lABkmt4p/ETIeTUBZwQ3y+IVHt5/9Xdx\nbAoX+N9m2EMOXw6p5/lafYdpG4tgQ/0WtTHr8NHddpshvlNOjjEetOHSVHZt+guP\n2gaWcEHzu2K7QTv2bcHRzBLmNYpKiqbXnEcYQrMTj3RDJIJjZwhiYEvEkCtDTqH0\nwwIDAQAB");
        chaves.put("5b0af07e6878bf1b", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxGT3k87QWxxXtSNsaK0A\n2DIp/oAwYPtQ4PMo0APyS2+RogbnXBwbDwyVyoFMSGvExhe/0rvyYHz6S8Wq1yAW\nuuZqUg01zT4WDasQA40f9dmbrfHuzoQoU1L3Plu1ci/hr0fzKEk6aEUz3cDSPwBt\nAapFNofM2KNBrKQpXABJfWEr1tYaj8ynMDpOaivAl4zP8k2Il+1j6RkcUN+yLK/q\nHW5sySzC2eP1mctyE+u4/qgfd5gKgyxX9TWm1i7Wowst9vktwlgw3NUvyViqSJTP\n2lt/28yNMiY7nEtrnbET7CD4VIDnVDyNk3FESbevjt7YS0mov9daukM8SlH5KdML\n5wIDAQAB");
        chaves.put("7e20e223bc6c4206", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3NGETodJxU0HNUr5830I\nB6ELOcepXr2WfZLyzFKe5yw7OYe8RhRqv3uhGJV+g8rkKFWkbiX/JoG4GkV8dWSG\nbb8hEe2bR0FW0F6BmxwS/cuDvbgOseWdNyxslDThzymocNxttZ5L3Wtf82TIDLpC\nIzwdtbuNsCluZC+UkDdZ900M2VC/F2qmBMr2bSFeY+AyAOIQbH7ob0gQHqm2eJX6\n7dR8ua1yJvmO5J8SGjNOXA8lhK8xUkOPhuTDlxzV+ZixS1DCoK9wknyu8txq9kfY\ntCySBGNQcc7+vCmTpyLhZQ9rko8EX4jsFSOpG5gaLFmLLeXgjWHKVPBX/ObRG6er\nJQIDAQAB");
        chaves.put("82c3a4736d64a82a", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0R5cgWKlkoLzvc1VtNad\nZcCxML/e53sjGvu8ryZF+O6oF9pT3ZSL9RprX7AK78Q6sx+E6R8bTj3TByi0NtxC\nwyLBGeee5mKLfxtlxjvWNT6siklALSkv6L7GW+MCun+7Ll8hqx77YlFW8vs/kRfs\nXMa1MGJBgfwyg+F4N3TtMB+kjiyE7ULvajEnAC34ZhyvMxGPC8rBZ/zMzStTOAcU\n8G9NYZV4npAP+2fR+MUknjbRbLh0CsnZH1FOSE+q+HO3r1IG/TVM1QALXuAiTNy2\nbzOXxRhRZQaZokyCj6WXy8gFwVCdSTIvfgeb+ikvxd1rjH2LwCL0xDCXuCrdKbD2\nWwIDAQAB");
        chaves.put("889a9543e671f977", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAucx1871K5Iy4mobzyjoR\ngXP76eO0lXKNxa+uAbL5QUMQvtJ3qK7zeWPXuykPviYZrlERl9KglGMLN+RVLd5U\nFZvXb5klJXWZYXzBS7pSd6a2NHvNYQSnzEJtdsy/ep4WbHoyBynjaur9cg6PgyDv\nn3gXjhfmMjIQ1CYEpPdSDxVL365vm90cnA8tfOA8iqVn6jhFRV5YtIGb62zES62i\nI+QRBWT7wTM1KQnQG7ihLLiypqFnABnbo+MZhRc1mnZPlZioMo4PzPlwEWrZ+kI9\n/9TTYESlx95HSYMRz6sqGcEovaqfpEfdKsrvt2iTkm7ubZ4Zhp5HOWJSvVZ6OvuJ\nfQIDAQAB");
        chaves.put("ae2dcc5acbdd5cfa", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0dqF1swsbewV9VROmHS0\nwLuSA9zPSKv6o4fP285ZBjIPYSs13azy4RHoPPI+YwMSKJTZ5i/XtPflobCnrp4H\nUIgOTcNx5tSdYEdWc8mSThAw0GipKJc1d1M99Eoox4/fb7uJduqqEs/WzB/5woyR\nQLlkmczeRcW1oCZrBZ3MDlODz2FxdVGquqLvPl5m1NoCaznkCTiDBEgw/wG5fZr2\n61qEHdO3cw++O00yleSvlb3xMvlvmaC1ezZdIe6q104DDEcLi8gPBf7LZUT2xctC\nqGdiMfGDHMDFAgLM4LA239hfBjHz03kA2QX9J9+Ko3xQekaCTeNNiX6FFRaCpjXP\nTwIDAQAB");
        chaves.put("e47c623cf960fb5b", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8zVvrAq6KYHmAh86WCNa\nNRrtiVE8vV7BZ9fjvFLDBU14YLdLdonEeM4WtF6pmhVkxueDE4RgN678YN/eBtic\neCi4a7YMlCSfqmnkFcyCsoZFKrCPD2hqqL4mRRa3r2ggFSZ7XWCbPpK7Cmj5esMJ\nNhhsswkkp6s7L45AMnZ4mwpM6HnVSYEmnbQ4kLgEGYJMZgIVIOT5aLhQh53Greil\nPiOIht2Dyr/EhM5uTZatlE188JnmU6MAGfEI9JiBweDsb1B0UBaD7WJPHILzaoWg\nWDZrzANqwauFshQSbPy1lCPF8Gfw0E+lgHwNb5dm9/zJP7HpLKX2gOa5Dy5+0fB5\nBQIDAQAB");
        chaves.put("f23fc0fccfa052d5", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4wlBOCp6lzD44JfS0GbD\nk2/wKa9G/4u1TIxX/m437X6DSN0UyzElBpuh1YzT878tO1DaOe+Se1ul9A+KttlT\n7DTJnM9JCjSl0A+OlLWBkZaRFqvlH6NXD4VW10V5TbmiKMEUzcJQCRfzp5UG+JQn\nX67m3itI/54/uPlhW+b0tHXW/goPvqU9OmU1nVg80dlwvRnfystiaV9sAZXquwAr\nOeb0mmnSnBUbGZQj3krtZr60JZpBWhm6tn+EIYsQjjRCHns8YrGOSpq7QlDiwzH7\nOvPuT3L/uRtT5Fxe/iNaUc6dqqCGqNh5FN+I9O8h4A5gAyOk8OIYaMm/jkim3w7Q\nQwIDAQAB");

        return chaves;
    }

    /**
     * rawInput is the Base64 ciphertext, identificadorChave selects the public key, and dataHora
     * is the text whose hash must come out of decryption. A mismatch or any error throws a
     * RuntimeException instead of returning false.
     */
    public static boolean isAssinaturaValida(Context context, String rawInput, String identificadorChave, String dataHora) {

        try {

            String assinaturaEsperada = toSHA256Hash(dataHora);
            String assinaturaRecebida = decrypt(rawInput, identificadorChave);

            // The comparison is exact and case-sensitive, so the signer must encrypt the lowercase
            // 64-character hex digest.
            if (!assinaturaEsperada.equals(assinaturaRecebida)) {
                // The hash is computed again only for the message, which also carries the current
                // time. The exception is caught a few lines below and rethrown wrapped.
                throw new SignatureException(String.format("Assinatura invalida -> dataConsulta: %s, assinaturaRecebida: %s, assinaturaEsperada: %s, idDaChaveUtilizada: %s", new Date(), rawInput, toSHA256Hash(dataHora), identificadorChave));
            }

        } catch (NoSuchPaddingException | InvalidKeySpecException keyException) {

            // The catch blocks are ordered from the specific security exceptions to Exception, and
            // each GeneralSecurityException subtype gets its own event text.
            // NoSuchPaddingException comes from Cipher.getInstance, and InvalidKeySpecException
            // comes from KeyFactory.generatePublic.
            if (MBLeitorNF.getInstance(context).getMBLeitorNFListener() != null)
                MBLeitorNF.getInstance(context).getMBLeitorNFListener().registrouEvento(TipoEvento.ERRO, "Erro ao configurar chave publica", Log.getStackTraceString(keyException));

            throw new RuntimeException(keyException);
        } catch (InvalidKeyException keyException) {

            // This is reached for an identifier missing from the table, and also when cipher.init
            // rejects the generated key.
            if (MBLeitorNF.getInstance(context).getMBLeitorNFListener() != null)
                MBLeitorNF.getInstance(context).getMBLeitorNFListener().registrouEvento(TipoEvento.ERRO, String.format("Chave de assinatura desconhecida ou invalida: %s", identificadorChave), Log.getStackTraceString(keyException));

            throw new RuntimeException(keyException);
        } catch (NoSuchAlgorithmException algorithmException) {

            // This is thrown by MessageDigest, KeyFactory or Cipher when the runtime lacks SHA-256
            // or RSA.
            if (MBLeitorNF.getInstance(context).getMBLeitorNFListener() != null)
                MBLeitorNF.getInstance(context).getMBLeitorNFListener().registrouEvento(TipoEvento.ERRO, "Erro no algoritmo de criptografia", Log.getStackTraceString(algorithmException));

            throw new RuntimeException(algorithmException);
        } catch (Base64DataException |
                IllegalBlockSizeException |
                BadPaddingException decryptException) {

            // Base64DataException covers unreadable ciphertext. The other two exceptions come from
            // doFinal when the ciphertext was not produced with the private key that matches the
            // chosen public key.
            if (MBLeitorNF.getInstance(context).getMBLeitorNFListener() != null)
                MBLeitorNF.getInstance(context).getMBLeitorNFListener().registrouEvento(TipoEvento.ERRO, "Erro ao descriptografar assinatura", Log.getStackTraceString(decryptException));

            throw new RuntimeException(decryptException);
        } catch (SignatureException signatureException) {

            if (MBLeitorNF.getInstance(context).getMBLeitorNFListener() != null)
                MBLeitorNF.getInstance(context).getMBLeitorNFListener().registrouEvento(TipoEvento.ERRO, "Assinatura não corresponde ao conteúdo", Log.getStackTraceString(signatureException));

            throw new RuntimeException(signatureException);

        } catch (Exception e) {

            if (MBLeitorNF.getInstance(context).getMBLeitorNFListener() != null)
                MBLeitorNF.getInstance(context).getMBLeitorNFListener().registrouEvento(TipoEvento.ERRO, "Ocorreu um erro inesperado", Log.getStackTraceString(e));

            throw new RuntimeException(e);
        }

        // Reached only when the decrypted text equals the expected hash.
        return true;
    }

    /**
     * The UTF-8 bytes of the input give a 32-byte digest, which encodeHex turns into 64 lowercase
     * hex characters.
     */
    private static String toSHA256Hash(String str) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(str.getBytes(StandardCharsets.UTF_8));
        byte[] digest = md.digest();
        return encodeHex(digest);
    }
}
