/*
 * Holds a coupon's id, discount id, title, description, image URL and end date, and moves it
 * across Android components as a Parcel. A positive discount id can be turned into a minimal
 * PromocaoEstacionamentoWPS.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public class MBCupomEstacionamentoWPS implements Parcelable {

    private String idCupom;
    private int idDescontoWps;
    private String titulo;
    private String descricao;
    private String urlImagem;
    private String dataFim;

    public static final String CUPOM = "cupom";

    public static final Parcelable.Creator<MBCupomEstacionamentoWPS> CREATOR = new CupomEstacionamentoWPSCreator();

    public MBCupomEstacionamentoWPS() {
    }

    /**
     * Fields are read back in the same order writeToParcel writes them.
     */
    public MBCupomEstacionamentoWPS(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDataFim() {
        return dataFim;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getIdCupom() {
        return idCupom;
    }

    public int getIdDescontoWps() {
        return idDescontoWps;
    }

    /**
     * Returns a promotion only when idDescontoWps is above zero: 15 gives a promotion with id 15
     * and this coupon's title, while 0 or a negative id gives null; its other fields keep their
     * defaults.
     */
    public PromocaoEstacionamentoWPS getPromocaoDoCupomSeHouver() {
        if (getIdDescontoWps() > 0) {
            PromocaoEstacionamentoWPS promo = new PromocaoEstacionamentoWPS();
            promo.setIdPromocao(getIdDescontoWps());
            promo.setTitulo(this.getTitulo());
            return promo;
        }
        return null;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getUrlImagem() {
        return urlImagem;
    }

    /**
     * The read order is string, int, then four strings, and it must stay in step with
     * writeToParcel or fields shift into the wrong slots.
     */
    private void readFromParcel(Parcel p) {
        setIdCupom(p.readString());
        setIdDescontoWps(p.readInt());
        setTitulo(p.readString());
        setDescricao(p.readString());
        setUrlImagem(p.readString());
        setDataFim(p.readString());
    }

    public void setDataFim(String dataFim) {
        this.dataFim = dataFim;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setIdCupom(String idCupom) {
        this.idCupom = idCupom;
    }

    public void setIdDescontoWps(int idDescontoWps) {
        this.idDescontoWps = idDescontoWps;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setUrlImagem(String urlImagem) {
        this.urlImagem = urlImagem;
    }

    /**
     * Any change to this write order must be mirrored in readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idCupom);
        dest.writeInt(this.idDescontoWps);
        dest.writeString(this.titulo);
        dest.writeString(this.descricao);
        dest.writeString(this.urlImagem);
        dest.writeString(this.dataFim);
    }
}
