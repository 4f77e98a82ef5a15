/*
 * Shows a surah's verses as a scrolling list of images decoded from PNG files under the app's data
 * directory, and starts recitation from a tapped verse. For every surah but chapter 1, row 0 is
 * the bismillah image and row n is verse n; for chapter 1, row n is verse n+1. Each row's
 * background follows its flag in isRecitingList, which callers change through setRecitingStatus
 * and which takes effect only on the next bind. Tapping a row hands the row positions from that
 * row to the last to a fresh SingletonMp3SurahReciterTask, first asking for confirmation when a
 * recitation is already running.
 */
package com.dalneren.juzamma.miscellaneous.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dalneren.juzamma.R;
import com.dalneren.juzamma.YesNoDialog;
import com.dalneren.juzamma.miscellaneous.SingletonMp3SurahReciterTask;
import com.dalneren.juzamma.miscellaneous.datatypes.Surah;

import java.util.ArrayList;

public class SurahAyahAdapter extends RecyclerView.Adapter<SurahAyahAdapter.ViewHolder> {

    /**
     * Must be an Activity, because the tap handler casts it to find the play/pause button and to
     * post work to the UI thread.
     */
    Context                 mContext;
    ArrayList <Boolean>     isRecitingList; // This hold status for each verse of Surah wether playing or not
    Surah                   surah;          // Current Surah object

    /* Surah ayah item list row */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageViewAyah;            /* Ayah content as image */
        TextView  textViewAyahNo;           /* Ayah number */
        LinearLayout linearLayoutAyah;      /* Ayah main container */
        RelativeLayout relativeLayoutAyahLeft;        /* Ayah left verse number container */
        RelativeLayout relativeLayoutAyahRight;        /* Ayah right container */

