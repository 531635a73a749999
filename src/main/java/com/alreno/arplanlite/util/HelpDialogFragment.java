/*
 * Shows a dialog with swipeable help pages, one child fragment per layout id in pageLayouts, with
 * a dot indicator and a tip title that follows the selected page. setPageLayouts must be called
 * before the view is created, because the adapter reads the array when the pager asks for pages.
 * The OK button, the background and a touch outside all dismiss the dialog.
 */
package com.alreno.arplanlite.util;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alreno.arplanlite.R;
import com.alreno.arplanlite.callbacks.EventCallback;
import com.alreno.arplanlite.document.CustomRatioViewPager;
import com.alreno.arplanlite.ui.CustomVideoView;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

/**
 * Shows a pager of help pages. pageLayouts is kept only in a field, not in arguments, so a
 * recreated fragment has null and shows no pages.
 */
public class HelpDialogFragment extends DialogFragment {
    int[] pageLayouts;
    TextView titleView, okButton;
    CustomRatioViewPager viewPager;
    WormDotsIndicator dotsIndicator;
    HelpPagerAdapter pagerAdapter;

    /**
     * Tips exist for indexes 0 to 3; any other index gives null, which a TextView shows as empty
     * text, so pages past the fourth have no title.
     */
    private String getTipText(int index){
        switch (index){
            case 0: return "Убедитесь, что помещение хорошо освещено";
            case 1: return "Выберите текстурированную поверхность";
            case 2: return "Перемещайте телефон";
            case 3: return "Попробуйте поменять область распознавания";
            default:return null;
        }
    }

    public void setPageLayouts(int[] pageLayouts) {
        this.pageLayouts = pageLayouts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before onCreateDialog builds the dialog, so it is done here.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogHelpMarkup);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature has to come before the content view is set, which the fragment does
        // only after this returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.help_planes_detection_dialog_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.tv);
        // onPageSelected does not fire for the page shown first, so its tip is set here and the OK
        // button and dots start as the layout defines them.
        titleView.setText(getTipText(0));

        okButton = view.findViewById(R.id.ok_btn);

        dotsIndicator = view.findViewById(R.id.dots_indicator);

        viewPager = view.findViewById(R.id.view_pager);
        // The pages are fragments, so they go through the child fragment manager; the adapter is
        // attached before setViewPager so the indicator can see the pages.
        pagerAdapter = new HelpPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        dotsIndicator.setViewPager(viewPager);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpDialogFragment.this.dismiss();
            }
        });
        View background_rl = view.findViewById(R.id.background_rl);
        background_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpDialogFragment.this.dismiss();
            }
        });



        viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                titleView.setText(getTipText(position));

                // With 4 layouts, position 3 shows OK and hides the dots, and going back to 0–2
                // restores the dots; a null pageLayouts never gets here, since getCount then
                // yields no pages.
                if(position == pageLayouts.length-1){

                    okButton.setVisibility(View.VISIBLE);
                    dotsIndicator.setVisibility(View.INVISIBLE);
                } else {
                    titleView.setBackground(null);
                    okButton.setVisibility(View.INVISIBLE);
                    dotsIndicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        setCancelable(true);
    }

    public static class HelpPageFragment extends Fragment {

        /**
         * The "index" key holds a layout resource id, not a page position; keeping it in the
         * arguments lets the page rebuild its view after recreation.
         */
        public static HelpPageFragment newInstance(int layoutId){
            HelpPageFragment instance = new HelpPageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("index", layoutId);
            instance.setArguments(bundle);
            return instance;
        }

        public int getPageLayout(){
            // Gives 0 when the key is absent, and 0 is never a valid layout resource to inflate.
            return getArguments().getInt("index", 0);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Without a container there is nothing to attach to, so no view is built.
            if(container == null)
                return null;

            // Each page layout must contain video_view and pb; the bar is hidden while the video
            // plays and shown again when it stops.
            View layout = inflater.inflate(getPageLayout(), container, false);
            CustomVideoView videoView = layout.findViewById(R.id.video_view);
            final ProgressBar progressBar = layout.findViewById(R.id.pb);

            videoView.setOnStartVideoListener(new EventCallback() {
                @Override
                public void event() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
            videoView.setOnStopVideoListener(new EventCallback() {
                @Override
                public void event() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            return layout;
        }
    }

    private class HelpPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Called only for pages the pager needs, building a new page fragment from
            // pageLayouts[index] each time.
            return HelpPageFragment.newInstance(pageLayouts[index]);
        }


        @Override
        public int getCount() {
            // A null pageLayouts gives an empty pager instead of an exception.
            return pageLayouts!=null?pageLayouts.length:0;
        }
    }
}
