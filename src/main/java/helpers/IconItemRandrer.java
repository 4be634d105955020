/*
 * Binds a list of ValueObjectBase items to list rows, one getView call per visible position. Each
 * call inflates a row only when no recycled view is offered, then refreshes the caption, sub
 * caption, favourite marker, up to three EPG titles, a font and an image from the item at that
 * position. Recycled rows keep their ViewHolder in the view tag, so the findViewById lookups run
 * once per inflated row. Images come from a URL through Picasso or from a drawable resource name,
 * with the launcher icon as the fallback.
 */
package helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlerix.iptv.R;
import com.lorlerix.iptv.ValueObjectBase;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IconItemRandrer extends ArrayAdapter<ValueObjectBase>
{
    private final Context context;
    /**
     * Positions come from this list for getCount, getItem and getView, so the adapter's size
     * follows it.
     */
    private final List values;

    /**
     * Layout resource inflated for each new row; layout_selector is a drawable applied as that
     * row's background.
     */
    private int layout;
    private int layout_selector;

    /**
     * Cached child views of one row, stored as the row's tag so that recycled rows skip the
     * lookups.
     */
    static class ViewHolder {
        public TextView Caption;
        public TextView SubCaption;
        public TextView nextPrgm;
        public TextView nextPrgm2;
        public ImageView image;
        public ImageView favIcon;
        public ListView epgList;
    }

    public IconItemRandrer(Context context, List values,int layout,int layout_selector)
    {
        super(context, layout,values);
        this.layout = layout;
        this.context = context;
        this.values = values;
        this.layout_selector = layout_selector;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // The font is read from the app's assets on every getView call and applied to all four
        // text views further down.
        Typeface type = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
        ValueObjectBase item = (ValueObjectBase) values.get(position);
        // The background and the view lookups are set up only here, so they persist when the row
        // is recycled for other positions.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(this.layout, parent, false);
            convertView.setBackgroundResource(this.layout_selector);

            holder = new ViewHolder();
            holder.Caption = (TextView) convertView.findViewById(R.id.label);
            holder.favIcon = (ImageView) convertView.findViewById(R.id.favIcon);

            holder.SubCaption = (TextView) convertView.findViewById(R.id.message);
            holder.image = (ImageView) convertView.findViewById(R.id.icon);
            holder.nextPrgm = (TextView) convertView.findViewById(R.id.nextPrgm);
            holder.nextPrgm2 = (TextView) convertView.findViewById(R.id.nextPrgm2);

            if(item.getFavorite() == 1)
                holder.favIcon.setVisibility(View.VISIBLE);
            else
                holder.favIcon.setVisibility(View.GONE);

            convertView.setTag(holder);
        }

        String caption = item.getLabel();
        // For a recycled row this returns the holder made when it was inflated; for a new row it
        // is the holder just stored.
        holder = (ViewHolder) convertView.getTag();
        String subCaption = item.getMessage();
        try
        {
            // A null label makes toUpperCase throw, so the catch below shows "Name" and an empty
            // sub caption and leaves the favourite marker as the row had it.
            holder.Caption.setText(caption.toUpperCase());
            holder.SubCaption.setText(subCaption);
            if(item.getFavorite() == 1)
                holder.favIcon.setVisibility(View.VISIBLE);
            else
                holder.favIcon.setVisibility(View.GONE);


        }
        catch (Exception e) {
            holder.Caption.setText("Name");
            holder.SubCaption.setText("");
        }


        // The EPG string must be a JSON array of objects with a "Title" key. Entry 0 replaces the
        // sub caption, and entries 1 and 2 fill the next programme lines. If entry 2 is missing,
        // only the second line is cleared. No EPG, or a failure at entry 0 or 1, clears both next
        // lines.
        if(item.getEPG() != null) {
            try {
                JSONArray epgData = new JSONArray(item.getEPG());
                JSONObject currentEpg = new JSONObject(epgData.get(0).toString());
                holder.SubCaption.setText(currentEpg.getString("Title"));
                currentEpg = new JSONObject(epgData.get(1).toString());
                holder.nextPrgm.setText(currentEpg.getString("Title"));
                try {
                    currentEpg = new JSONObject(epgData.get(2).toString());
                    holder.nextPrgm2.setText(currentEpg.getString("Title"));
                }
                catch (Exception e)
                {
                    holder.nextPrgm2.setText("");
                }
            }
            catch (Exception e)
            {
                holder.nextPrgm.setText("");
                holder.nextPrgm2.setText("");
            }
        }
        else {
            holder.nextPrgm.setText("");
            holder.nextPrgm2.setText("");
        }


        holder.Caption.setTypeface(type);
        holder.SubCaption.setTypeface(type);
        holder.nextPrgm.setTypeface(type);
        holder.nextPrgm2.setTypeface(type);

        String imageName = item.getThumbnail();
        boolean useLauncherIcon = false;

        // A load still pending for the item this row showed before must not overwrite its image.
        Picasso.with(context).cancelRequest(holder.image);
        // A missing thumbnail and the literal text "null" are treated alike and get the launcher
        // icon.
        if(imageName==null || imageName.contentEquals("null"))
        {
            useLauncherIcon = true;
        }
        else
        {
            try
            {
                // Anything with a scheme separator is loaded from the network, showing the
                // launcher icon while loading and on failure; other values are taken as drawable
                // names.
                if(imageName.contains("://"))
                    Picasso.with(context).load(imageName).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(holder.image);
                else
                {
                    // Names shorter than five characters fall back to the launcher icon, so "abc"
                    // shows ic_launcher while "news_logo" is looked up as given.
                    imageName = imageName.length()<5 ? "ic_launcher" : imageName;
                    // getIdentifier returns 0 when no drawable has that name.
                    int resID = parent.getResources().getIdentifier(imageName, "drawable", "com.lorlerix.iptv");
                    holder.image.setImageResource(resID);
                }
            }
            catch (Exception e)
            {
                useLauncherIcon = true;
            }
        }

        if(useLauncherIcon == true) {
            int resID = parent.getResources().getIdentifier("ic_launcher", "drawable", "com.lorlerix.iptv");
            holder.image.setImageResource(resID);
        }

        return convertView;
    }


    @Override
    public int getCount() {
        return this.values.size();
    }


    @Override
    public ValueObjectBase getItem(int position) {
        return (ValueObjectBase)this.values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes when items move in the list.
        return position;
    }


    /**
     * Reads a static int field by name from the given class by reflection, for example a drawable
     * id from a generated resource class; for a static field the argument to getInt is ignored.
     * Any failure, such as no such field or a field that is not an int, prints the trace and
     * returns -1. The context parameter is not used.
     */
    public static int getResId(String drawableName, Context context, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(drawableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
