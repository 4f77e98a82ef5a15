/*
 * Lays out the surah list as fixed-size coloured buttons and opens a surah when one is tapped. The
 * constructor works out the button size from the screen size and a colour for each index once;
 * binding then applies both. Entries named "dummy" stay as invisible placeholders. A tap stops the
 * intro player if it is playing and swings the button; 400 ms later it builds an Intent for
 * SurahActivity with the surah's name, number and verse count and passes it to
 * AmmaSurahLoader.loadSurah.
 */
package com.dalneren.juzamma.miscellaneous.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dalneren.juzamma.R;
import com.dalneren.juzamma.SurahActivity;
import com.dalneren.juzamma.miscellaneous.AmmaSurahLoader;
import com.dalneren.juzamma.miscellaneous.SingletoneIntroPlayerTask;
import com.dalneren.juzamma.miscellaneous.datatypes.SingletonSurahList;
import com.dalneren.juzamma.miscellaneous.datatypes.Surah;

import java.util.ArrayList;

// Adapter displaying the surahs as buttons
public class SurahListAdapter extends RecyclerView.Adapter<SurahListAdapter.ViewHolder> {

    /**
     * Indexed by list position: true selects the green button drawable and false the pink one.
     */
    private boolean colorSequence[];
    private int screenHeight,screenWidth, itemHeight, itemWidth;
    private float originalImageW = 1080.f, originalImageH = 1843.f;
    private ArrayList<Surah> data;
    Context mContext;

    ArrayList<ArrayList<Integer>> pages;

    /* Saurah list item list row */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        Button buttonSurah; /* Surah Button */

        ViewHolder (View v) {

            super(v);
            mView = v;
            buttonSurah     = mView.findViewById(R.id.button_surah);
        }
    }

    static View mView;

    /* Cosntructor */
    public SurahListAdapter(Context context, ArrayList<Surah> surahArray) {

        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        screenWidth  = context.getResources().getDisplayMetrics().widthPixels;

        this.data     = surahArray;
        this.mContext = context;
        colorSequence = new boolean[surahArray.size()];

        int rowCountAccum = 0;
        boolean alternateColor = false;

        // Using Juz Amma PNG dimension as guide
        double actualHeightRatio = 148.f/originalImageH;
        // Both ratios divide by the reference image height, so itemHeight = screenHeight*148/1843
        // and itemWidth = screenWidth*730/1843; on a 1080x1920 screen that gives 154 by 427 pixels
        // after truncation.
        double actualWidthRatio  = 730.f/originalImageH;

        itemHeight = (int) (screenHeight * actualHeightRatio);
        itemWidth  = (int) (screenWidth  * actualWidthRatio);

        // Index 0 is green, and after it the colours come in runs of two, starting with pink:
        // green, pink, pink, green, green, pink, pink, and so on. rowCountAccum counts the entries
        // in the current run and flips alternateColor after the second one.
        for (int i = 0; i < surahArray.size(); i++) {

            if (i == 0)  {

                colorSequence[i] = true;
            }
            else {

                colorSequence[i] = alternateColor;

                rowCountAccum++;

                if (rowCountAccum > 1) {

                    alternateColor = !alternateColor;
                    rowCountAccum = 0;
                }
            }

        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate( R.layout.item_surah_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        String surah_name = data.get(position).getSurahName();

        holder.buttonSurah.setText(data.get(position).getSurahName());
        holder.buttonSurah.setBackground((colorSequence[position]) ? ContextCompat.getDrawable(mContext, R.drawable.surah_list_green_button):ContextCompat.getDrawable(mContext, R.drawable.surah_list_pink_button));

        // The cast requires the button's parent in item_surah_list to be a LinearLayout; the size
        // is reapplied on every bind.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.buttonSurah.getLayoutParams();
        params.height = itemHeight;
        params.width  = itemWidth;

        // Placeholder entries get no click listener and are made INVISIBLE, which keeps their slot
        // in the layout.
        if ( !surah_name.equals("dummy") ) {

            holder.buttonSurah.setVisibility(View.VISIBLE);

            holder.buttonSurah.setOnClickListener( ( view -> {

                // Any intro audio is stopped before the surah opens.
                if (SingletoneIntroPlayerTask.getInstance().isPlaying())
                    SingletoneIntroPlayerTask.getInstance().stopTask();

                YoYo.with(Techniques.Swing)
                        .duration(300)
                        .playOn(holder.buttonSurah);

                // The Handler is created on the thread handling the click, the main thread; the
                // 400 ms delay lets the 300 ms swing finish before the loader runs.
                Handler handler = new Handler();
                handler.postDelayed( () -> {

                    // Go to next activity with pertinent data.
                    Intent surahActivity = new Intent(mContext, SurahActivity.class);

                    surahActivity.putExtra(mContext.getString(R.string.KEY_SURAH_NAME), data.get(position).getSurahName());
                    surahActivity.putExtra(mContext.getString(R.string.KEY_SURAH_NO), data.get(position).getChapterNumber());
                    surahActivity.putExtra(mContext.getString(R.string.KEY_AYAH_COUNT), data.get(position).getVerseCount());

                    // The loader gets the local suras directory, the server host from resources
                    // and the shared surah list, and loadSurah receives the prepared Intent.
                    AmmaSurahLoader stask = new AmmaSurahLoader(
                            mContext,
                            "/data/data/com.dalneren.juzamma/suras/",
                            mContext.getResources().getString(R.string.server_host),
                            SingletonSurahList.getInstance().getArray()
                    );

                    stask.loadSurah(surahActivity);

                }, 400);
            }));
        }
        else {

            holder.buttonSurah.setVisibility(View.INVISIBLE); // Hide placeholder entries
        }
    }

    @Override
    public int getItemCount() {

        return data.size();
    }
}
