package com.alreno.arplanlite;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.alreno.arplanlite.archive.ArchiveActivity;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.util.ProgressTaskRunner;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;

/**
 * Four-slide intro. Finishing it marks the units screen and the plane-detection note as shown,
 * then opens the archive.
 */
public class HelpIntroActivity extends IntroActivity{

    /**
     * Relies on lastSlide, which onCreate assigns. Shows the progress bar on the last slide after
     * finishIntro is started.
     */
    public void clickStart(View v) {
        finishIntro();
        lastSlide.d().getView().findViewById(R.id.intro_pb).setVisibility(View.VISIBLE);
    }
    private com.heinrichreimersoftware.materialintro.a.b lastSlide;

    @Override protected void onCreate(Bundle savedInstanceState) {

        a(true);

        super.onCreate(savedInstanceState);

        // Portrait is forced only below Android 8.0 (API 26).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        com.heinrichreimersoftware.materialintro.a.b sliderIntro1 = new com.heinrichreimersoftware.materialintro.a.b.a()
                .a(R.color.white)
                .b(R.color.gray)
                .a(R.layout.intro_1_layout, R.style.AppBaseTheme)
                .a();
        sliderIntro1.d();

        a(sliderIntro1);
        a(new com.heinrichreimersoftware.materialintro.a.b.a()
                .a(R.color.white)
                .b(R.color.gray)
                .a(R.layout.intro_2_layout, R.style.AppBaseTheme)
                .a());
        a(new com.heinrichreimersoftware.materialintro.a.b.a()
                .a(R.color.white)
                .b(R.color.gray)
                .a(R.layout.intro_3_layout, R.style.AppBaseTheme)
                .a());
        // Kept so clickStart can reach into this slide's view.
        a(lastSlide = new com.heinrichreimersoftware.materialintro.a.b.a()
                .a(R.color.white)
                .b(R.color.gray)
                .a(R.layout.intro_4_layout, R.style.AppBaseTheme)
                .a());

        c(false);
        d(false);
        b(false);

        a(new com.heinrichreimersoftware.materialintro.app.b() {
            @Override
            public boolean a(int currentPosition) {
                return currentPosition < o()-1;
            }

            @Override
            public boolean b(int currentPosition) {
                return true;
            }
        });

        a(new androidx.k.a.b.f() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void finishIntro(){
        // The first task only waits one second. The second task then sets the flags and opens the
        // archive.
        ProgressTaskRunner.runWithProgress(
                HelpIntroActivity.this,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // Both flags are set in memory and saved under their keys before the
                        // archive starts.
                        AppSettings.unitsSelectShown = true;
                        AppSettings.saveFlag("Select units activity", true);
                        AppSettings.planesDetectionNoteShown = true;
                        AppSettings.saveFlag("planes detection note", true);
                        Intent intent = new Intent(HelpIntroActivity.this, ArchiveActivity.class);
                        // Tells the archive which screen launched it.
                        intent.putExtra("came from", HelpIntroActivity.class.getSimpleName());
                        startActivity(intent);
                    }
                }
        );
    }
}
