// Stand-in for material-intro's FragmentSlide: a slide that shows a layout, inflated with a theme,
// on a background colour. Its fragment is made once, so getFragment() is the one the pager shows.
package com.heinrichreimersoftware.materialintro.slide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * The Builder's resource ids are put into the fragment's argument bundle, and onCreateView reads
 * them back to inflate the layout through a themed inflater. A background of 0 keeps the layout's
 * own background. backgroundDark stays on the slide so the activity can colour the status bar.
 */
public class FragmentSlide implements Slide {
    private final Fragment fragment;
    private final int backgroundDark;

    private FragmentSlide(Builder builder) {
        Bundle args = new Bundle();
        args.putInt(FragmentSlideFragment.ARG_LAYOUT, builder.layoutRes);
        args.putInt(FragmentSlideFragment.ARG_THEME, builder.themeRes);
        args.putInt(FragmentSlideFragment.ARG_BACKGROUND, builder.background);
        fragment = new FragmentSlideFragment();
        fragment.setArguments(args);
        backgroundDark = builder.backgroundDark;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public int getBackgroundDark() {
        return backgroundDark;
    }

    public static class Builder {
        private int background, backgroundDark, layoutRes, themeRes;

        public Builder background(int backgroundRes) {
            background = backgroundRes;
            return this;
        }

        public Builder backgroundDark(int backgroundDarkRes) {
            backgroundDark = backgroundDarkRes;
            return this;
        }

        public Builder fragment(int layoutRes, int themeRes) {
            this.layoutRes = layoutRes;
            this.themeRes = themeRes;
            return this;
        }

        public FragmentSlide build() {
            return new FragmentSlide(this);
        }
    }

    public static class FragmentSlideFragment extends Fragment {
        static final String ARG_LAYOUT = "layout", ARG_THEME = "theme", ARG_BACKGROUND = "background";

        public FragmentSlideFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = requireArguments();
            ContextThemeWrapper themed = new ContextThemeWrapper(requireContext(), args.getInt(ARG_THEME));
            View view = inflater.cloneInContext(themed).inflate(args.getInt(ARG_LAYOUT), container, false);
            if (args.getInt(ARG_BACKGROUND) != 0) {
                view.setBackgroundColor(ContextCompat.getColor(themed, args.getInt(ARG_BACKGROUND)));
            }
            return view;
        }
    }
}
