/*
 * Shows the amount due for a parking ticket, with an optional block for the original fare, the
 * discount amount, the discount name and whether it applied or failed, plus add and remove coupon
 * controls. Callers pass a ticket and the selected coupon to bindValores or bindResumo. These pick
 * a case from the ticket's fare fields and promotion and hand formatted strings to
 * showDescontoComValores, showDescontoAplicado or showErroDesconto. Each of those sets text and
 * visibility on views cached by initViews, then calls refreshTruncation. unpaidFareWithoutDiscount
 * and unpaidFare are scaled with movePointLeft(2), so 1500 shows as 15.00, while
 * getUnpaidFareAmount is formatted as returned.
 */
package br.com.ralratro.mbframeworkestacionamento.componente;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import br.com.ralratro.mbframeworkestacionamento.ErroCupomClickListener;
import br.com.ralratro.mbframeworkestacionamento.R;
import br.com.ralratro.mbframeworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.mbframeworkestacionamento.modelo.ParkingTicket2;
import br.com.ralratro.mbframeworkestacionamento.util.CurrencyFormatter;

import java.math.BigDecimal;

public class ControleValorAPagarView extends LinearLayout {
    /**
     * Child views of the inflated layout, assigned by initViews and null until it runs. The show
     * and bind methods write to them directly.
     */
    public LinearLayout wrapperTarifaComDesconto;
    public LinearLayout wrapperSubtotal;
    public TextView valorOriginal;
    public TextView valorDesconto;
    public TextView nomeDesconto;
    public TextView descontoAplicadoInfo;
    public TextView erroDescontoInfo;
    public TextView erroPagamentoDesconto;
    public TextView valorTarifa;
    public Button verMaisButton;
    public View removerCupomLayout;
    public View adicionarCupomLayout;
    public View permiteCupomLayout;
    public View cartaoView;
    public View divisorView;


