/*
 * Adapts a list of titles to a horizontal RecyclerView. Each row is the menulayout cell, made
 * focusable with the list_selector_blk background so it can be reached by key navigation. Binding
 * shows the upper-cased label in the asset font and picks an image: a web address is loaded by
 * Picasso, anything else is looked up as a drawable name, and the launcher icon stands in when
 * nothing fits. A click starts MovieActivity with the item as "DataObj". The list is kept by
 * reference, so changes to it show only after the caller notifies the adapter.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlerix.iptv.MovieActivity;
import com.lorlerix.iptv.R;
import com.lorlerix.iptv.ValueObjectBase;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The titles of one horizontal row, each with its label and thumbnail. A click opens the title's
 * details.
 */
public class iconItemRendrerRecycle extends RecyclerView.Adapter<iconItemRendrerRecycle.ViewHolder> {
    private final Context context;
    private final List<ValueObjectBase> values;

    public iconItemRendrerRecycle(Context context, List<ValueObjectBase> values) {
        this.context = context;
        this.values = values;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView caption;
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            caption = (TextView) itemView.findViewById(R.id.label);
            image = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.menulayout, parent, false);
        view.setBackgroundResource(R.drawable.list_selector_blk);
        // Focusable rows can be moved through with the D-pad, and the selector background shows
        // which one has focus.
        view.setFocusable(true);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ValueObjectBase item = values.get(position);
        holder.caption.setText(item.getLabel().toUpperCase());
        // The font file is read from assets again on every bind.
        holder.caption.setTypeface(Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf"));
        String imageName = item.getThumbnail();
        // A "://" in the value marks a web address for Picasso; the launcher icon is shown while
        // loading and on error.
        if (imageName != null && imageName.contains("://")) {
            Picasso.with(context).load(imageName).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(holder.image);
        } else {
            // Names shorter than five characters are replaced, so "abc" falls back to ic_launcher,
            // while a name like "movie_icon" is looked up as given.
            imageName = (imageName == null || imageName.length() < 5) ? "ic_launcher" : imageName;
            int resID = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, which also falls back to the launcher
            // icon.
            holder.image.setImageResource(resID != 0 ? resID : R.drawable.ic_launcher);
        }
        // The listener is set again on every bind, because holders are reused for other positions
        // and each listener must capture this position's item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, MovieActivity.class);
                intent.putExtra("DataObj", item);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return values.size();
    }
}
