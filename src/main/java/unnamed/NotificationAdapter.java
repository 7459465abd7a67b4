/*
 * Backs each row with the titles list, which ArrayAdapter writes into R.id.title. Text and icon
 * come from parallel lists read at the same position, so all four lists must stay index-aligned.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import beltaza.gesture.lockscreen.R;

/**
 * Rows of the lock screen's notification list: icon, title and text, one row a title.
 */
public class NotificationAdapter extends ArrayAdapter<String> {

    private final List<String> texts;
    private final List<Bitmap> largeIcons, smallIcons;

    public NotificationAdapter(Context context, List<String> titles, List<String> texts,
                               List<Bitmap> largeIcons, List<Bitmap> smallIcons) {
        super (context, R.layout.notification_row, R.id.title, titles);
        this.texts = texts;
        this.largeIcons = largeIcons;
        this.smallIcons = smallIcons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates notification_row or reuses convertView, and sets the title.
        View row = super.getView (position, convertView, parent);
        ((TextView) row.findViewById (R.id.text)).setText (texts.get (position));
        // The large icon is shown when present, else the small one.
        Bitmap icon = largeIcons.get (position) != null ? largeIcons.get (position) : smallIcons.get (position);
        ((ImageView) row.findViewById (R.id.icon)).setImageBitmap (icon);
        return row;
    }
}
