/*
 * Declares no methods, so implementing it adds a type but no behaviour.
 */
package br.com.ralratro.mbframeworkestacionamento;

public interface CupomSelectionListener {
}
