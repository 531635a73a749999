/*
 * Replays the first three onboarding slides followed by a closing slide, with all library
 * navigation buttons hidden. clickEnd finishes the activity and returns to whichever screen opened
 * it. Unlike HelpIntroActivity, it sets no navigation policy and saves no settings.
 */
package com.alreno.arplanlite;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;

public class InstructionActivity extends IntroActivity{
    @Override protected void onCreate(Bundle savedInstanceState) {

        setFullscreen(true);

        super.onCreate(savedInstanceState);

        // As in HelpIntroActivity, portrait is forced only below API 26.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FragmentSlide sliderIntro1 = new FragmentSlide.Builder()
                .background(R.color.white)
                .backgroundDark(R.color.gray)
                .fragment(R.layout.intro_1_layout, R.style.AppBaseTheme)
                .build();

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
        addSlide(new FragmentSlide.Builder()
                .background(R.color.white)
                .backgroundDark(R.color.gray)
                .fragment(R.layout.intro_instruction_finish_layout, R.style.AppBaseTheme)
                .build());

        setButtonBackVisible(false);
        setButtonNextVisible(false);
        setButtonCtaVisible(false);
    }

    /**
     * Only finishes the activity; nothing is saved or started.
     */
    public void clickEnd(View v) {
        finish();
    }
}
