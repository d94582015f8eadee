/*
 * Shows a list of icon-and-text options in a focusable PopupWindow and reports which option was
 * tapped. Callers register entries with addMenu, may change them with updateMenu, then show the
 * window under an anchor view or at a screen position. The inner Adapter reads the shared item
 * list directly, so list order is display order. A tap at a position becomes that entry's id and
 * goes to the OnMenuClickListener. Pressing the menu key while the window is open closes it.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个无状态显示的下拉列表, 常用于显示一些选项.
 */

public class PopupMenu implements AdapterView.OnItemClickListener {
    private PopupWindow popup;
    private LayoutInflater inflater;
    private ListView listView;
    /**
     * Entries in insertion order; ListView positions index straight into this list, and ids need
     * not be unique.
     */
    private List<MenuItem> list = new ArrayList<MenuItem>();
    private Adapter mAdapter;
    /**
     * Null until setOnMenuClickListener is called; taps are ignored until then.
     */
    private OnMenuClickListener listener;

    @SuppressWarnings("deprecation")
    public PopupMenu(Context mContext) {
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLayout = new LinearLayout(mContext);
        listView = new ListView(mContext);
        // A cache color hint of 0 (transparent) lets the popup background show through while the
        // list scrolls.
        listView.setCacheColorHint(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(mContext.getResources().getDrawable(R.drawable.file_manager_activity_menu_divider));
        listView.setDividerHeight(1);
        mAdapter = new Adapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        mLayout.addView(listView);

        //监听视图窗口的键盘摁钮
        mLayout.setFocusableInTouchMode(true);
        // The layout must be focusable in touch mode to receive key events; together with
        // popup.setFocusable(true) this lets onKeyListener see the menu key.
        mLayout.setOnKeyListener(onKeyListener);

        // Width is 70% of the screen width plus one, truncated: with SCREEN_WIDTH 1080, 1080 * 0.7
        // = 756, plus 1 gives 757 pixels. Height follows the list content.
        int width = (int) ((Constants.SCREEN_WIDTH * 0.7) + 1);
        popup = new PopupWindow(mLayout, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.file_manager_activity_menu_bg));
        popup.setFocusable(true);
        popup.update();
    }

    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean isShow = false;
            // Only a menu-key ACTION_DOWN while the popup is showing dismisses it, and returns
            // true to consume the event; any other key, including the matching ACTION_UP, returns
            // false and is passed on.
            if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN && popup.isShowing()) {
                popup.dismiss();
                isShow = true;
            }
            return isShow;
        }
    };

    /**
     * Appends an entry to the end of the list without calling notifyDataSetChanged.
     */
    public void addMenu(int menuId, String menuName, int menuIcon) {
        MenuItem menu = new MenuItem(menuId, menuName, menuIcon);
        list.add(menu);
    }

    /**
     * Every entry with a matching id is changed, not just the first. The adapter is then notified
     * so visible rows redraw. An unknown id changes nothing but still triggers the refresh.
     */
    public void updateMenu(int menuId, String menuName, int menuIcon) {
        for (MenuItem item : list) {
            if (item.id == menuId) {
                item.text = menuName;
                item.iconId = menuIcon;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 显示菜单, 需要显示的位置
     */
    public void show(View parent, int gravity, int x, int y) {
        // Opens the window only when it exists and is not already open, so repeated calls do not
        // reopen it.
        if (popup != null && !popup.isShowing()) {
            popup.showAtLocation(parent, Gravity.RIGHT, 0, y);
        }
    }

    /**
     * Drops the window down below showView; unlike the positioned overload, it does not first
     * check whether the window is already showing.
     */
    public void show(View showView) {
        popup.showAsDropDown(showView);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position indexes list directly, because getView builds row n from list entry
        // n.
        int menuId = list.get(position).id;
        if (listener != null) {
            listener.onMenuClick(menuId);
        }
    }

    /**
     * Row source backed by the enclosing list; getItem and getItemId both return the position
     * itself rather than the entry.
     */
    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and its icon and label come from the entry at
            // the same position.
            LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.file_manager_popup_menu_item, null);
            ImageView image = (ImageView) itemLayout.findViewById(R.id.PopupMenu_Icon);
            image.setImageResource(list.get(position).iconId);
            TextView text = (TextView) itemLayout.findViewById(R.id.PopupMenu_Text);
            text.setText(list.get(position).text);
            return itemLayout;
        }
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the id that was given to addMenu for the tapped entry, not its row position.
     */
    public interface OnMenuClickListener {
        void onMenuClick(int menuId);
    }

    private class MenuItem {
        int id;
        String text;
        int iconId;

        public MenuItem(int id, String text, int iconId) {
            this.id = id;
            this.text = text;
            this.iconId = iconId;
        }
    }
}
