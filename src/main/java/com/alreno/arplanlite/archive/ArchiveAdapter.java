/*
 * Binds a list of archive entries into RecyclerView cards. Each card shows the project name, a
 * formatted modification date and a thumbnail, which is dimmed to half opacity for video entries.
 * When the given SearchView holds a non-empty query, the first case-insensitive match inside the
 * name gets a background highlight. Clicks on a card and on its add area go through two shared
 * handlers. Each handler turns the clicked view into an adapter position using the RecyclerView
 * passed to the constructor, then passes it to the listeners set with setListeners; with no
 * listener set, the click is ignored.
 */
package com.alreno.arplanlite.archive;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.alreno.arplanlite.R;
import com.alreno.arplanlite.archive.structures.ArchiveDataModel;
import com.alreno.arplanlite.settings.AppSettings;

import java.text.SimpleDateFormat;
import java.util.List;

public class ArchiveAdapter extends RecyclerView.Adapter<ArchiveAdapter.ArchiveViewHolder> {

    /**
     * One formatter is shared by every bound row: a short weekday, day, short month name,
     * four-digit year and 24-hour time, in the device's default locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm");


    /**
     * Stored by reference, not copied, so the adapter shows whatever the caller later puts in this
     * list; the caller must notify the adapter after changing it.
     */
    List<ArchiveDataModel> models;
    /**
     * Maps a clicked card back to its adapter position, so it must be the RecyclerView this
     * adapter is attached to.
     */
    public RecyclerView recyclerView;
    /**
     * May be null, in which case names are shown without highlighting.
     */
    private SearchView searchView;

    private ArchiveItemListener onItemClickListener = null;
    private ArchiveItemListener onItemButtonListener = null;

    public ArchiveAdapter(SearchView searchView, RecyclerView recyclerView, List<ArchiveDataModel> models) {
        this.searchView = searchView;
        this.models = models;
        this.recyclerView = recyclerView;
    }

    /**
     * Inflates one card without attaching it, then installs the handlers; because the handlers are
     * fields, all holders share the same two listener objects.
     */
    public ArchiveViewHolder createArchiveViewHolder(ViewGroup parent, int viewType) {
        CardView cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_linear_item, parent, false);
        ArchiveViewHolder vh = new ArchiveViewHolder(cardView);
        cardView.setOnClickListener(itemClickHandler);
        vh.addLayout.setOnClickListener(buttonClickHandler);
        return vh;
    }

    // Touch on item
    private View.OnClickListener itemClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = recyclerView.getChildAdapterPosition(v); // recyclerView is the parent passed to the adapter in the constructor.
            AppSettings.logDebug("TEST", String.valueOf(i));
            // The position may be RecyclerView.NO_POSITION (-1) if the card is no longer bound to
            // an item; it is passed on as is.
            if (onItemClickListener != null) onItemClickListener.onItemClick(i, v);
        }
    };

    // Touch on cardView
    private View.OnClickListener buttonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The add area sits somewhere inside the card, so parents are walked up to the
            // enclosing CardView, which is the child the RecyclerView knows.
            ViewParent card= v.getParent();
            while(!(card instanceof CardView ))
                card = card.getParent();
            int i = recyclerView.getChildAdapterPosition((CardView) card);
            // The listener gets the card's position but the inner view that was clicked.
            if (onItemButtonListener != null) onItemButtonListener.onItemClick(i, v);
        }
    };


    /**
     * Looks up the card's child views once at creation, so binding only has to set their content.
     */
    public static class ArchiveViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout addLayout;
        public ImageView iconView;
        public TextView nameView, dateView;     CardView cardView;

        public ArchiveViewHolder(CardView v) {
            super(v);
            cardView = v;
            iconView = cardView.findViewById(R.id.icon_iv);
            nameView = cardView.findViewById(R.id.name_tv);
            dateView = cardView.findViewById(R.id.date_tv);
            addLayout = cardView.findViewById(R.id.addLayout);
        }
    }
    /**
     * Called for each newly shown or recycled row, so every field is set each time to overwrite
     * content left by an earlier row.
     */
    public void bindArchiveViewHolder(ArchiveViewHolder vh, final int position) {
        final ArchiveDataModel model = models.get(position);

        String project_name = model.getProject_name();  // set project name
        if(searchView!=null){
            String query = searchView.getQuery().toString();
            if(query.length()>0){
                // For example, the name "Kitchen Plan" with the query "plan" gives startPos 8 and
                // endPos 12, so only "Plan" is highlighted; later matches are not marked.
                int startPos = project_name.toLowerCase().indexOf(query.toLowerCase());
                int endPos = startPos + query.length();
                Spannable spanText = new SpannableString(project_name);
                spanText.setSpan(new BackgroundColorSpan(vh.iconView.getResources().getColor(R.color.toolbar_archive_bcg)), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                vh.nameView.setText(spanText);
            }
            else vh.nameView.setText(project_name);
        }
        else vh.nameView.setText(project_name);

        vh.dateView.setText( dateFormat.format( model.getModificationDate() ) );   // set date
        vh.iconView.setImageBitmap( model.getIcon() );              // set thumbnail
        vh.iconView.setAlpha(model.getType()== ArchiveDataModel.TYPE.VIDEO ? 0.5f : 1f); // set alpha
    }


    /**
     * Both listeners are replaced together, and either may be null.
     */
    public void setListeners(ArchiveItemListener listener, ArchiveItemListener butListener){
        onItemClickListener = listener;
        onItemButtonListener = butListener;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ArchiveViewHolder holder, int position) {
        bindArchiveViewHolder(holder, position);
    }

    @NonNull
    @Override
    public ArchiveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createArchiveViewHolder(parent, viewType);
    }
}