        /**
         * Looks up the row's views once so that binding only sets their content; it also stores
         * the row view in the shared static mView.
         */
        ViewHolder (View v) {

            super(v);
            mView = v;
            imageViewAyah     = mView.findViewById(R.id.ayah_content);
            textViewAyahNo    = mView.findViewById(R.id.text_ayah_no);
            linearLayoutAyah  = mView.findViewById(R.id.layout_ayah);
            relativeLayoutAyahLeft = mView.findViewById(R.id.layout_ayah_left);
            relativeLayoutAyahRight = mView.findViewById(R.id.layout_ayah_right);
        }
    }

    /**
     * Shared by all holders and overwritten by each one constructed, so it holds only the most
     * recently created row view.
     */
    static View mView;

    /* Cosntructor */
    public SurahAyahAdapter(Context context, Surah surah) {

        this.surah    = surah;
        mContext      = context;
        // One flag for each index 0..verseCount, so verseCount+1 entries: one per row for most
        // surahs, and one more than the row count for chapter 1, whose last flag no row reads.
        isRecitingList = new ArrayList<>();

        // Set the recite status for each ayah
        for (int i = 0; i <= surah.getVerseCount(); i++)
            isRecitingList.add(false);
    }

    // Set individual the play status for each verse
    public void setRecitingStatus (int position, boolean is_reciting) {
        // Values outside 0..verseCount throw IndexOutOfBoundsException. Only the flag changes
        // here; the row's background updates when it is next bound.
        isRecitingList.set(position, is_reciting);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate( R.layout.item_surah_ayah, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Bitmap ayah_contentBitmap;

        // Only the bismillah row (row 0 of any surah but chapter 1) hides its number; INVISIBLE
        // rather than GONE keeps the space so the row's layout does not shift.
        if ((surah.getChapterNumber() == 1 )|| (position != 0))
            holder.textViewAyahNo.setVisibility(View.VISIBLE);
        else
            holder.textViewAyahNo.setVisibility(View.INVISIBLE);

        /* Fatihah starts from verse 1 */
        if ( surah.getChapterNumber() == 1 ) {

            // Example: row 0 of chapter 1 shows number 1 and decodes suras/1/1.png.
            holder.textViewAyahNo.setText(String.valueOf(position + 1));

            // decodeFile returns null when the file is missing or cannot be decoded, and
            // setImageBitmap below then leaves the row without an image.
            ayah_contentBitmap = BitmapFactory.decodeFile("/data/data/com.dalneren.juzamma/suras/"+surah.getChapterNumber()+"/"+(position + 1)+".png");
        }
        else {

            holder.textViewAyahNo.setText(String.valueOf(position));

            if (position == 0) {
                // The bismillah image sits at the top of the suras directory and is shared by
                // every surah.
                ayah_contentBitmap = BitmapFactory.decodeFile("/data/data/com.dalneren.juzamma/suras/0.png");
            }
            else {
                ayah_contentBitmap = BitmapFactory.decodeFile("/data/data/com.dalneren.juzamma/suras/" + surah.getChapterNumber() + "/" + (position) + ".png");
            }
        }

        // This index is always in range, since the list has verseCount+1 entries and position
        // never exceeds verseCount.
        boolean is_recite  = isRecitingList.get(position);
        Drawable verse_bg;
        Drawable verse_left_bg;
        
        if (is_recite) {
            verse_bg              = ContextCompat.getDrawable(mContext, R.drawable.item_surah_ayah_reciting_bg);
            verse_left_bg         = ContextCompat.getDrawable(mContext, R.drawable.item_surah_ayah_left_reciting_bg);

        } else  {
            
            verse_bg              = ContextCompat.getDrawable(mContext, R.drawable.item_surah_ayah_no_recite_bg);
            verse_left_bg         = ContextCompat.getDrawable(mContext, R.drawable.item_surah_ayah_left_no_recite_bg);
        }

        holder.relativeLayoutAyahRight.setBackground(verse_bg);
        holder.relativeLayoutAyahLeft.setBackground(verse_left_bg);

        if (is_recite) {
            // The fade runs on every bind of a reciting row, so refreshing that row replays it.
            YoYo.with(Techniques.FadeIn).duration(500).playOn(holder.linearLayoutAyah);
        }
        
        holder.imageViewAyah.setImageBitmap(ayah_contentBitmap);

        // Every row after the first is pulled up 5 pixels so it overlaps the row above. A recycled
        // view bound to the first row gets its margin back.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.linearLayoutAyah.getLayoutParams();
        if (position != 0) {
            lp.topMargin = -5;
        } else {
            lp.topMargin = 0;
        }

        holder.imageViewAyah.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // position is the value captured when this row was bound.
                int ayah_start = position;
                int count;

                ArrayList<Integer> verses = new ArrayList<Integer>();

                // Both branches collect row positions from the tapped row through the last row;
                // for chapter 1 with 7 verses, tapping row 2 gives 2..6, and for a 4-verse surah,
                // tapping row 0 gives 0..4 with the bismillah included.
                if ( surah.getChapterNumber() == 1 ) {

                    for (count = ayah_start; count < surah.getVerseCount(); count++)
                        verses.add(count);
                }
                else {

                    for (count = ayah_start; count <= surah.getVerseCount(); count++)
                        verses.add(count);
                }

                SingletonMp3SurahReciterTask player = SingletonMp3SurahReciterTask.getInstance();
                // The button is looked up in the hosting Activity, not in the row, so this cast
                // throws ClassCastException if mContext is not an Activity.
                final Button button_play_pause = ((Activity) mContext).findViewById(R.id.button_play_pause);

                 // A running recitation is not interrupted until the user confirms in the dialog.
                 if (player.isReciting()) {

                     // Display adab dialog on existing playing

                     YesNoDialog ync_dialog = new YesNoDialog(mContext,
                             mContext.getString(R.string.text_prompt_recite_adab),
                             "SAYA PAHAM",
                             "BATALKAN");

                     // The transparent window background leaves only the dialog layout's own
                     // drawable visible.
                     ync_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                     ync_dialog.show();

                     TextView txt_dialog_yes_no_prompt = ync_dialog.findViewById(R.id.text_dialog_yes_no_prompt);
                     txt_dialog_yes_no_prompt.setTextSize(15);

                     Button btn_dialog_yes = ync_dialog.findViewById(R.id.btn_dialog_yes);

                     btn_dialog_yes.setOnClickListener(new View.OnClickListener() {

                         @Override
                         public void onClick(View v) {

                             ync_dialog.dismiss();

                             // The current task is stopped before a new one starts; the block
                             // posted to the UI thread then takes a fresh instance from
                             // getCleanInstance and runs it with the same verse list.
                             player.stopRecite();

                             ((Activity)mContext).runOnUiThread(new Runnable() {

                                 public void run() {

                                     SingletonMp3SurahReciterTask.getInstance().stopRecite();

                                     SingletonMp3SurahReciterTask rplayer = SingletonMp3SurahReciterTask.getCleanInstance();
                                     rplayer.execute(mContext, surah, verses);
                                 }
                             });


                             button_play_pause.setTag("true"); // Allow pause and tell the button that is playing
                             button_play_pause.setBackground(ContextCompat.getDrawable(mContext, R.drawable.surah_button_pause)); // Display pause
                         }
                     });

                     Button btn_dialog_no = ync_dialog.findViewById(R.id.btn_dialog_no);

                     btn_dialog_no.setOnClickListener(new View.OnClickListener() {

                         @Override
                         public void onClick(View v) {

                             // Cancelling only closes the dialog, and the running recitation keeps
                             // playing.
                             ync_dialog.dismiss();
                         }
                     });
                }
                else {

                     // No recitation is running, so the button switches to pause and the new task
                     // starts at once, without the dialog.
                     button_play_pause.setTag("true"); // Allow pause and tell the button that is playing
                     button_play_pause.setBackground(ContextCompat.getDrawable(mContext, R.drawable.surah_button_pause)); // Display pause


                     // Play the bismillah and quran verse
                     SingletonMp3SurahReciterTask player2 = SingletonMp3SurahReciterTask.getCleanInstance();
                     player2.execute(mContext, surah, verses);
                 }

            }
        });

    }

    @Override
    public int getItemCount() {

        // Example: chapter 1 with 7 verses gives 7 rows, and a 4-verse surah gives 5 rows, with
        // row 0 being the bismillah.
        if (surah.getChapterNumber() != 1)
            return surah.getVerseCount() + 1; // bismillah and verses
        else
            return surah.getVerseCount(); // no bismillah, just verses
    }
}
