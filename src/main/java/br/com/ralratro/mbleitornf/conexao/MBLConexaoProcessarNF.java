/*
 * Posts a note's URL, an alternative URL and the page HTML to the processing endpoint, with an API
 * key and JSON content type. A success carries no parsed result, since trataResposta always
 * returns null. A 400 reply is turned into an exception whose message joins the server's "errors"
 * entries. A 403 becomes -403, and other codes go to the base mapping.
 */
package br.com.ralratro.mbleitornf.conexao;

import android.content.Context;

import br.com.ralratro.mbleitornf.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBLConexaoProcessarNF
        extends MBLConexao
{

    /**
     * JSON keys of the request body.
     */
    private final String VALUE_URL                 = "url";
    private final String VALUE_URL_ALTERNATIVA     = "url_alternativa";
    private final String VALUE_HTML                = "html";
    private final String VALUE_PLATAFORMA          = "plataforma";
    private final String VALUE_HOST                = "host";
    private       String apiKey;
    private       String html;
    private       String url;
    private       String urlAlternativa;

    public MBLConexaoProcessarNF(
            Context context,
            MBLConexaoListener listener,
            String url,
            String urlAlternativa,
            String html,
            String apiKey
    )
    {
        super( context, listener );
        this.url = url;
        this.urlAlternativa = urlAlternativa;
        this.html = html;
        this.apiKey = apiKey;
    }

    public String getBaseUrl()
    {
        return this.context.getString( R.string.mbl_base_url );
    }

    public Map<String, String> getHeaders()
    {
        Map<String, String> headers = new HashMap<>();

        headers.put( "x-api-key", this.apiKey );
        headers.put( "Content-Type", "application/json" );

        return headers;
    }

    public String getMethod()
    {
        return "POST";
    }

    /**
     * Body carries url, url_alternativa, html, plataforma "android" and the package name as host.
     * It is re-decoded as getEncoding() the same way as in the metadata request.
     */
    public String getParametros()
            throws UnsupportedEncodingException, JSONException
    {
        JSONObject parametros = new JSONObject();

        parametros.put( VALUE_URL, this.url );
        parametros.put( VALUE_URL_ALTERNATIVA, this.urlAlternativa );
        parametros.put( VALUE_HTML, this.html );
        parametros.put( VALUE_PLATAFORMA, "android" );
        parametros.put( VALUE_HOST, this.context.getApplicationContext().getPackageName() );

        return new String( parametros.toString().getBytes(), getEncoding() );
    }

    /**
     * Path appended after getBaseUrl, prefixed with the environment string resource.
     */
    public String getUrl()
    {
        String url = "";

        url += context.getString( R.string.mbl_ambiente );
        url += "api/v1/processa_nfe.json";

        return url;
    }

    /**
     * Nothing is parsed from the reply, so the listener sees a null result on success.
     */
    public Object trataResposta( String response )
    {
        return null;
    }

    /**
     * For 400 the body must be JSON, or the parse throws a JSONException that doInBackground turns
     * into -1001.
     */
    public void tratarErro( int statusCode, String response )
            throws MBLErroConexaoException, JSONException
    {
        if ( statusCode == 400 )
        {
            StringBuilder sb = new StringBuilder();
            JSONObject resposta = new JSONObject( response );

            // Entries are joined with newlines, so ["a","b"] gives "a\nb"; without an "errors" key
            // the message is "".
            if ( !resposta.isNull( "errors" ) )
            {
                JSONArray erros = resposta.getJSONArray( "errors" );

                for ( int index = 0; index < erros.length(); index++ )
                {
                    if ( sb.length() > 0 )
                    {
                        sb.append( "\n" );
                    }

                    sb.append( erros.getString( index ) );
                }
            }

            // Uses the constructor without a Context, so the message is the server's text instead
            // of the generic resource string.
            throw new MBLErroConexaoException( MBLErroConexaoException.SOLICITACAO_INVALIDA,
                    sb.toString() );
        }
        if ( statusCode == 403 )
        {
            throw new MBLErroConexaoException( this.context, MBLErroConexaoException.ERRO_FORBIDDEN );
        }
        super.tratarErro( statusCode, response );
    }

}
