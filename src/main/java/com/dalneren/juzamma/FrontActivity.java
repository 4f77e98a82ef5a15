/*
 * Runs the start screen. On create it asks for storage and network permissions, sizes the logo,
 * two text views and play button as fractions of the display, and starts the intro player task
 * when checkInstance reports none. Each resume hides those four views and brings them back one
 * after another with bounce animations. Tapping play runs a rubber-band animation and, once it
 * ends, opens SurahListActivity. Pause and resume are reported to JuzAmmaApp.
 */
package com.dalneren.juzamma;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dalneren.juzamma.miscellaneous.JuzAmmaApp;
import com.dalneren.juzamma.miscellaneous.SingletoneIntroPlayerTask;

public class FrontActivity extends AppCompatActivity {
    Button buttonPlay;
    ImageView imageVieweFrontLogo;
    TextView textViewQori;
    TextView textViewQoriSalutaton;
    Intent intentBacksoundService;
    /**
     * Matches permission replies in onRequestPermissionsResult, where a parameter of the same name
     * shadows it, hence the qualified FrontActivity.requestCode there.
     */
    public static final int requestCode = 200;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request is asynchronous; the user's answer arrives later through
        // onRequestPermissionsResult.
        askPermissions();
        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_front);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        buttonPlay = findViewById(R.id.button_play);

        imageVieweFrontLogo = findViewById(R.id.image_front_logo);
        textViewQori = findViewById(R.id.text_qori);
        textViewQoriSalutaton = findViewById(R.id.text_qori_salutation);
        // Needs all four views found above, since it rewrites their layout params.
        frontActivityInitDecoration();


        buttonPlay.setOnClickListener(v -> {
            YoYo.with(Techniques.RubberBand)
                    .duration(700)
                    .repeat(0)
                    .playOn(buttonPlay);
            Handler handler = new Handler();
            // 710 ms is just past the 700 ms rubber-band animation, so the list opens after the
            // bounce ends.
            handler.postDelayed(() -> {
                Intent surahList = new Intent(this,SurahListActivity.class);
                startActivity(surahList);
            }, 710);
        });
        // Starts the task only when checkInstance returns null, and hands it the application
        // context, which outlives this activity.
        if (SingletoneIntroPlayerTask.checkInstance()==null)
            SingletoneIntroPlayerTask.getInstance().execute(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume, so JuzAmmaApp hears of both transitions for
        // this screen.
        JuzAmmaApp.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JuzAmmaApp.activityResumed();
        // Hides all four views on every resume so the entrance replays; the posts below show them
        // in turn at 200, 500, 800 and 900 ms: logo, first text, second text, then the button.
        imageVieweFrontLogo.setVisibility(View.INVISIBLE);
        textViewQori.setVisibility(View.INVISIBLE);
        textViewQoriSalutaton.setVisibility(View.INVISIBLE);
        buttonPlay.setVisibility(View.INVISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            imageVieweFrontLogo.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.BounceIn)
                    .duration(700)
                    .repeat(0)
                    .playOn(imageVieweFrontLogo);
        }, 200);
        handler.postDelayed(() -> {
            textViewQori.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.BounceInLeft)
                    .duration(700)
                    .repeat(0)
                    .playOn(textViewQori);
        }, 500);
        handler.postDelayed(() -> {
            textViewQoriSalutaton.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.BounceInRight)
                    .duration(700)
                    .repeat(0)
                    .playOn(textViewQoriSalutaton);
        }, 800);
        handler.postDelayed(() -> {
            buttonPlay.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.BounceIn)
                    .duration(500)
                    .repeat(0)
                    .playOn(buttonPlay);
        }, 900);


    }

    /**
     * Sizes views from the screen size in pixels so the layout scales with the display. On a 1080
     * by 1920 screen the logo gets 1080 × 0.8639 ≈ 932.99997, truncated to 932 wide, 522 high and
     * a top margin of 175.
     */
    private void frontActivityInitDecoration() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        RelativeLayout.LayoutParams imageVieweFrontLogoLayoutParams = (RelativeLayout.LayoutParams) imageVieweFrontLogo.getLayoutParams();
        imageVieweFrontLogoLayoutParams.width = (int)(width * 0.8638888597488403);
        imageVieweFrontLogoLayoutParams.height = (int)(height * 0.272381991147995);
        imageVieweFrontLogoLayoutParams.topMargin = (int)(height * 0.09115572273731232);
        imageVieweFrontLogo.setLayoutParams(imageVieweFrontLogoLayoutParams);

        RelativeLayout.LayoutParams textViewQoriLayoutParams = (RelativeLayout.LayoutParams) textViewQori.getLayoutParams();
        // The float factors are widened to double, so the product keeps the float's rounding: 1080
        // × 0.6666667 gives 720.00004, cast to 720.
        textViewQoriLayoutParams.width = (int)(width * (double) 0.6666667f);
        textViewQoriLayoutParams.height = (int)(height * (double) 0.041237112f);
        textViewQoriLayoutParams.topMargin = (int)(height * (double) 0.017362995f);
        textViewQori.setLayoutParams(textViewQoriLayoutParams);

        RelativeLayout.LayoutParams textViewQoriSalutaionLayoutParams = (RelativeLayout.LayoutParams) textViewQoriSalutaton.getLayoutParams();
        // Only height and top margin are set here; the width stays as the layout defines it.
        textViewQoriSalutaionLayoutParams.height = (int)(height * (double) 0.029300055f);
        textViewQoriSalutaionLayoutParams.topMargin = (int)(height * (double) 0.0065111234f);
        textViewQoriSalutaton.setLayoutParams(textViewQoriSalutaionLayoutParams);

        RelativeLayout.LayoutParams buttonPlayLayoutParams = (RelativeLayout.LayoutParams) buttonPlay.getLayoutParams();
        // One value for width and height keeps the button square, tied to screen height: 1920 ×
        // 0.08844276 ≈ 169.8, truncated to 169.
        buttonPlayLayoutParams.width = buttonPlayLayoutParams.height = (int)(height * (double) 0.08844276f);
        buttonPlay.setLayoutParams(buttonPlayLayoutParams);

    }


    /**
     * Five permissions are requested but only four are checked, so a denied ACCESS_WIFI_STATE
     * alone triggers no request.
     */
    protected void askPermissions () {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE"
        };

        int result0 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int result3 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        // One ungranted permission among the four is enough to ask for the whole list again.
        if (!(result0 ==PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED
                && result2 == PackageManager.PERMISSION_GRANTED && result3 == PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           final int[] grantResults) {
        // Replies carrying any other request code are ignored.
        if (FrontActivity.requestCode == requestCode)  {
            // Only the first result is checked, which belongs to READ_EXTERNAL_STORAGE, the first
            // entry in askPermissions. A denial is asked again only while the system still shows
            // the request: after "don't ask again", or on an empty result (a cancelled request, or
            // one made while another is open, as when the screen is made anew), asking again is
            // answered at once, without end.
            if (grantResults.length > 0
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
                // Re-checks the four permissions and, if any is still missing, requests the full
                // list again rather than the denied one alone.
                askPermissions();
            }
        }
    }
}
