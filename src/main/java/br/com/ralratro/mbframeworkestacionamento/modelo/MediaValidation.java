/*
 * Holds a media validation record built from a JSON object whose Portuguese keys are read one by
 * one, with a missing or null key replaced by an empty string or zero. It also travels between
 * Android components as a Parcelable. writeToParcel flattens the five fields in a fixed order, and
 * readFromParcel, called from the Parcel constructor, reads them back in that same order, so the
 * two methods must change together.
 */
package br.com.ralratro.mbframeworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaValidation implements Parcelable {

	public String integrationId;
	public int status;
	public String mediaId;
	public String validationUrl;
	public ParkingSession media;

	public MediaValidation() {}

	public MediaValidation(JSONObject jSONObject) throws JSONException {

		// The nested session is created even when no media id is present, so media is never null
		// after JSON parsing. Its only input is the media id, which is copied into both it and
		// this object.
		setMedia(new ParkingSession());

		if(!jSONObject.isNull("identificacaoMidia")) {
			media.setMediaId(jSONObject.getString("identificacaoMidia"));
			setMediaId(jSONObject.getString("identificacaoMidia"));
		} else {
			setMediaId("");
		}

		if(!jSONObject.isNull("identificacaoIntegracao")) {
			setIntegrationId(jSONObject.getString("identificacaoIntegracao"));
		} else {
			setIntegrationId("");
		}

		if(!jSONObject.isNull("urlParaValidacao")) {
			setValidationUrl(jSONObject.getString("urlParaValidacao"));
		} else {
			setValidationUrl("");
		}

		if(!jSONObject.isNull("status")) {
			setStatus(jSONObject.getInt("status"));
		} else {
			setStatus(0);
		}

	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final void setValidationUrl(String validationUrl) {
		this.validationUrl = validationUrl;
	}

	public final void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public final void setIntegrationId(String integrationId) {
		this.integrationId = integrationId;
	}

	public final void setMedia(ParkingSession media) {
		this.media = media;
	}

	// Métodos da interface Parcelable.

	/**
	 * Construtor utilizado para receber dados, a partir de um pacote.
	 */
	public MediaValidation(Parcel packageData) {
		readFromParcel(packageData);
	}

	/**
	 * Implementação do método que retorna a descrição do conteúdo.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Implementação do método que escreve os dados em um pacote.
	 */
	@Override
	public void writeToParcel(Parcel packageData, int arg1) {
		packageData.writeString(integrationId);
		packageData.writeInt(status);
		packageData.writeString(mediaId);
		packageData.writeString(validationUrl);
		// The caller's flags are passed on to the nested session, which is written last and so
		// must also be read last.
		packageData.writeParcelable(media, arg1);
	}

	/**
	 * Implementação do <i>Creator</i> que cria os objetos, já populados com os dados de um pacote.
	 */
	public static final Creator<MediaValidation> CREATOR = new MediaValidationCreator();

	public void readFromParcel(Parcel packageData) {
		this.integrationId = packageData.readString();
		this.status = packageData.readInt();
		this.mediaId = packageData.readString();
		this.validationUrl = packageData.readString();
		// The session's own class loader is given so the Parcel can find the ParkingSession
		// Creator when rebuilding it.
		this.media = packageData.readParcelable(ParkingSession.class.getClassLoader());
	}
	
}
