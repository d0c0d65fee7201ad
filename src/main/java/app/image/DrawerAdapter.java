/*
 * Feeds a list of DrawerItem entries to a side-menu list. Each item has one of four kinds, which
 * getItemViewType maps to types 0 to 3. Only Normal items are enabled, so headers, app headers and
 * separators cannot be clicked. getView inflates a fresh row on every call, choosing the layout
 * from the item's kind and visibility. For Normal items, it also picks the layout from whichever
 * icon source is set, checked in a fixed order.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.share.AppUtils;

import com.service.secretary.R;

import java.util.Collections;
import java.util.List;

/**
 * Array adapter for side menu items.
 */
public class DrawerAdapter extends ArrayAdapter {
    /**
     * Returning false makes the list ask isEnabled for each position, which is how the non-Normal
     * rows become unclickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * DrawerItem, used to define what will be displayed in the side menu.
     */
    public static class DrawerItem {

        /**
         * -1 stays the value for items built without an id, such as headers and separators.
         */
        public int groupId =-1;
        public String title;
        /**
         * 0 means no resource icon; getView falls through to a text-only row in that case.
         */
        public int iconRes ;
        public String subtitle;
        /**
         * When both are set, the bitmap wins over the drawable, and either one wins over iconRes.
         */
        public Bitmap icon=null;
        public Drawable iconDrawable=null;
        public Object tag;
        public ItemKind kind;

        /**
         * A hidden item keeps its position and still counts in getCount, but it is drawn with the
         * empty com_drawer_list_null layout.
         */
        public boolean visible=true;

        /**
         * Reads the group id from "idGroup" and the title from "GroupDesc", and leaves the
         * subtitle empty.
         */
        public DrawerItem(Bundle b) {
            this(b.getInt("idGroup"), b.getString("GroupDesc"), "");
        }

        public DrawerItem(int id, String title, String group) {
            groupId =id;
            this.title = title;
            subtitle = group;
            kind=ItemKind.Normal;
        }
        /**
         * Separator items have no title, and their groupId stays -1.
         */
        public DrawerItem() {
            kind=ItemKind.Separator;
        }


        /**
         * @param id  Drawer item id
         * @param name   Item title
         * @param iconRid Item icon
         */
        public DrawerItem(int id, String name, int iconRid) {
            this(id, name, "");
            iconRes = iconRid;
        }

        /**
         * A plain header, the same as the two-argument form with isApp false.
         */
        public DrawerItem(String string) {
            this.title = string;
            kind=ItemKind.Header;
        }
        public DrawerItem(String string,boolean isApp) {
            this.title = string;
            kind=isApp?ItemKind.AppHeader:ItemKind.Header;
        }

        /**
         * The constructor sets kind to Normal, so kind is copied afterwards to keep headers and
         * separators as they were. The icon, drawable and tag are shared references, not deep
         * copies.
         */
        @Override
        public Object clone() {
            //Build a new DrawerItem object with the data from 'this';
            DrawerItem copy = new DrawerItem(groupId, title, subtitle);
            copy.iconRes=iconRes;
            copy.icon =icon;
            copy.iconDrawable=iconDrawable;
            copy.visible=visible;
            copy.tag=tag;
            copy.kind=kind;
            return copy;
        }

        public int getGroupId() {
            return groupId;
        }

        public String getTitle() {
            return title;
        }


    }

    public LayoutInflater inflater;

    /**
     * The empty default is replaced by the constructor's list; getCount, getItem and getView all
     * read this field.
     */
    public List<DrawerItem> items= Collections.emptyList();

    public DrawerAdapter(Context context, List<DrawerItem> objects) {
        super(context, R.layout.com_drawer_list_item, android.R.id.text1, objects);
        this.inflater = LayoutInflater.from(context);
        this.items = objects;
    }


    @Override
    public int getViewTypeCount() {
        // This must cover every value getItemViewType can return (0 to 3), or the list's view
        // recycling would index out of range.
        return 4;
    }

    public enum ItemKind {
        Normal,
        Header,
        Separator,
        AppHeader,
    }
    @Override
    public int getItemViewType(int position) {
        // For example, an AppHeader item yields 3 and a Normal item yields 0.
        ItemKind kind=items.get(position).kind;
        if(kind==ItemKind.Header)
            return 1;
        if(kind==ItemKind.Separator)
            return 2;
        if(kind==ItemKind.AppHeader)
            return 3;
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    public DrawerItem getDrawerItem(int position) {
        return items.get(position);
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).kind==ItemKind.Normal;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused: each call inflates a new row, so a recycled view of another
        // kind cannot be shown with the wrong layout.
        final DrawerItem item = items.get(position);
        ItemKind kind=item.kind;
        if(item.visible) {
            if (kind == ItemKind.Header) {
                convertView = inflater.inflate(R.layout.com_drawer_list_header, parent, false);
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.title);
            }
            else if(kind==ItemKind.AppHeader) {
                convertView=inflater.inflate(R.layout.com_drawer_list_appheader, parent, false);
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.title);
            }
            else if (kind == ItemKind.Separator)
                convertView = inflater.inflate(R.layout.com_drawer_list_separator, parent, false);
            else {
                TextView text;
                // With an icon Bitmap of 48x48, the image layout is used and the title and
                // subtitle are filled in by inflateRow.
                if ( item.icon!=null) {//Need to show an image
                    convertView = inflateRow(R.layout.com_drawer_list_item_image, item, parent);
                    ((ImageView) convertView.findViewById(R.id.imageIcon)).setImageBitmap(item.icon);
                } else if(item.iconDrawable!=null) {
                    convertView = inflateRow(R.layout.com_drawer_list_item_image, item, parent);
                    ((ImageView) convertView.findViewById(R.id.imageIcon)).setImageDrawable(item.iconDrawable);
                } else if(item.iconRes!=0) {
                    // Resource icons use a different layout with the imageResIcon view instead of
                    // imageIcon.
                    convertView = inflateRow(R.layout.com_drawer_list_item, item, parent);
                    ((ImageView) convertView.findViewById(R.id.imageResIcon)).setImageResource(item.iconRes);
                } else {
                    // The text-only row shows the title only; the subtitle is not displayed here.
                    convertView = inflater.inflate(R.layout.com_drawer_list_item_text, parent, false);
                    text = convertView.findViewById(android.R.id.text1);
                    text.setText(item.title);
                }
            }
        }
        else {
            convertView = inflater.inflate(R.layout.com_drawer_list_null, parent, false);
        }
        return convertView;
    }

    //text1 shows the title, text2 the subtitle (hidden when empty)
    public final View inflateRow(int id, DrawerItem item, ViewGroup parent) {
        // Rows are inflated without being attached, so the parent's layout params apply once the
        // list adds them.
        View convertView =inflater.inflate(id, parent, false);
        TextView str;
        str = convertView.findViewById(android.R.id.text1);
        str.setText(item.title);
        str =convertView.findViewById(android.R.id.text2);
        str.setText(item.subtitle);
        str.setVisibility(AppUtils.isNullOrEmpty(item.subtitle)? View.GONE:View.VISIBLE);
        return convertView;
    }
}
