/*
 * Lets the user pick a report type on a wheel that lists the four InformTypeResolver labels in
 * declaration order, and titles the dialog for report types.
 */
package com.lanveria.customer.service.inform;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.comments.TypePickerDialog;
import com.lanveria.customer.service.widget.WheelView;

import java.util.ArrayList;

/**
 * The report-type picker: TypePickerDialog's wheel filled with the InformTypeResolver labels, so
 * the picked label reads back through InformTypeResolver.fromText.
 */
public class TypeDialog extends TypePickerDialog {

    public TypeDialog(Activity activity, TypeSelectListener listener) {
        super(activity, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> labels = new ArrayList<String>();
        // Uses toString, which is the label, so each wheel entry equals a label that fromText
        // turns back into its own type; for example, "Abusive chat" at index 1 gives ABUSE.
        for (InformTypeResolver type : InformTypeResolver.values())
            labels.add(type.toString());
        ((WheelView) findViewById(R.id.lanveria_kefu_dialog_inform_type)).setData(labels);
        ((TextView) findViewById(R.id.lanveria_kefu_dialog_picker_title)).setText(R.string.lanveria_kefu_picker_dialog_inform_type_title);
    }

    /**
     * Adds nothing to OnTypeSelectedListener; the constructor requires one, so every caller of
     * this dialog passes an implementation.
     */
    public interface TypeSelectListener extends OnTypeSelectedListener {
    }
}
