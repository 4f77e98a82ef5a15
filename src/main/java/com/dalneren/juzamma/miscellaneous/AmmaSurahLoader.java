/*
 * Makes sure every file a surah screen needs is on local storage before that screen opens.
 * loadSurah reads the surah number, verse count and name from the intent. It checks the shared
 * files, the surah background image and one mp3 and one png per verse, and collects a server URL
 * and a local path for each missing file. If nothing is missing it starts the intent at once.
 * Otherwise it shows a progress dialog and hands both lists to SurahAssetsDownloader, which calls
 * uDownload for each pair on a background thread and starts the intent only when every counted
 * file succeeded.
 */
package com.dalneren.juzamma.miscellaneous;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.dalneren.juzamma.DownloadDialog;
import com.dalneren.juzamma.R;
import com.dalneren.juzamma.YesNoDialog;
import com.dalneren.juzamma.miscellaneous.datatypes.Surah;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AmmaSurahLoader {
    private Context context;
    private String rootLocalResourcePath;
    private String cloudServerPath;
    DownloadDialog downloadDialog;
    ArrayList<Surah> suras;
    TextView textViewProgress;
    /**
     * Intent started once all files are present; kept so the "no" button can rerun loadSurah with
     * it.
     */
    Intent targetIntent;

    public AmmaSurahLoader(Context ctx, String rootLocalResourcePath, String cloudServerPath, ArrayList<Surah> suras) {

        this.context = ctx;
        this.rootLocalResourcePath = rootLocalResourcePath;
        this.cloudServerPath = cloudServerPath;
        // URLs are built from the server_host string resource, so cloudServerPath ends up holding
        // that value.
        this.cloudServerPath = ctx.getResources().getString(R.string.server_host);
        this.suras = suras;
    }

    public void loadSurah(Intent intent) {

        int verseCount = intent.getIntExtra(context.getString(R.string.KEY_AYAH_COUNT), 0);
        // chapterNumber and surahNumber read the same extra and differ only in their default;
        // verse files use chapterNumber, the background image uses surahNumber.
        int chapterNumber = intent.getIntExtra(context.getString(R.string.KEY_SURAH_NO), -1);
        String surahName = intent.getStringExtra(context.getString(R.string.KEY_SURAH_NAME));
        int surahNumber = intent.getIntExtra(context.getString(R.string.KEY_SURAH_NO), 1);

        // The total counts one mp3 and one png per verse plus bg.png. Each missing shared file
        // below adds one more, and shared files already present are left out. Example: 10 verses
        // with nothing on disk gives 21 + 3 = 24 files and 24 URLs.
        int needToLoadAssetsCount = verseCount * 2 + 1;

        String path;
        String path1 = rootLocalResourcePath + surahNumber + "/bg.png";
        String path2 = rootLocalResourcePath + "0.png";
        String path3 = rootLocalResourcePath + "0.mp3";
        String path4 = rootLocalResourcePath + "taawudz_basmallah.mp3";

        ArrayList<String> lsUrlLocal = new ArrayList<>();
        ArrayList<String> lsPathLocal = new ArrayList<>();


        targetIntent = intent;

        File fl = new File(path2);
        if (!fl.exists()) {
            lsUrlLocal.add(cloudServerPath + "0.png");
            lsPathLocal.add(path2);
            needToLoadAssetsCount += 1;
        }

        fl = new File(path3);
        if (!fl.exists()) {
            lsUrlLocal.add(cloudServerPath + "0.mp3");
            lsPathLocal.add(path3);
            needToLoadAssetsCount += 1;
        }

        fl = new File(path4);
        if (!fl.exists()) {
            lsUrlLocal.add(cloudServerPath + "taawudz_basmallah.mp3");
            lsPathLocal.add(path4);
            needToLoadAssetsCount += 1;
        }

        // bg.png is already part of the total, so unlike the shared files it is only queued here.
        fl = new File(path1);
        if (!fl.exists()) {
            lsUrlLocal.add(cloudServerPath + surahNumber + "/bg.png");
            lsPathLocal.add(path1);
        }

        // Verse files are numbered 1 to verseCount inside the chapter's folder; each missing one
        // gets its URL and path at the same index of both lists.
        for (int i = 1; i <= verseCount; i++) {
            path = rootLocalResourcePath + chapterNumber + "/" + i + ".mp3";
            path1 = rootLocalResourcePath + chapterNumber + "/" + i + ".png";

            fl = new File(path);
            if (!fl.exists()) {
                lsUrlLocal.add(cloudServerPath + chapterNumber + "/" + i + ".mp3");
                lsPathLocal.add(path);
            }

            fl = new File(path1);
            if (!fl.exists()) {
                lsUrlLocal.add(cloudServerPath + chapterNumber + "/" + i + ".png");
                lsPathLocal.add(path1);
            }

        }

        if (lsUrlLocal.size() > 0) {

            // The dialog starts at the number already present. Example: 10 verses, shared files
            // and bg.png present, 5 verse files missing gives total 21 and 5 URLs, so it starts at
            // 16/21.
            downloadDialog = new DownloadDialog(context, "Mengunduh berkas surah\n" + surahName, needToLoadAssetsCount, needToLoadAssetsCount - lsUrlLocal.size());
            downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Cancelling the dialog hides it first, so the background loop stops after the file in
            // progress, and this listener then asks whether to stop. "Yes" only cancels again.
            // "No" reruns loadSurah, which rescans the disk so finished files are skipped and a
            // new downloader starts.
            downloadDialog.setOnCancelListener(dg -> {
                YesNoDialog yesNoDialog = new YesNoDialog(context, "Hentikan proses mengunduh?", "YA", "TIDAK");
                yesNoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                yesNoDialog.show();
                yesNoDialog.findViewById(R.id.btn_dialog_yes).setOnClickListener(v -> {
                    downloadDialog.cancel();
                    yesNoDialog.dismiss();
                });

                // resume the download
                yesNoDialog.findViewById(R.id.btn_dialog_no).setOnClickListener(v -> {
                    downloadDialog.dismiss();
                    yesNoDialog.dismiss();
                    loadSurah(targetIntent);
                });
            });
            downloadDialog.show();
            textViewProgress = downloadDialog.findViewById(R.id.text_progress_download);
            textViewProgress.setText((needToLoadAssetsCount - lsUrlLocal.size()) + "/" + needToLoadAssetsCount);
            // Argument order must match the casts in doInBackground: URLs, local paths, total
            // count.
            new SurahAssetsDownloader().execute(lsUrlLocal, lsPathLocal, needToLoadAssetsCount);
        } else {
            context.startActivity(targetIntent);
        }
    }

    /**
     * Runs on the downloader's background thread. It streams the URL into pathLocal, creating
     * parent directories and overwriting any existing file. It returns false on a malformed URL,
     * an I/O error (removing the file it began) or a security error.
     */
    boolean uDownload(String urlServer, String pathLocal) {
        URL url;
        File f;

        try {
            url = new URL(urlServer);
            Log.i("url download", urlServer);
            InputStream input = url.openStream();
            DataInputStream dis = new DataInputStream(input);

            byte[] buffer = new byte[1024];
            f = new File(pathLocal);
            // A failed connection throws before any local file is created.
            f.getParentFile().mkdirs();
            f.createNewFile();

            FileOutputStream fout;
            fout = new FileOutputStream(pathLocal, false);

            int length;
            try {
                while ((length = dis.read(buffer)) > 0) {
                    fout.write(buffer, 0, length);
                }
            } finally {
                fout.close();
                dis.close();
            }
            return true;

        } catch (MalformedURLException me) {

            Log.e("SYNC getUpdate", "malformed url error", me);
            return false;

        } catch (IOException ie) {

            Log.e("SYNC getUpdate", "io error", ie);
            // A file cut off midway would pass the next scan as present.
            new File(pathLocal).delete();
            return false;

        } catch (SecurityException se) {

            Log.e("SYNC getUpdate", "security error", se);
            return false;
        }
    }

    private class SurahAssetsDownloader extends AsyncTask<Object, Integer, Integer> {

        /**
         * succeedCount starts at the number of files already present, so it shares one scale with
         * surahAssetsCount.
         */
        Integer surahAssetsCount;
        ArrayList<String> assetsToBeDownload;
        ArrayList<String> assetsToBeSave;
        int succeedCount;

        @Override
        protected Integer doInBackground(Object... params) {

            assetsToBeDownload = (ArrayList<String>) params[0];
            assetsToBeSave = (ArrayList<String>) params[1];
            surahAssetsCount = (Integer) params[2];

            boolean isSucceed = false;

            succeedCount = surahAssetsCount - assetsToBeDownload.size();
            for (int i = 0; i < assetsToBeDownload.size(); i++) {

                // dialog closed means the download was stopped
                if (!downloadDialog.isShowing())
                    break;

                isSucceed = uDownload(assetsToBeDownload.get(i), assetsToBeSave.get(i));

                if (isSucceed)
                    ++succeedCount;

                // Progress is published after failures too, so the dialog updates even when the
                // count does not move.
                publishProgress(succeedCount);
            }

            return succeedCount;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            downloadDialog.setCurrentProgress(values[0]);
            textViewProgress.setText((values[0]) + "/" + surahAssetsCount);
        }

        @Override
        protected void onPostExecute(Integer result) {
            downloadDialog.dismiss();

            // Any failed or skipped file keeps succeedCount below the total, so the dialog closes
            // without opening the surah.
            if (succeedCount == surahAssetsCount) {
                context.startActivity(targetIntent);
            }
        }
    }
}
