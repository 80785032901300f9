// Stand-in for the bottom bar library, which no registry here serves: a row of tabs, one per menu item,
// at the bottom of the activity's screen; the selected tab's colour is the bar's background.
package com.roughike.bottombar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomBar extends LinearLayout {
    private OnMenuTabClickListener listener;
    private int selected = 0;
    private int[] colours;

    BottomBar(Activity activity) {
        super(activity);
    }

    /**
     * savedState is ignored here, so the bar always starts on the first tab. The library's attach
     * restores the selected tab from it.
     */
    public static BottomBar attach(Activity activity, Bundle savedState) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View page = content.getChildAt(0);
        content.removeView(page);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(VERTICAL);
        column.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        BottomBar bar = new BottomBar(activity);
        column.addView(bar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        content.addView(column);
        return bar;
    }

    // two of the library's settings, which the app's code calls by names that don't show what they set;
    // this stand-in needs neither
    public void a() {
    }

    public void b() {
    }

    public void setItemsFromMenu(int menuRes, OnMenuTabClickListener listener) {
        this.listener = listener;
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        colours = new int[popup.getMenu().size()];
        for (int i = 0; i < colours.length; i++) {
            MenuItem item = popup.getMenu().getItem(i);
            TextView tab = new TextView(getContext());
            tab.setId(item.getItemId());
            tab.setText(item.getTitle());
            tab.setTextColor(Color.WHITE);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 12, 0, 12);
            tab.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabAtPosition(position, true);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        show();
    }

    public void mapColorForTab(int position, int colour) {
        colours[position] = colour;
        show();
    }

    // selects the tab as a tap does
    public void selectTabAtPosition(int position, boolean animate) {
        int id = getChildAt(position).getId();
        if (position == selected) {
            listener.onMenuTabReSelected(id);
        } else {
            selected = position;
            show();
            listener.onMenuTabSelected(id);
        }
    }

    private void show() {
        setBackgroundColor(colours[selected]);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setAlpha(i == selected ? 1f : 0.6f);
    }
}
