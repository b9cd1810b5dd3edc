/*
 * Posts a URL with the platform and package name to the metadata endpoint, authenticated by an API
 * key header. The response headers carry a signature and its id, which trataHeader captures before
 * the body is read. trataResposta builds note metadata only when that signature checks out against
 * the body, and records the queried URL on it. An HTTP 403 is reported as -403, and other codes
 * fall to the base mapping.
 */
package br.com.ralratro.mbleitornf.conexao;

import android.content.Context;

import br.com.ralratro.mbleitornf.R;
import br.com.ralratro.mbleitornf.crypt.MBLAssinaturaDigital;
import br.com.ralratro.mbleitornf.modelo.MBLMetadadosNota;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MBLConexaoConsultarMetadados
        extends MBLConexao
{

    /**
     * JSON keys of the request body.
     */
    private final String VALUE_URL           = "url";
    private final String VALUE_PLATAFORMA    = "plataforma";
    private final String VALUE_HOST          = "host";
    private       String assinatura;
    private       String idAssinatura;
    private       String apiKey;
    private       String url;
    private       String tipo;

    public MBLConexaoConsultarMetadados(
            Context context,
            MBLConexaoListener listener,
            String url,
            String apiKey
    )
    {
        super( context, listener );
        this.url = url;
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

    public String getParametros()
            throws UnsupportedEncodingException, JSONException
    {
        JSONObject parametros = new JSONObject();

        parametros.put( VALUE_URL, this.url );
        parametros.put( VALUE_PLATAFORMA, "android" );
        parametros.put( VALUE_HOST, this.context.getApplicationContext().getPackageName() );

        return new String( parametros.toString().getBytes(), getEncoding() );
    }

    public String getTipo()
    {
        return this.tipo;
    }

    /**
     * Path appended after getBaseUrl, prefixed with the environment string resource.
     */
    public String getUrl()
    {
        String url = "";

        url += context.getString( R.string.mbl_ambiente );
        url += "api/v2/url_meta.json";

        return url;
    }

    /**
     * The base class calls this before reading the body, so both signature fields are set by the
     * time trataResposta runs. A missing header leaves the earlier value in place.
     */
    @Override
    public void trataHeader( Map<String, List<String>> header )
    {
        super.trataHeader( header );

        List assinaturaLista = header.get( "mb-signature" );
        List idAssinaturaLista = header.get( "mb-signature-id" );

        if ( assinaturaLista != null && !assinaturaLista.isEmpty() )
        {
            this.assinatura = ( String ) assinaturaLista.get( 0 );
        }

        if ( idAssinaturaLista != null && !idAssinaturaLista.isEmpty() )
        {
            this.idAssinatura = ( String ) idAssinaturaLista.get( 0 );
        }
    }

    /**
     * With an invalid signature this returns null without throwing, so doInBackground still
     * reports success and getResultado is null.
     */
    public Object trataResposta( String response )
            throws JSONException
    {
        Object resposta = null;

        boolean assinaturaValida = MBLAssinaturaDigital.isAssinaturaValida(
                this.context,
                this.assinatura,
                this.idAssinatura,
                response
        );

        if ( assinaturaValida )
        {
            JSONObject metadadosNota = new JSONObject( response );
            MBLMetadadosNota mbl = new MBLMetadadosNota( metadadosNota );
            mbl.setUrlPrincipal( this.url );

            return mbl;
        }

        return resposta;
    }

    /**
     * 403 is checked first; every other code goes to the base mapping.
     */
    public void tratarErro( int statusCode, String response )
            throws MBLErroConexaoException, JSONException
    {
        if ( statusCode == 403 )
        {
            throw new MBLErroConexaoException( this.context, -403 );
        }

        super.tratarErro( statusCode, response );
    }

}
