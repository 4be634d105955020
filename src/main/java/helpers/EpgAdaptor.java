/*
 * Adapts list items to rows that each show one element's "Title", upper-cased in white with a
 * condensed typeface loaded from assets. Each element is turned into a string with toString and
 * parsed as JSON; a row view is inflated only when none is recycled, and a ViewHolder stored as
 * its tag caches the title TextView. getResId separately looks up a static int field by name
 * through reflection.
 */
package helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlerix.iptv.R;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgAdaptor  extends ArrayAdapter
{
	private final Context context;
	private final List values;
	private int layout;

	public EpgAdaptor(Context context, List values, int _layout) {
		super(context, _layout, values);
		this.layout = _layout;
		this.context = context;
		this.values = values;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// ViewHolder pattern: recycle views
		// Set a typeface
		Typeface typeFace=Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
		// Only freshly inflated views get the selector background and a holder; recycled views
		// already carry both.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(layout, parent, false);
			rowView.setBackgroundResource(R.drawable.list_selector);
			ViewHolder h = new ViewHolder();
			h.Caption = (TextView) rowView.findViewById(R.id.title);
			rowView.setTag(h);
		}

		String jsonObj = "";
		String message = "";
		// If the string is not JSON or lacks "Title", message stays empty and the row shows blank
		// text.
		try {
			jsonObj = values.get(position).toString();
			JSONObject objJson = new JSONObject(jsonObj);
			message = objJson.getString("Title");
		} catch (JSONException e) {}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		holder.Caption.setText(message.toUpperCase());
		holder.Caption.setTextColor(Color.WHITE);
		holder.Caption.setTypeface(typeFace);

		return rowView;
	}

	static class ViewHolder {
		public TextView Caption;
	}

    public static int getResId(String resName, Context c, Class<?> classType) {
    	try {
    		Field idField = classType.getDeclaredField(resName);
    		// For a static field the object argument is ignored; when the name is missing or not
    		// an int, the stack trace is printed and -1 returned.
    		return idField.getInt(idField);
    		} catch (Exception e) {
    			e.printStackTrace();
    			return -1;
    		}
    	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the item id.
		return arg0;
	}
}
