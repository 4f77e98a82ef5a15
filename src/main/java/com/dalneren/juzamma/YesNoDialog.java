/*
 * A modal prompt with two buttons. The four-argument constructor stores the prompt and both
 * labels, and onCreate, which runs when the dialog is first shown, inflates dialog_yes_no, fills
 * in that text and disables cancelling by back key or outside touch. Callers attach the button
 * listeners themselves after show().
 */
package com.dalneren.juzamma;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class YesNoDialog extends Dialog {

    public Dialog d;
    Context mContext;
    private String _prompt;
    private String _yesText;
    private String _noText;

    /**
     * Leaves the prompt and both labels null.
     */
    public YesNoDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public YesNoDialog(Context context, String prompt, String yesText, String noText) {
        super(context);
        _prompt = prompt;
        _yesText = yesText;
        _noText = noText;
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_yes_no);
        this.setCancelable(false);

        TextView dialogText = this.findViewById(R.id.text_dialog_yes_no_prompt);
        dialogText.setText(_prompt);

        Button btnYes = this.findViewById(R.id.btn_dialog_yes);
        btnYes.setText(_yesText);

        Button btnNo = this.findViewById(R.id.btn_dialog_no);
        btnNo.setText(_noText);
    }
}
