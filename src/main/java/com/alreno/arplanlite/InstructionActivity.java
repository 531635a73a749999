package com.alreno.arplanlite;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;

/**
 * Shows the same first three slides, ends on a finish slide instead of the start slide, and saves
 * no flags.
 */
public class InstructionActivity extends IntroActivity{
    @Override protected void onCreate(Bundle savedInstanceState) {

        a(true);

        super.onCreate(savedInstanceState);

        // Portrait is forced only below API 26.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        com.heinrichreimersoftware.materialintro.a.b sliderIntro1 = new com.heinrichreimersoftware.materialintro.a.b.a()
                .a(R.color.white)
                .b(R.color.gray)
                .a(R.layout.intro_1_layout, R.style.AppBaseTheme)
                .a();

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
        a(new com.heinrichreimersoftware.materialintro.a.b.a()
                .a(R.color.white)
                .b(R.color.gray)
                .a(R.layout.intro_instruction_finish_layout, R.style.AppBaseTheme)
                .a());

        c(false);
        d(false);
        b(false);
    }

    /**
     * Closes the instruction and returns to the previous screen.
     */
    public void clickEnd(View v) {
        finish();
    }
}
