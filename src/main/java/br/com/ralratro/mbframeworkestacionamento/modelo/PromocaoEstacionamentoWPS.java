/*
 * Describes a parking promotion or coupon, built from a JSON object with camel-case keys, from a
 * Parcel, or empty and filled through setters. Money amounts arrive from JSON as integer cents and
 * are stored as float units through the int setter overloads. The expiry arrives as epoch
 * milliseconds and becomes a Date, with 0 meaning no date. Identity is the promotion id alone,
 * used by both equals and hashCode, and writeToParcel and readFromParcel must list fields in the
 * same order.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PromocaoEstacionamentoWPS implements Parcelable {
	private static final String CUPOM = "CUPOM";

	public static final String DESCONTO_MUDANCA_TARIFA = "MUDANCA_TARIFA";

	public static final String PROMOCAO_ESTACIONAMENTO = "promocaoEstacionamentoWPS";

	/**
	 * Android reads this field by name when unparcelling.
	 */
	public static final Parcelable.Creator< PromocaoEstacionamentoWPS > CREATOR = new PromocaoEstacionamentoWPSCreator();

	private final static String SYSTEM_ID = "systemId";
	private final static String BANDEIRA = "bandeira";
	private final static String DESCRICAO = "descricao";
	private final static String IMAGEM = "imagem";
	private final static String REGULAMENTO = "regulamento";
	private final static String TIPO_DESCONTO = "tipoDesconto";
	private final static String TIPO_PROMOCAO = "tipoPromocao";
	private final static String TITULO = "titulo";
	private final static String VALIDADE = "validade";
	private final static String VALOR_ALVO = "valorAlvo";
	private final static String VALOR_DESCONTO = "valorDesconto";

	private Date dataValidade;
	private float valorAlvo;
	private float valorDesconto;

	private int idPromocao;
	private String bandeira;
	private String descricao;
	private String imagem;
	private String regulamento;
	private String tipoDesconto;
	private String tipoPromocao;
	private String titulo;

	/**
	 * Strings start empty rather than null; the id stays 0 and the expiry date null.
	 */
	public PromocaoEstacionamentoWPS() {
		this.bandeira = "";
		this.descricao = "";
		this.imagem = "";
		this.regulamento = "";
		this.tipoDesconto = "";
		this.tipoPromocao = "";
		this.titulo = "";
	}

	public PromocaoEstacionamentoWPS( Parcel in ) {
		readFromParcel( in );
	}

	/**
	 * Every key is optional: an absent or JSON null value gives 0, an empty string or no date. A
	 * present value that cannot be read as the needed type still throws JSONException from the
	 * typed getter.
	 */
	public PromocaoEstacionamentoWPS( JSONObject json ) throws JSONException {
		if( !json.isNull( SYSTEM_ID ) ) {
			this.idPromocao = json.getInt( SYSTEM_ID );
		} else {
			this.idPromocao = 0;
		}

		if( !json.isNull( BANDEIRA ) ) {
			this.bandeira = json.getString( BANDEIRA );
		} else {
			this.bandeira = "";
		}

		if( !json.isNull( DESCRICAO ) ) {
			this.descricao = json.getString( DESCRICAO );
		} else {
			this.descricao = "";
		}

		if( !json.isNull( IMAGEM ) ) {
			this.imagem = json.getString( IMAGEM );
		} else {
			this.imagem = "";
		}

		if( !json.isNull( REGULAMENTO ) ) {
			this.regulamento = json.getString( REGULAMENTO );
		} else {
			this.regulamento = "";
		}

		if( !json.isNull( TIPO_DESCONTO ) ) {
			this.tipoDesconto = json.getString( TIPO_DESCONTO );
		} else {
			this.tipoDesconto = "";
		}

		if( !json.isNull( TIPO_PROMOCAO ) ) {
			this.tipoPromocao = json.getString( TIPO_PROMOCAO );
		} else {
			this.tipoPromocao = "";
		}

		if( !json.isNull( TITULO ) ) {
			this.titulo = json.getString( TITULO );
		} else {
			this.titulo = "";
		}

		if( !json.isNull( VALIDADE ) ) {
			setDataValidade( json.getLong( VALIDADE ) );
		} else {
			// 0 leaves dataValidade at its default null.
			setDataValidade( 0l );
		}

		if( !json.isNull( VALOR_ALVO ) ) {
			// json.getInt returns an int, so the cents overload runs: 1500 becomes 15.0.
			setValorAlvo( json.getInt( VALOR_ALVO ) );
		} else {
			setValorAlvo( 0 );
		}

		if( !json.isNull( VALOR_DESCONTO ) ) {
			setValorDesconto( json.getInt( VALOR_DESCONTO ) );
		} else {
			setValorDesconto( 0 );
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals( Object object ) {
		if( this == object ) return true;
		if( object == null ) return false;
		if( getClass() != object.getClass() ) return false;
		PromocaoEstacionamentoWPS lhs = (PromocaoEstacionamentoWPS) object;

		return this.idPromocao == lhs.idPromocao;

	}

	@Override
	public int hashCode() {
		// Matches equals: the id itself is the hash, so equal promotions always hash alike.
		return this.idPromocao;
	}

	public String getBandeira() {
		return bandeira;
	}

	public Date getDataValidade() {
		return dataValidade;
	}

	public String getDescricao() {
		return descricao;
	}

	public int getIdPromocao() {
		return idPromocao;
	}

	public String getImagem() {
		return imagem;
	}

	public String getRegulamento() {
		return regulamento;
	}

	public String getTipoDesconto() {
		return tipoDesconto;
	}

	public String getTipoPromocao() {
		return tipoPromocao;
	}

	public String getTitulo() {
		return titulo;
	}

	public float getValorAlvo() {
		return valorAlvo;
	}

	public float getValorDesconto() {
		return valorDesconto;
	}

	/**
	 * Exact, case-sensitive match of tipoPromocao against CUPOM.
	 */
	public boolean isCupom() {
		return CUPOM.equals( this.tipoPromocao );
	}

	private void readFromParcel( Parcel parcel ) {
		this.idPromocao = parcel.readInt();
		this.bandeira = parcel.readString();
		this.descricao = parcel.readString();
		this.imagem = parcel.readString();
		this.regulamento = parcel.readString();
		this.tipoDesconto = parcel.readString();
		this.tipoPromocao = parcel.readString();
		this.titulo = parcel.readString();
		// A null date was written as 0, so 0 is read back as null.
		long validade = parcel.readLong();
		this.dataValidade = ( validade == 0l ) ? null : new Date( validade );
		this.valorAlvo = parcel.readFloat();
		this.valorDesconto = parcel.readFloat();
	}

	public void setBandeira( String bandeira ) {
		this.bandeira = bandeira;
	}

	/**
	 * Zero means no date and leaves the current value in place rather than clearing it.
	 */
	public void setDataValidade( long milliseconds ) {
		if( milliseconds != 0l ) {
			this.dataValidade = new Date( milliseconds );
		}
	}

	public void setDescricao( String descricao ) {
		this.descricao = descricao;
	}

	public void setIdPromocao( int idPromocao ) {
		this.idPromocao = idPromocao;
	}

	public void setImagem( String imagem ) {
		this.imagem = imagem;
	}

	public void setRegulamento( String regulamento ) {
		this.regulamento = regulamento;
	}

	public void setTipoDesconto( String tipoDesconto ) {
		this.tipoDesconto = tipoDesconto;
	}

	public void setTipoPromocao( String tipoPromocao ) {
		this.tipoPromocao = tipoPromocao;
	}

	public void setTitulo( String titulo ) {
		this.titulo = titulo;
	}

	public void setValorAlvo( float valorAlvo ) {
		this.valorAlvo = valorAlvo;
	}

	/**
	 * Converts integer cents to units: 250 becomes 2.5. Passing an int literal such as 0 selects
	 * this overload, not the float one.
	 */
	public void setValorAlvo( int valorAlvo ) {
		this.valorAlvo = (float) valorAlvo / 100;
	}

	public void setValorDesconto( float valorDesconto ) {
		this.valorDesconto = valorDesconto;
	}

	/**
	 * Same cents conversion as setValorAlvo(int): 1000 becomes 10.0.
	 */
	public void setValorDesconto( int valorDesconto ) {
		this.valorDesconto = (float) valorDesconto / 100;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		// The order must match readFromParcel field for field.
		out.writeInt( this.idPromocao );
		out.writeString( this.bandeira );
		out.writeString( this.descricao );
		out.writeString( this.imagem );
		out.writeString( this.regulamento );
		out.writeString( this.tipoDesconto );
		out.writeString( this.tipoPromocao );
		out.writeString( this.titulo );
		// A null date is written as 0, which readFromParcel turns back into null.
		out.writeLong( ( this.dataValidade == null ) ? 0 : this.dataValidade.getTime() );
		out.writeFloat( this.valorAlvo );
		out.writeFloat( this.valorDesconto );
	}
}
