// Stand-in for material-intro's IntroActivity: shows the added slides in a ViewPager with Back,
// Next and CTA buttons, and keeps paging within what the NavigationPolicy allows.
package com.heinrichreimersoftware.materialintro.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.heinrichreimersoftware.materialintro.slide.Slide;

import java.util.ArrayList;
import java.util.List;

/**
 * The pager is built in code with a fresh id, and the three buttons share a weighted row at the
 * bottom. The field position holds the slide last accepted. Back, Next and swipes each ask the
 * NavigationPolicy, and a null policy allows every move. Next and Start share one listener, which
 * calls finish() on the last slide. A selected slide with a non-zero dark colour also sets the
 * status bar colour. Setters that reach the pager or the buttons need onCreate to have run first,
 * while addSlide works before or after it.
 */
public class IntroActivity extends AppCompatActivity {
    private final List<Slide> slides = new ArrayList<>();
    private NavigationPolicy navigationPolicy;
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private Button buttonBack, buttonNext, buttonCta;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        pager = new ViewPager(this);
        // A fresh id each time, so the pager always shows this activity's slide fragments.
        pager.setId(View.generateViewId());
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout buttons = new LinearLayout(this);
        buttonBack = addButton(buttons, "Back");
        buttonCta = addButton(buttons, "Start");
        buttonNext = addButton(buttons, "Next");
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position > 0 && canGoBackward(position)) pager.setCurrentItem(position - 1);
            }
        });
        View.OnClickListener next = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canGoForward(position)) return;
                if (position < slides.size() - 1) pager.setCurrentItem(position + 1);
                else finish();
            }
        };
        buttonNext.setOnClickListener(next);
        buttonCta.setOnClickListener(next);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int index) {
                return slides.get(index).getFragment();
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int selected) {
                // A swipe the policy forbids is turned back to the slide it started from.
                if ((selected > position && !canGoForward(position)) || (selected < position && !canGoBackward(position))) {
                    pager.setCurrentItem(position);
                    return;
                }
                position = selected;
                int dark = slides.get(selected).getBackgroundDark();
                if (dark != 0) getWindow().setStatusBarColor(ContextCompat.getColor(IntroActivity.this, dark));
            }
        });
    }

    private Button addButton(LinearLayout parent, String text) {
        Button button = new Button(this);
        button.setText(text);
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    private boolean canGoForward(int at) {
        return navigationPolicy == null || navigationPolicy.canGoForward(at);
    }

    private boolean canGoBackward(int at) {
        return navigationPolicy == null || navigationPolicy.canGoBackward(at);
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public boolean addSlide(Slide slide) {
        boolean added = slides.add(slide);
        if (adapter != null) adapter.notifyDataSetChanged();
        return added;
    }

    public void setNavigationPolicy(NavigationPolicy navigationPolicy) {
        this.navigationPolicy = navigationPolicy;
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public void setButtonBackVisible(boolean visible) {
        buttonBack.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonNextVisible(boolean visible) {
        buttonNext.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonCtaVisible(boolean visible) {
        buttonCta.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getCount() {
        return slides.size();
    }
}
