/*
 * A marker interface that dialog hosts must implement.
 */
package br.com.ralratro.mbframeworkestacionamento;

public interface ValidadeCartaoDialogListener {

}
