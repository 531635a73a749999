/*
 * Fragment that shows one bitmap in its image view and hands that view to a binder. setBitmap may
 * run before or after the view exists: it stores the bitmap and shows it if the view is ready, and
 * onViewCreated shows any stored bitmap. setBinder must be called before the view is created,
 * because onViewCreated calls the binder without a null check.
 */
package com.alreno.arplanlite.document;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.alreno.arplanlite.R;

public class PlanImageFragment extends Fragment {
    ImageView imageView;
    Bitmap bitmap;
    ImageBinder binder;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if(imageView!=null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void setBinder(ImageBinder binder) {
        this.binder = binder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.planview_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.imageView = view.findViewById(R.id.content_iv);
        if(this.bitmap!=null) {
            imageView.setImageBitmap(bitmap);
        }
        binder.bind(imageView, this);
    }

    public interface ImageBinder {
        public void bind(ImageView imageView, PlanImageFragment planImageFragment);
    }
}
