/*
 * Holds note metadata read from JSON (a type string and an ordered list of URL entries, each a URL
 * plus a post-script) and steps through those URLs one at a time with a cursor. The JSON
 * constructors turn missing, null or empty fields into empty strings. setUrls resets the cursor so
 * getUrlAtual starts at the first entry. proximoIndex moves the cursor forward and stops at the
 * last entry, while getTentativaAtual reports its position counting from one. Both classes are
 * Parcelable so they can be passed between Android components.
 */
package br.com.ralratro.mbleitornf.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBLMetadadosNota implements Parcelable {

    private final String VALUE_TIPO = "tipo";
    private final String VALUE_URLS = "urls";

    private String tipo;
    private String urlPrincipal;
    private ArrayList<URLMetadados> urls;
    /**
     * Cursor into urls, kept between 0 and urls.size() - 1 by proximoIndex; it is not written to
     * the Parcel, so a copy read back from one starts at 0.
     */
    private int indexUrlAtual;

    /**
     * Counts the entries after the first one: three URLs give 2, and an empty list gives -1.
     */
    public int getAlternativasTotais() {
        return this.urls.size() - 1;
    }
    public int getIndexUrlAtual(){
        return this.indexUrlAtual;
    }
    public int getTentativaAtual() {
        return this.indexUrlAtual + 1;
    }
    public String getTipo() {
        return tipo;
    }
    /**
     * Throws IndexOutOfBoundsException when urls is empty, because index 0 does not exist.
     */
    public URLMetadados getUrlAtual() {
        return this.urls.get(indexUrlAtual);
    }
    public String getUrlPrincipal() {
        return urlPrincipal;
    }
    public ArrayList<URLMetadados> getUrls() {
        return urls;
    }
    /**
     * With three URLs the cursor goes 0, 1, 2 and then stays at 2; with an empty list the check 0
     * < -1 fails, so the cursor never moves.
     */
    public void proximoIndex(){
        if (getIndexUrlAtual() < getAlternativasTotais()){
            this.indexUrlAtual++;
        }
    }
    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
    public void setUrlPrincipal(String urlPrincipal) {
        this.urlPrincipal = urlPrincipal;
    }
    public void setUrls(ArrayList<URLMetadados> urls) {
        this.urls = urls;
        this.indexUrlAtual = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tipo);
        dest.writeString(this.urlPrincipal);
        dest.writeTypedList(this.urls);
    }
    public MBLMetadadosNota(Parcel in) {
        this.tipo = in.readString();
        this.urlPrincipal = in.readString();
        this.urls = new ArrayList<>();
        in.readTypedList(this.urls, URLMetadados.CREATOR);
    }
    public static final Creator<MBLMetadadosNota> CREATOR = new Creator<MBLMetadadosNota>() {
        @Override
        public MBLMetadadosNota createFromParcel(Parcel in) {
            return new MBLMetadadosNota(in);
        }
        @Override
        public MBLMetadadosNota[] newArray(int size) {
            return new MBLMetadadosNota[size];
        }
    };

    public MBLMetadadosNota(JSONObject jo) throws JSONException {
        if (jo.isNull(VALUE_TIPO) || jo.getString(VALUE_TIPO).isEmpty()) {
            this.setTipo("");
        } else {
            this.setTipo(jo.getString(VALUE_TIPO));
        }
        ArrayList<URLMetadados> metaData = new ArrayList<>();
        // getString on an array returns its text form, so an empty array passes this check and the
        // loop simply adds nothing.
        if (!jo.isNull(VALUE_URLS) && !jo.getString(VALUE_URLS).isEmpty()) {
            JSONArray url_metadata = jo.getJSONArray(VALUE_URLS);
            for (int i=0;i<url_metadata.length();i++){
                metaData.add(new URLMetadados(url_metadata.getJSONObject(i)));
            }
        }
        this.setUrls(metaData);
    }

    public static class URLMetadados implements Parcelable {

        private final String VALUE_URL = "url";
        private final String VALUE_POST_SCRIPT = "post_script";

        private String url;
        private String postScript;

        public String getPostScript() {
            return postScript;
        }
        public String getUrl() {
            return url;
        }
        public void setPostScript(String postScript) {
            this.postScript = postScript;
        }
        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // URLMetadados(Parcel) reads url first and then postScript, matching this write order.
            dest.writeString(this.url);
            dest.writeString(this.postScript);
        }
        public URLMetadados(Parcel in) {
            this.url = in.readString();
            this.postScript = in.readString();
        }
        public static final Creator<URLMetadados> CREATOR = new Creator<URLMetadados>() {
            @Override
            public URLMetadados createFromParcel(Parcel in) {
                return new URLMetadados(in);
            }
            @Override
            public URLMetadados[] newArray(int size) {
                return new URLMetadados[size];
            }
        };

        /**
         * Missing, null or empty keys become empty strings, so the getters return "" instead of
         * null for input parsed from JSON.
         */
        public URLMetadados(JSONObject jo) throws JSONException {
            if (jo.isNull(VALUE_URL) || jo.getString(VALUE_URL).isEmpty()) {
                this.setUrl("");
            } else {
                this.setUrl(jo.getString(VALUE_URL));
            }

            if (jo.isNull(VALUE_POST_SCRIPT) || jo.getString(VALUE_POST_SCRIPT).isEmpty()) {
                this.setPostScript("");
            } else {
                this.setPostScript(jo.getString(VALUE_POST_SCRIPT));
            }
        }
    }

}
