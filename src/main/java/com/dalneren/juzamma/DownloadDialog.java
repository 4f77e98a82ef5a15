/*
 * Shows a dialog without a title, holding a prompt and a rounded progress bar. The constructor
 * stores the prompt, maximum and starting progress, and onCreate applies them once the layout is
 * set. Callers then move the bar through setCurrentProgress, which keeps the secondary bar one
 * step ahead.
 */
package com.dalneren.juzamma;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

public class DownloadDialog extends Dialog {

    public Dialog d;
    Context context;
    RoundCornerProgressBar roundCornerProgressBarDownload;
    TextView textViewPropmt;
    int progressMax;
    int progress;
    String prompt;

    /**
     * Runs only from onCreate, after setContentView; before that the lookups would find no views.
     */
    private void initControls() {
        textViewPropmt = findViewById(R.id.text_dialog_download_prompt);
        roundCornerProgressBarDownload = findViewById(R.id.progress_download);
        roundCornerProgressBarDownload.setProgressColor(Color.parseColor("#ed3b27"));
        roundCornerProgressBarDownload.setSecondaryProgressColor(Color.parseColor("#15948D"));
        roundCornerProgressBarDownload.setProgressBackgroundColor(Color.parseColor("#808080"));
    }

    /**
     * Leaves prompt null and both progressMax and progress at zero for onCreate to apply.
     */
    public DownloadDialog(Context context) {
        super(context);
        this.context = context;
    }

    public DownloadDialog(Context context, String prompt, int progressMax, int progress) {
        super(context);
        this.context = context;
        this.prompt = prompt;
        this.progressMax = progressMax;
        this.progress = progress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);
        initControls();

        roundCornerProgressBarDownload.setMax(progressMax);
        roundCornerProgressBarDownload.setProgress(progress);
        textViewPropmt.setText(prompt);

    }

    public void setCurrentProgress(int currentProgress) {
        // The secondary bar runs one step ahead but never past progressMax: with a maximum of 10,
        // progress 4 sets the secondary to 5, while progress 10 leaves it unchanged. The bar
        // exists only after onCreate has run.
        if (currentProgress + 1 <= progressMax)
            roundCornerProgressBarDownload.setSecondaryProgress(currentProgress + 1);
        roundCornerProgressBarDownload.setProgress(currentProgress);
    }

    public int getCurrentProgress() {
        return (int) roundCornerProgressBarDownload.getProgress();
    }
}
