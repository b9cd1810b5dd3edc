/*
 * Holds a parking promotion's code, title, description, rules, target value and single-note flag,
 * built either from a JSON object or from a Parcel. Setters are private, so values are fixed once
 * one of the two constructors has run. writeToParcel and the Parcel constructor use one field
 * order so instances survive passing between Android components.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PromocaoEstacionamentoLinkc implements Parcelable {

    private int idPromocao;
    private String titulo;
    private String descricao;
    private String regulamento;
    /**
     * Both constructors assign a non-null value, which writeToParcel relies on when it unboxes for
     * writeDouble.
     */
    private Double valorAlvo;
    private boolean apenasUmaNota;
    private static final String VALUE_CODIGO = "codigo";
    private static final String VALUE_TITULO = "titulo";
    private static final String VALUE_DESCRICAO = "descricao";
    private static final String VALUE_REGULAMENTO = "regulamento";
    private static final String VALUE_VALOR_ALVO = "valor_alvo";
    private static final String VALUE_APENAS_UMA_NOTA = "apenas_uma_nota";
    public static final String PROMOCAO_ESTACIONAMENTO = "promocaoEstacionamentoLinkc";
    public static final Creator<PromocaoEstacionamentoLinkc> CREATOR = new PromocaoEstacionamentoLinkcCreator();

    /**
     * isNull is true for a missing key as well as for JSON null, so absent fields get defaults of
     * 0, "", 0.0 and false; {"codigo":3} gives id 3, empty texts, target 0.0 and false.
     */
    public PromocaoEstacionamentoLinkc(JSONObject json) throws JSONException {
        if (!json.isNull(VALUE_CODIGO)) {
            this.setIdPromocao(json.getInt(VALUE_CODIGO));
        } else {
            this.setIdPromocao(0);
        }
        if (!json.isNull(VALUE_TITULO)) {
            this.setTitulo(json.getString(VALUE_TITULO));
        } else {
            this.setTitulo("");
        }
        if (!json.isNull(VALUE_DESCRICAO)) {
            this.setDescricao(json.getString(VALUE_DESCRICAO));
        } else {
            this.setDescricao("");
        }
        if (!json.isNull(VALUE_REGULAMENTO)) {
            this.setRegulamento(json.getString(VALUE_REGULAMENTO));
        } else {
            this.setRegulamento("");
        }
        if (!json.isNull(VALUE_VALOR_ALVO)) {
            this.setValorAlvo(json.getDouble(VALUE_VALOR_ALVO));
        } else {
            this.setValorAlvo(0.0);
        }
        if (!json.isNull(VALUE_APENAS_UMA_NOTA)) {
            this.setApenasUmaNota(json.getBoolean(VALUE_APENAS_UMA_NOTA));
        } else {
            this.setApenasUmaNota(false);
        }
    }

    /**
     * The read order is int, three strings, a double, then a byte, matching writeToParcel; any
     * nonzero byte reads as true.
     */
    public PromocaoEstacionamentoLinkc(Parcel p) {
        setIdPromocao(p.readInt());
        setTitulo(p.readString());
        setDescricao(p.readString());
        setRegulamento(p.readString());
        setValorAlvo(p.readDouble());
        setApenasUmaNota(p.readByte() != 0);
    }

    private void setApenasUmaNota(boolean apenasUmaNota) {
        this.apenasUmaNota = apenasUmaNota;
    }

    private void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    private void setIdPromocao(int idPromocao) {
        this.idPromocao = idPromocao;
    }

    private void setRegulamento(String regulamento) {
        this.regulamento = regulamento;
    }

    private void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    private void setValorAlvo(Double valorAlvo) {
        this.valorAlvo = valorAlvo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescricao() {
        return descricao;
    }

    public int getIdPromocao() {
        return idPromocao;
    }

    public String getRegulamento() {
        return regulamento;
    }

    public String getTitulo() {
        return titulo;
    }

    public Double getValorAlvo() {
        return valorAlvo;
    }

    public boolean isApenasUmaNota() {
        return apenasUmaNota;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getIdPromocao());
        dest.writeString(this.getTitulo());
        dest.writeString(this.getDescricao());
        dest.writeString(this.getRegulamento());
        dest.writeDouble(this.getValorAlvo());
        // The boolean is stored as a byte of 1 or 0 because it is read back with readByte.
        dest.writeByte((byte) (this.isApenasUmaNota() ? 1 : 0));
    }
}