    public ControleValorAPagarView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Inflates mb_valor_a_pagar with this view as parent so its children attach here, then caches
     * them and wires the see-more click. Both constructors call it before any bind method can use
     * the fields.
     */
    public final void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mb_valor_a_pagar, this);

        wrapperTarifaComDesconto = findViewById(R.id.pagamento_wrapper_tarifa_com_desconto);
        wrapperSubtotal = findViewById(R.id.pagamento_wrapper_subtotal);
        valorOriginal = findViewById(R.id.pagamento_valor_original_ticket);
        valorDesconto = findViewById(R.id.pagamento_desconto_ticket);
        nomeDesconto = findViewById(R.id.nome_desconto);
        descontoAplicadoInfo = findViewById(R.id.infoDescontoAplicado);
        erroDescontoInfo = findViewById(R.id.info_erro_ao_aplicar_desconto);
        erroPagamentoDesconto = findViewById(R.id.erro_pagamento_desconto_ticket);
        valorTarifa = findViewById(R.id.pagamento_tarifa_ticket);
        verMaisButton = findViewById(R.id.bt_ver_mais);
        verMaisButton.setOnClickListener(this::onVerMaisClick);
        adicionarCupomLayout = findViewById(R.id.adicionar_cupom_layout);
        removerCupomLayout = findViewById(R.id.remover_cupom_layout);
        permiteCupomLayout = findViewById(R.id.permite_cupom_layout);
        cartaoView = findViewById(R.id.cartao_view);
        divisorView = findViewById(R.id.divisor_view);
    }

    public ControleValorAPagarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Shows the discount name at full length and hides the see-more button, undoing the clamp set
     * by refreshTruncation.
     */
    private void onVerMaisClick(View v) {
        nomeDesconto.setMaxLines(Integer.MAX_VALUE);
        verMaisButton.setVisibility(GONE);
    }

    public final void refreshTruncation() {
        // Posted so the line count reflects the text just set. A 4-line name is cut to 2 lines,
        // the button appears and its tag holds 4. No earlier clamp is lifted here; bindResumo does
        // that before binding.
        nomeDesconto.post(() -> {
            int linesCount = nomeDesconto.getLineCount();
            if (linesCount > 2) {
                nomeDesconto.setMaxLines(2);
                verMaisButton.setTag(linesCount);
                verMaisButton.setVisibility(VISIBLE);
            } else {
                verMaisButton.setVisibility(GONE);
            }
        });
    }

    /**
     * Sets up the error text for a named discount: a non-empty name adds an info icon on its right
     * side and routes clicks to the listener, which must therefore be a View.OnClickListener. An
     * empty or null name removes the icon but leaves any listener set earlier.
     */
    public final void setDescontoAction(String discountName, ErroCupomClickListener errorClickListener) {
        if (discountName != null && !discountName.isEmpty()) {
            erroDescontoInfo.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    AppCompatResources.getDrawable(getContext(), R.drawable.mb_ico_info_erro),
                    null);
            erroDescontoInfo.setOnClickListener(errorClickListener);
        } else {
            erroDescontoInfo.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    null);
        }
    }


    //ATENÇÃO aos métodos abaixo devido a complexa regra de negocio de descontos!

    public final void bindValores(MBCupomEstacionamentoWPS selectedCupom, ParkingTicket2 ticket) {

        // A non-null selectedCupom only changes the title source and the coupon-applied label.
        // This method never touches the add or remove coupon controls.
        boolean temCupom = selectedCupom != null;

        // se o valor não contem desconto
        if (ticket.getUnpaidFareWithoutDiscount() <= 0) {
            // A fare without discount of zero or less counts as no discount, so the discount block
            // is hidden and only the amount due is shown.
            String fareIntegerStr = CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareAmount());
            wrapperTarifaComDesconto.setVisibility(GONE);
            valorTarifa.setText(fareIntegerStr);

            //se existe algum desconto aplicado
        } else {

            //se a promoção existe e o tipoDesconto é mudança de tarifa
            if (ticket.promotion != null && ticket.promotion.getTipoDesconto() != null && ticket.promotion.getTipoDesconto().equals("MUDANCA_TARIFA")) {
                // A fare-change promotion shows its name with a zero total and no original or
                // discount lines.
                showDescontoAplicado(resolveTitulo(selectedCupom, ticket), CurrencyFormatter.formatCurrency(0.0), temCupom);

            } else {
                //Tem desconto aplicado
                String tarifaOriginal = CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareWithoutDiscount() < 0 ? BigDecimal.ZERO : new BigDecimal(ticket.getUnpaidFareWithoutDiscount()).movePointLeft(2));
                // The discount line repeats the full original fare. Together with the zero total
                // set below, 1500 reads as original 15.00, discount - 15.00, total 0.
                String discountValueStr = CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareWithoutDiscount() < 0 ? BigDecimal.ZERO : new BigDecimal(ticket.getUnpaidFareWithoutDiscount()).movePointLeft(2));
                discountValueStr = "- " + discountValueStr;
                String fareIntegerStr = CurrencyFormatter.formatCurrency(0.0);
                showDescontoComValores(tarifaOriginal, temCupom, resolveTitulo(selectedCupom, ticket), discountValueStr, fareIntegerStr);

            }
        }
    }

    /**
     * Prefers a selected coupon's non-empty title, then the promotion's non-empty title, and
     * otherwise returns null, which the show methods replace with mb_nome_desconto_padrao. A
     * coupon with an empty title therefore yields the promotion's title when there is one.
     */
    public static String resolveTitulo(MBCupomEstacionamentoWPS selectedCupom, ParkingTicket2 ticket) {
        String desconto = null;
        if (selectedCupom != null && !selectedCupom.getTitulo().isEmpty()) {
            desconto = selectedCupom.getTitulo();
        } else if (ticket.promotion != null && !ticket.promotion.getTitulo().isEmpty()) {
            desconto = ticket.promotion.getTitulo();
        }
        return desconto;
    }


    /**
     * Applied-discount display with amounts: shows the original fare, the discount line and the
     * amount due, hides both error views, and labels the result as a coupon or a discount
     * according to isCupom.
     */
    public final void showDescontoComValores(String tarifaOriginal, boolean isCupom, String desconto, String discountValueStr, String fareIntegerStr) {
        wrapperTarifaComDesconto.setVisibility(VISIBLE);
        wrapperSubtotal.setVisibility(VISIBLE);
        valorOriginal.setText(tarifaOriginal);
        valorDesconto.setText(discountValueStr);
        valorDesconto.setVisibility(VISIBLE);
        valorTarifa.setText(fareIntegerStr);
        erroDescontoInfo.setVisibility(GONE);
        erroPagamentoDesconto.setVisibility(GONE);
        // A null original fare hides the subtotal row again right after it was shown, leaving only
        // the discount and the total.
        if (tarifaOriginal == null)
            wrapperSubtotal.setVisibility(GONE);
        if (desconto != null && !desconto.isEmpty()) {
            nomeDesconto.setText(desconto);
        } else {
            nomeDesconto.setText(R.string.mb_nome_desconto_padrao);
        }
        // Runs after setText so the posted line count measures the new name.
        refreshTruncation();
        descontoAplicadoInfo.setVisibility(VISIBLE);
        if (isCupom) {
            descontoAplicadoInfo.setText(R.string.mb_cupom_aplicado);
        } else {
            descontoAplicadoInfo.setText(R.string.mb_desconto_aplicado);
        }

    }


    /**
     * Applied-discount display without amounts, used for fare-change promotions: the subtotal and
     * discount lines are hidden, leaving the amount due, the name and the applied label.
     */
    public final void showDescontoAplicado(String titulo, String fareIntegerStr, boolean isCupom) {
        wrapperTarifaComDesconto.setVisibility(VISIBLE);
        wrapperSubtotal.setVisibility(GONE);
        valorDesconto.setVisibility(GONE);
        valorTarifa.setText(fareIntegerStr);

        erroDescontoInfo.setVisibility(GONE);
        erroPagamentoDesconto.setVisibility(GONE);
        if (titulo != null && !titulo.isEmpty()) {
            nomeDesconto.setText(titulo);
        } else {
            nomeDesconto.setText(R.string.mb_nome_desconto_padrao);

        }
        refreshTruncation();
        descontoAplicadoInfo.setVisibility(VISIBLE);
        if (isCupom) {
            descontoAplicadoInfo.setText(R.string.mb_cupom_aplicado);
        } else {
            descontoAplicadoInfo.setText(R.string.mb_desconto_aplicado);
        }


    }

    /**
     * Failed-discount display: it shows both error views, hides the applied label and the discount
     * line, and shows the original fare next to the amount due. wrapperSubtotal is not changed, so
     * it keeps whatever state the previous display left. The error text's icon and click come from
     * setDescontoAction.
     */
    public final void showErroDesconto(String tarifaOriginal, String desconto, String fareIntegerStr, boolean isCupom) {
        wrapperTarifaComDesconto.setVisibility(VISIBLE);
        descontoAplicadoInfo.setVisibility(GONE);
        valorDesconto.setVisibility(GONE);
        erroDescontoInfo.setVisibility(VISIBLE);
        erroPagamentoDesconto.setVisibility(VISIBLE);
        valorTarifa.setText(fareIntegerStr);
        valorOriginal.setText(tarifaOriginal);

        if (isCupom) {
            erroDescontoInfo.setText(R.string.mb_erro_ao_aplicar_cupom);
        } else {
            erroDescontoInfo.setText(R.string.mb_erro_ao_aplicar_desconto);
        }
        if (desconto != null && !desconto.isEmpty()) {
            nomeDesconto.setText(desconto);
        } else {
            nomeDesconto.setText(R.string.mb_nome_desconto_padrao);
        }
        refreshTruncation();
    }


    /**
     * Adds the coupon controls to the amounts: it decides whether the add or the remove action
     * shows and how the remove button reads. hasValidPromotion is consulted only when the fare
     * without discount is above zero. Each matched discount case returns, so the fallback at the
     * end runs only when none matched.
     */
    public final void bindResumo(ParkingTicket2 ticket, MBCupomEstacionamentoWPS selectedCupom, boolean hasValidPromotion) {
        boolean temCupom = selectedCupom != null;

        // Clears any clamp from an earlier bind so refreshTruncation measures the name at full
        // length.
        nomeDesconto.setMaxLines(Integer.MAX_VALUE);

        // se o valor não contem desconto
        if (ticket.getUnpaidFareWithoutDiscount() <= 0) {
            String fareIntegerStr = CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareAmount());
            wrapperTarifaComDesconto.setVisibility(GONE);
            valorTarifa.setText(fareIntegerStr);
            // With no discount, the remove action starts hidden and is shown again only for a zero
            // fare under a fare-change promotion.
            removerCupomLayout.setVisibility(GONE);

            // A positive unpaid fare offers adding a coupon. At zero the add control hides, and a
            // fare-change promotion gets the remove button, labelled for the coupon when one is
            // selected and for the discount otherwise.
            if (ticket.getUnpaidFare() > 0) {
                adicionarCupomLayout.setVisibility(VISIBLE);
            } else {
                adicionarCupomLayout.setVisibility(GONE);
                if (ticket.promotion != null && (ticket.promotion.getTipoDesconto() != null && ticket.promotion.getTipoDesconto().equals("MUDANCA_TARIFA"))) {
                    if (temCupom) {
                        removerCupomLayout.setVisibility(VISIBLE);
                        Button bt_remover_cupom = findViewById(R.id.bt_remover_cupom);
                        bt_remover_cupom.setText(R.string.mb_acao_remover_cupom);
                        // This class only ever makes permiteCupomLayout visible and never hides
                        // it.
                        if (permiteCupomLayout.getVisibility() == View.GONE) {
                            permiteCupomLayout.setVisibility(VISIBLE);
                        }
                    } else {
                        removerCupomLayout.setVisibility(VISIBLE);
                        Button bt_remover_cupom = findViewById(R.id.bt_remover_cupom);
                        bt_remover_cupom.setText(R.string.mb_acao_remover_desconto);
                        if (permiteCupomLayout.getVisibility() == View.GONE) {
                            permiteCupomLayout.setVisibility(VISIBLE);
                        }
                    }
                }
            }

            //se existe algum desconto aplicado
        } else {
            //tem um cupom aplicado com desconto
            if (hasValidPromotion) {
                // With hasValidPromotion true and a coupon selected, the coupon is shown as
                // failed: original fare, the amount due and a remove-coupon action, skipping every
                // later case.
                if (temCupom) {
                    String tarifaOriginal = CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareWithoutDiscount() < 0 ? BigDecimal.ZERO : new BigDecimal(ticket.getUnpaidFareWithoutDiscount()).movePointLeft(2));
                    showErroDesconto(tarifaOriginal, resolveTitulo(selectedCupom, ticket), CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareAmount()), temCupom);
                    Button bt_remover_cupom = findViewById(R.id.bt_remover_cupom);
                    bt_remover_cupom.setText(R.string.mb_acao_remover_cupom);

                    adicionarCupomLayout.setVisibility(View.GONE);
                    removerCupomLayout.setVisibility(VISIBLE);
                    return;
                }
            }

            //se a promoção existe e o tipoDesconto é mudança de tarifa
            if (ticket.promotion != null && ticket.promotion.getTipoDesconto() != null && ticket.promotion.getTipoDesconto().equals("MUDANCA_TARIFA")) {
                // Unlike bindValores, the total here is the ticket's unpaid amount, not a fixed
                // zero.
                showDescontoAplicado(resolveTitulo(selectedCupom, ticket), CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareAmount()), temCupom);
                if (temCupom) {
                    Button bt_remover_cupom = findViewById(R.id.bt_remover_cupom);
                    bt_remover_cupom.setText(R.string.mb_acao_remover_cupom);

                    adicionarCupomLayout.setVisibility(View.GONE);
                    removerCupomLayout.setVisibility(VISIBLE);
                    return;
                } else {
                    // Without a coupon, the promotion itself is offered for removal and the coupon
                    // area is revealed.
                    Button bt_remover_cupom = findViewById(R.id.bt_remover_cupom);
                    bt_remover_cupom.setText(R.string.mb_acao_remover_desconto);

                    adicionarCupomLayout.setVisibility(View.GONE);
                    removerCupomLayout.setVisibility(VISIBLE);
                    if (permiteCupomLayout.getVisibility() == View.GONE) {
                        permiteCupomLayout.setVisibility(VISIBLE);
                    }
                    return;
                }


                //Tem desconto aplicado em dinheiro
            } else if (ticket.getUnpaidFareWithoutDiscount() - (ticket.getUnpaidFare()) > 0) {
                // A money discount: withoutDiscount 2000 and unpaidFare 1200 show original 20.00
                // and discount - 8.00, plus the amount due.
                String tarifaOriginal = CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareWithoutDiscount() < 0 ? BigDecimal.ZERO : new BigDecimal(ticket.getUnpaidFareWithoutDiscount()).movePointLeft(2));
                showDescontoComValores(tarifaOriginal, temCupom, resolveTitulo(selectedCupom, ticket), "- " + CurrencyFormatter.formatCurrencyDecimal(new BigDecimal(ticket.getUnpaidFareWithoutDiscount() - ticket.getUnpaidFare()).movePointLeft(2)), CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareAmount()));
                if (temCupom) {
                    Button bt_remover_cupom = findViewById(R.id.bt_remover_cupom);
                    bt_remover_cupom.setText(R.string.mb_acao_remover_cupom);
                    adicionarCupomLayout.setVisibility(View.GONE);
                    removerCupomLayout.setVisibility(VISIBLE);
                    return;
                } else {
                    // Without a coupon, adding one is offered first. A promotion with a nonzero id
                    // replaces that with the remove-discount action.
                    adicionarCupomLayout.setVisibility(VISIBLE);
                    removerCupomLayout.setVisibility(View.GONE);

                    if (ticket.promotion != null && ticket.promotion.getIdPromocao() != 0) {
                        Button bt_remover_cupom = findViewById(R.id.bt_remover_cupom);
                        bt_remover_cupom.setText(R.string.mb_acao_remover_desconto);

                        adicionarCupomLayout.setVisibility(View.GONE);
                        removerCupomLayout.setVisibility(VISIBLE);
                        if (permiteCupomLayout.getVisibility() == View.GONE) {
                            permiteCupomLayout.setVisibility(VISIBLE);
                        }
                        return;
                    }
                }
                // Returning keeps the no-discount fallback below from overwriting this display.
                return;


            } else if (hasValidPromotion && (temCupom || (ticket.promotion != null && ticket.promotion.getIdPromocao() != 0 && ticket.discountValue != 0))) {
                // When hasValidPromotion holds, the fare was not reduced, and either a coupon or a
                // promotion with an id and a nonzero discountValue exists, the discount is shown
                // as failed against the original fare.
                String tarifaOriginal = CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareWithoutDiscount() < 0 ? BigDecimal.ZERO : new BigDecimal(ticket.getUnpaidFareWithoutDiscount()).movePointLeft(2));
                showErroDesconto(tarifaOriginal, resolveTitulo(selectedCupom, ticket), CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareAmount()), temCupom);

                if (temCupom) {
                    Button bt_remover_cupom = findViewById(R.id.bt_remover_cupom);
                    bt_remover_cupom.setText(R.string.mb_acao_remover_cupom);
                    adicionarCupomLayout.setVisibility(View.VISIBLE);
                    removerCupomLayout.setVisibility(View.GONE);
                    return;
                } else {
                    Button bt_remover_cupom = findViewById(R.id.bt_remover_cupom);
                    bt_remover_cupom.setText(R.string.mb_acao_remover_desconto);
                    adicionarCupomLayout.setVisibility(View.GONE);
                    removerCupomLayout.setVisibility(VISIBLE);
                    if (permiteCupomLayout.getVisibility() == View.GONE) {
                        permiteCupomLayout.setVisibility(VISIBLE);
                    }
                    return;
                }

            }

            // Fallback when the fare has a positive value without discount but no case matched: it
            // is shown like no discount. At a zero fare without a coupon, however, the
            // remove-discount action appears whatever the promotion type.
            String fareIntegerStr = CurrencyFormatter.formatCurrencyDecimal(ticket.getUnpaidFareAmount());
            wrapperTarifaComDesconto.setVisibility(GONE);
            valorTarifa.setText(fareIntegerStr);
            removerCupomLayout.setVisibility(GONE);
            if (ticket.getUnpaidFare() > 0) {
                adicionarCupomLayout.setVisibility(VISIBLE);
            } else {
                adicionarCupomLayout.setVisibility(GONE);
                if (!temCupom) {
                    removerCupomLayout.setVisibility(VISIBLE);

                    Button bt_remover_cupom = findViewById(R.id.bt_remover_cupom);
                    bt_remover_cupom.setText(R.string.mb_acao_remover_desconto);
                    if (permiteCupomLayout.getVisibility() == View.GONE) {
                        permiteCupomLayout.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }
}
