/*
 * Base for HTTP calls run on an AsyncTask: a subclass supplies the URL parts, method, headers,
 * body and response parsing, and this class runs the request in the background. enviaHttp opens
 * the instrumented connection, writes the body for methods other than GET and DELETE, reads the
 * status and headers, then either decodes the body or hands the error body to tratarErro.
 * doInBackground turns every failure into an MBLErroConexaoException with a negative code, stored
 * in erro. onPostExecute then reports success or error to the listener on the UI thread. Status
 * code, response text, cookie, body and result are kept in fields so listeners can read them from
 * the finished task.
 */
package br.com.ralratro.mbleitornf.conexao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

public abstract class MBLConexao
        extends AsyncTask<Void, Void, Integer>
{
    private static final int           CONEXAO_RETORNOU_COM_SUCESSO = 0;
    /**
     * Connect timeout in milliseconds (60 s); the read timeout below is 120 s.
     */
    public static final  int           CONNECT_TIMEOUT              = 60000;
    public static final  String        HTTP_UTF_8                   = "UTF-8";
    public static final  int           MAX_STALE_DEFAULT            = 2419200;
    public static final  int           READ_TIMEOUT                 = 120000;
    public               Context       context;
    private              String        cookie;
    private              MBLConexaoListener listener;
    private              MBLErroConexaoException erro;
    private              String        parametros;
    private              String        response;
    private              Object        resultado;
    /**
     * Remains 0 when no response code was ever read, such as when the connection fails before a
     * reply.
     */
    private              Integer       statusCode                   = 0;

    public MBLConexao ( Context context, MBLConexaoListener listener )
    {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Steps run in a fixed order: configure, set headers, write the body, read the status, read
     * the headers, then read the body. Between steps a cancelled task is aborted with code -800.
     * Returns the decoded body for the success codes; for all other codes it throws, either from
     * tratarErro or with a plain Exception.
     */
    private String enviaHttp () throws Exception
    {
        HttpURLConnection conexao        = null;
        InputStream       entrada        = null;
        String            resposta       = "";

        try
        {
            conexao = ( HttpURLConnection ) FirebasePerfUrlConnection.instrument( new URL(
                    getUrlCompleta() ).openConnection() );

            if ( conexao == null )
            {
                throw new Exception( "Objeto da conexão está nulo." );
            }

            // Headers and the request method have to be set before getOutputStream or
            // getResponseCode, because those calls start the request.
            conexao.setConnectTimeout( CONNECT_TIMEOUT );
            conexao.setReadTimeout( READ_TIMEOUT );
            conexao.setDoInput( true );
            conexao.setRequestMethod( getMethod() );
            conexao.setUseCaches( true );

            preencherHttpHeaders( conexao );

            interromperConexaoSeCancelada();

            // GET and DELETE go out without a body; every other method gets the text from
            // preencherRequesBody.
            if ( getMethod().equals( "GET" ) || getMethod().equals( "DELETE" ) )
            {
                conexao.setDoOutput( false );
            }
            else
            {
                conexao.setDoOutput( true );
                interromperConexaoSeCancelada();
                OutputStream saida = conexao.getOutputStream();
                preencherRequesBody( saida );
            }

            interromperConexaoSeCancelada();

            try
            {
                // If this read throws, the code is read a second time. Only 401 lets the flow go
                // on to the error handling below; any other code rethrows the original
                // IOException.
                statusCode = conexao.getResponseCode();
            }
            catch ( IOException e )
            {
                statusCode = conexao.getResponseCode();

                if ( statusCode != 401 )
                {
                    throw e;
                }
            }

            // Runs before the body is parsed, so subclasses can capture headers such as signatures
            // that trataResposta needs.
            trataHeader( conexao.getHeaderFields() );

            interromperConexaoSeCancelada();

            // Only 200, 201, 203 and 208 count as success. For example, 404 reads the error body
            // and tratarErro throws code -404. A code tratarErro does not map, such as 302,
            // reaches the plain Exception, which doInBackground turns into -500.
            if ( statusCode != 200 && statusCode != 203 && statusCode != 201 && statusCode != 208 )
            {
                // Without an error body an empty stream is used, so response becomes "" instead of
                // null.
                entrada = conexao.getErrorStream() != null
                        ? new BufferedInputStream( conexao.getErrorStream(), 8192 )
                        : new ByteArrayInputStream( new byte[0] );

                this.response = converteStreamEmString( entrada );

                tratarErro( statusCode, this.response );

                throw new Exception();
            }
            else
            {
                entrada = new BufferedInputStream( conexao.getInputStream(), 8192 );

                resposta = converteStreamEmString( entrada );
            }
        }
        finally
        {
            // Runs on success and on every throw, so the stream is closed and the connection
            // released on each path.
            if ( entrada != null )
            {
                entrada.close();
            }

            if ( conexao != null )
            {
                conexao.disconnect();
            }
        }

        return resposta;
    }

    private void interromperConexaoSeCancelada ()
            throws MBLErroConexaoException
    {
        if ( isCancelled() )
        {
            throw new MBLErroConexaoException( this.context, -800 );
        }
    }

    /**
     * Reads the first two bytes as a little-endian value and compares it with the gzip magic
     * number (bytes 0x1f then 0x8b). The caller must make sure there are at least two bytes.
     */
    private boolean isGZipped ( byte[] b )
    {
        int magicInt = ( b[0] & 0xff ) | ( ( b[1] << 8 & 0xff00 ) );

        return GZIPInputStream.GZIP_MAGIC == magicInt;
    }

    /**
     * With a null header map from getHeaders, no extra request properties are set.
     */
    private void preencherHttpHeaders ( HttpURLConnection connection )
    {
        if ( connection != null )
        {
            Map<String, String> headers = getHeaders();

            if ( headers != null )
            {
                Set<Map.Entry<String, String>> entries = headers.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entries.iterator();

                while ( iterator.hasNext() )
                {

                    Map.Entry<String, String> entry = iterator.next();

                    connection.setRequestProperty( ( String ) entry.getKey(),
                            ( String ) entry.getValue() );
                }
            }
        }
    }

    /**
     * "connectivity" is the Context.CONNECTIVITY_SERVICE name. Only called after an IOException,
     * to tell no network (-1000) apart from a server-side failure (-500).
     */
    private boolean temInternet ()
    {
        ConnectivityManager cm          = ( ConnectivityManager ) this.context.getSystemService(
                "connectivity" );
        NetworkInfo         networkInfo = cm.getActiveNetworkInfo();

        return ( networkInfo != null ) && ( networkInfo.isConnected() );
    }

    /**
     * Clearing the listener keeps onPostExecute from reporting anything. cancel(true) interrupts
     * the worker thread and makes the cancellation checks in enviaHttp throw -800.
     */
    public void cancelar ()
    {
        if ( this.listener != null )
        {
            this.listener = null;
        }

        cancel( true );
    }

    /**
     * Buffers the whole stream first so the gzip signature can be checked. Gzip data is
     * decompressed and decoded as UTF-8. Other data is read line by line with the platform default
     * charset and the lines are joined without separators, so "a\nb" becomes "ab".
     */
    public String converteStreamEmString ( InputStream inputStream )
            throws IOException
    {
        ByteArrayOutputStream bruto = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int lidos;
        while ( ( lidos = inputStream.read( buffer ) ) != -1 )
        {
            bruto.write( buffer, 0, lidos );
        }

        byte[]  dados    = bruto.toByteArray();
        // Requires two bytes before the gzip check, so an empty or one-byte body goes straight to
        // the text path.
        boolean isGzip   = ( dados.length >= 2 ) && ( isGZipped( dados ) );

        if ( isGzip )
        {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( dados );
            InputStream          inStream             = new GZIPInputStream( byteArrayInputStream );

            return converteStreamEmString( inStream, HTTP_UTF_8 );
        }

        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader( new ByteArrayInputStream( dados ) ) );
        StringBuilder  stringBuilder  = new StringBuilder();

        String line = null;
        while ( ( line = bufferedReader.readLine() ) != null )
        {
            stringBuilder.append( line );
        }

        return stringBuilder.toString();
    }

    /**
     * Copies the stream one byte at a time and decodes it with the given charset; on an
     * IOException it prints the trace and returns null.
     */
    private String converteStreamEmString ( InputStream inputStream,
                                            String charset )
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i;
            while ( ( i = inputStream.read() ) != -1 )
            {
                baos.write( i );
            }

            baos.close();

            return new String( baos.toByteArray(), charset );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        return null;
    }

    public abstract String getBaseUrl ();

    public String getCookie ()
    {
        return this.cookie;
    }

    public String getEncoding ()
    {
        return "UTF-8";
    }

    public MBLErroConexaoException getErro ()
    {
        return this.erro;
    }

    /**
     * Default of null means no extra headers; subclasses override it to add keys and content type.
     */
    public Map<String, String> getHeaders ()
    {
        return null;
    }

    public abstract String getMethod ();

    public abstract String getParametros ()
            throws UnsupportedEncodingException, JSONException;

    /**
     * Returns the body last written by preencherRequesBody, or "" when no body was sent.
     */
    public String getParametrosString ()
    {
        if ( this.parametros != null )
        {
            return this.parametros;
        }

        return "";
    }

    public String getResponse ()
    {
        if ( this.response != null )
        {
            return this.response;
        }

        return "";
    }

    public Object getResultado ()
    {
        return this.resultado;
    }

    public int getStatusCode ()
    {
        return this.statusCode;
    }

    public abstract String getUrl ();

    /**
     * Plain concatenation of getBaseUrl and getUrl with no separator added, so the two parts must
     * already join correctly.
     */
    public String getUrlCompleta ()
    {
        String url = "";

        url += getBaseUrl();
        url += getUrl();

        return url;
    }

    /**
     * An AsyncTask runs only once, so a second call on the same object throws; a new instance is
     * needed per request.
     */
    public void iniciar ()
    {
        execute( new Void[0] );
    }

    /**
     * When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
     * listener gets no callback.
     */
    public void onCancelled ()
    {
    }

    /**
     * Writes nothing and leaves the output stream open when getParametros returns null. Otherwise
     * it keeps the text in parametros, writes it in getEncoding(), and closes both the writer and
     * the stream.
     */
    public void preencherRequesBody ( OutputStream outputStream )
            throws IOException, JSONException
    {
        if ( getParametros() != null )
        {
            this.parametros = getParametros();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter( outputStream, getEncoding()) );

            writer.write( this.parametros );
            writer.flush();
            writer.close();

            outputStream.close();
        }
    }

    public void setListener ( MBLConexaoListener listener )
    {
        this.listener = listener;
    }

    /**
     * Keeps only the first Set-Cookie value, and only when the header is present; an earlier
     * cookie stays when the response sends none.
     */
    public void trataHeader ( Map<String, List<String>> header )
    {
        List cookieHeader = ( List ) header.get( "Set-Cookie" );

        if ( ( cookieHeader != null ) && ( cookieHeader.size() > 0 ) )
        {
            this.cookie = ( ( String ) cookieHeader.get( 0 ) );
        }
    }

    public abstract Object trataResposta ( String paramString )
            throws JSONException;

    /**
     * Maps 401, 404 and 500 to exceptions with the same codes negated. Other codes return normally
     * and end as -500 through enviaHttp's plain Exception. Subclasses add codes before delegating
     * here.
     */
    public void tratarErro ( int statusCode, String response )
            throws MBLErroConexaoException, JSONException
    {
        if ( statusCode == 401 )
        {
            throw new MBLErroConexaoException( this.context, -401 );
        }

        if ( statusCode == 404 )
        {
            throw new MBLErroConexaoException( this.context, -404 );
        }

        if ( statusCode == 500 )
        {
            throw new MBLErroConexaoException( this.context, -500 );
        }
    }

    /**
     * Runs on the worker thread. Returns 0 after the body has been parsed, and -1 after storing
     * the mapped error in erro: -1001 for JSON errors, -1002 for FileNotFoundException, -1000 or
     * -500 for other IOExceptions depending on connectivity, and -500 for everything else.
     */
    public Integer doInBackground ( Void... params )
    {
        try
        {
            this.response = enviaHttp();
            this.resultado = trataResposta( this.response );

            return Integer.valueOf( 0 );
        }
        catch ( MBLErroConexaoException e )
        {
            e.printStackTrace();
            this.erro = e;
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
            this.erro = new MBLErroConexaoException( this.context, -1001 );
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
            this.erro = new MBLErroConexaoException( this.context, -1002 );
        }
        catch ( IOException e )
        {
            e.printStackTrace();

            if ( !temInternet() )
            {
                this.erro = new MBLErroConexaoException( this.context, -1000 );
            }
            else
            {
                this.erro = new MBLErroConexaoException( this.context, -500 );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            this.erro = new MBLErroConexaoException( this.context, -500 );
        }

        return Integer.valueOf( -1 );
    }

    /**
     * Runs on the UI thread after doInBackground and dispatches on its 0 or -1 result; nothing is
     * reported once cancelar has cleared the listener.
     */
    public void onPostExecute ( Integer sucesso )
    {
        if ( this.listener != null )
        {
            if ( sucesso.intValue() == 0 )
            {
                this.listener.conexaoRetornouComSucesso( this );
            }
            else
            {
                this.listener.conexaoRetornouComErro( this );
            }
        }
    }
}
