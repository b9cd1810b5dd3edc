/*
 * A dialog for picking a card's expiry month and year from two dropdowns, each with a placeholder
 * at position 0. It can be pre-filled from a "validade" argument in MM/yyyy form. On OK it writes
 * "MM/yyyy" into the host PagamentoCartaoBaseActivity's editValidade. The host must implement
 * ValidadeCartaoDialogListener and also be a PagamentoCartaoBaseActivity. onResume replaces the OK
 * button's click handler with onConfirm, so invalid input keeps the dialog open.
 */
package br.com.ralratro.mbframeworkestacionamento;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ValidadeCartaoDialogFragment extends DialogFragment {

    public ValidadeCartaoDialogListener listener;
    public String errorMessage;
    public AutoCompleteTextView monthField;
    public AutoCompleteTextView yearField;
    public View dialogView;
    /**
     * Full four-digit years; yearValues.get(i - 1) matches yearLabels.get(i), because yearLabels
     * has an extra placeholder at index 0.
     */
    public ArrayList yearValues;
    public ArrayList yearLabels;

    /**
     * Returns true when at least one field is empty, and puts an error on the empty field's
     * layout. If both are empty, errorMessage ends up holding the year message.
     */
    public final boolean validateFields() {
        errorMessage = "";
        boolean isValid = false;
        if (monthField.getText().length() == 0) {
            errorMessage = getString(R.string.mb_mes_vazio);
            TextInputLayout mesLayout = dialogView.findViewById(R.id.validade_cartao_mes_layout);
            mesLayout.setErrorEnabled(true);
            mesLayout.setError(errorMessage);
            isValid = true;
        }
        if (yearField.getText().length() == 0) {
            errorMessage = getString(R.string.mb_ano_vazio);
            TextInputLayout mesLayout = dialogView.findViewById(R.id.validade_cartao_ano_layout);
            mesLayout.setErrorEnabled(true);
            mesLayout.setError(errorMessage);
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            listener = (ValidadeCartaoDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ValidadeCartaoDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.mb_validade));

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.mb_validade_cartao_dialog, null);
        monthField = dialogView.findViewById(R.id.validade_cartao_mes);
        yearField = dialogView.findViewById(R.id.validade_cartao_ano);
        // The adapters must be set before the pre-fill below, which writes text into the same
        // fields.
        setupMonths();
        setupYears();
        if (getArguments() != null) {
            String validade = getArguments().getString("validade");
            if (!validade.equalsIgnoreCase("")) {
                try {
                    Date temp = new SimpleDateFormat("MM/yyyy").parse(validade);
                    String mes = new SimpleDateFormat("MM").format(temp);
                    // The year is parsed a second time so it can be shown as two digits. "03/2027"
                    // gives mes "03" and ano "27", which matches the year labels. The false flag
                    // sets the text without opening the dropdown filter.
                    temp = new SimpleDateFormat("MM/yy").parse(validade);
                    String ano = new SimpleDateFormat("yy").format(temp);
                    monthField.setText(mes, false);
                    yearField.setText(ano, false);
                } catch (Exception e) {
                    // If the date cannot be parsed, the fields stay empty and only a log line is
                    // written.
                    Log.e("", "Erro ao recuperar m\u00eas e ano da validade passada como parametro");
                }
            }
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView)
                .setPositiveButton(R.string.mb_ok, (dialog, id) -> {
                })
                .setNegativeButton(R.string.mb_cancelar, (dialog, id) -> ValidadeCartaoDialogFragment.this.getDialog().cancel());
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // Setting the listener on the button view itself bypasses AlertDialog's auto-dismiss, so
        // onConfirm decides when to close.
        positiveButton.setOnClickListener(this::onConfirm);
    }

    private void onConfirm(View view) {
        if (validateFields()) {
            return;
        }
        int yearIndex = yearLabels.indexOf(yearField.getText().toString());
        // -1 means the text is not a listed year, and 0 is the placeholder; both clear the field
        // so validateFields flags it. With current year 2025, typing "27" gives index 3, then
        // yearValues.get(2) = "2027", and the result is "03/2027".
        if (yearIndex < 1) {
            yearField.setText(null, false);
            validateFields();
            return;
        }
        ((PagamentoCartaoBaseActivity) listener).editValidade.setText(monthField.getText().toString() + "/" + yearValues.get(yearIndex-1));
        getDialog().dismiss();
    }

    public final void setupMonths() {
        ArrayList<String> weekMonths = new ArrayList<>();
        ArrayAdapter<String> adapter;

        weekMonths.add(getString(R.string.mb_mes));

        DecimalFormat df = new DecimalFormat("00");
        // Adds "01" to "12" after the placeholder, so list position equals the month number.
        for (int i = 1; i < 13; i++) {
            weekMonths.add(df.format(i));
        }

        adapter = new ArrayAdapter<>(getContext(), R.layout.mb_lista_item, weekMonths);
        monthField.setAdapter(adapter);
        monthField.setOnItemClickListener(this::onMonthSelected);
    }

    public final void setupYears() {
        yearValues = new ArrayList<>();
        yearLabels = new ArrayList<>();
        ArrayAdapter<String> adapter;
        yearLabels.add(getString(R.string.mb_ano));
        int ano = Calendar.getInstance().get(Calendar.YEAR);
        int maxValue = ano + 10;
        // Adds eleven years, from the current year through ten years ahead. Each label is the
        // year's last two digits.
        while (ano <= maxValue) {
            String numero = Integer.toString(ano);
            yearLabels.add(numero.substring(numero.length() - 2));
            yearValues.add(Integer.toString(ano));
            ano++;
        }

        adapter = new ArrayAdapter<>(getContext(), R.layout.mb_lista_item, yearLabels);
        yearField.setAdapter(adapter);
        yearField.setOnItemClickListener(this::onYearSelected);
    }

    private void onMonthSelected(AdapterView<?> parent, View view, int position, long id) {
        // Picking the placeholder clears the field, so it counts as empty.
        if (position == 0) {
            monthField.setText(null, false);
        }
    }

    private void onYearSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            yearField.setText(null, false);
        }
    }

}
