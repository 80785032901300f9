// Stand-in for the bottom bar library's tab listener, which no registry here serves.
package com.roughike.bottombar;

public interface OnMenuTabClickListener {
    // a tap on another tab
    void onMenuTabSelected(int menuItemId);

    // a tap on the selected tab
    void onMenuTabReSelected(int menuItemId);
}
