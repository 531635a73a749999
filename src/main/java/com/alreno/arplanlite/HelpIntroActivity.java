/*
 * Onboarding screen built on the material-intro library: four fragment slides, with the library's
 * back, next and call-to-action buttons hidden, so the user moves between them by swiping.
 * clickStart runs a one-second task through ProgressTaskRunner. The second runnable records that
 * unit selection and the plane detection note are done, then opens ArchiveActivity.
 */
package com.alreno.arplanlite;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.alreno.arplanlite.archive.ArchiveActivity;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.util.ProgressTaskRunner;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.NavigationPolicy;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;

public class HelpIntroActivity extends IntroActivity{

    /**
     * Starts finishIntro, then shows the progress bar of the last slide; this relies on that
     * slide's fragment view already existing.
     */
    public void clickStart(View v) {
        finishIntro();
        lastSlide.getFragment().getView().findViewById(R.id.intro_pb).setVisibility(View.VISIBLE);
    }
    private FragmentSlide lastSlide;

    @Override protected void onCreate(Bundle savedInstanceState) {

        setFullscreen(true);

        super.onCreate(savedInstanceState);

        // Portrait is forced only below Android 8.0 (API 26).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FragmentSlide sliderIntro1 = new FragmentSlide.Builder()
                .background(R.color.white)
                .backgroundDark(R.color.gray)
                .fragment(R.layout.intro_1_layout, R.style.AppBaseTheme)
                .build();
        sliderIntro1.getFragment();

        addSlide(sliderIntro1);
        addSlide(new FragmentSlide.Builder()
                .background(R.color.white)
                .backgroundDark(R.color.gray)
                .fragment(R.layout.intro_2_layout, R.style.AppBaseTheme)
                .build());
        addSlide(new FragmentSlide.Builder()
                .background(R.color.white)
                .backgroundDark(R.color.gray)
                .fragment(R.layout.intro_3_layout, R.style.AppBaseTheme)
                .build());
        // Kept in lastSlide so clickStart can reach its progress bar.
        addSlide(lastSlide = new FragmentSlide.Builder()
                .background(R.color.white)
                .backgroundDark(R.color.gray)
                .fragment(R.layout.intro_4_layout, R.style.AppBaseTheme)
                .build());

        setButtonBackVisible(false);
        setButtonNextVisible(false);
        setButtonCtaVisible(false);

        // Forward is allowed from every slide but the last: with four slides, positions 0 to 2 may
        // go forward and position 3 may not; going backward is always allowed.
        setNavigationPolicy(new NavigationPolicy() {
            @Override
            public boolean canGoForward(int currentPosition) {
                return currentPosition < getCount()-1;
            }

            @Override
            public boolean canGoBackward(int currentPosition) {
                return true;
            }
        });

        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void finishIntro(){
        // The first runnable sleeps for one second; the second sets both flags, saves them under
        // their keys, and opens ArchiveActivity with a came from extra naming this class.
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
                        AppSettings.unitsSelectShown = true;
                        AppSettings.saveBoolean("Select units activity", true);
                        AppSettings.planesDetectionNoteShown = true;
                        AppSettings.saveBoolean("planes detection note", true);
                        Intent intent = new Intent(HelpIntroActivity.this, ArchiveActivity.class);
                        intent.putExtra("came from", HelpIntroActivity.class.getSimpleName());
                        startActivity(intent);
                    }
                }
        );
    }
}
