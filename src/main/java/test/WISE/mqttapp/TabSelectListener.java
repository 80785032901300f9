/*
 * Switches the main view flipper when a bottom-bar tab is picked and records which tab is active.
 * Flipper children 0 to 4 follow the tab order message, alarm, publish, console and settings, and
 * currentTab holds the same position counted from 1. Picking the active tab again shows a short
 * toast with the activity's text for that tab.
 */
package test.WISE.mqttapp;

import android.widget.Toast;

import com.roughike.bottombar.OnMenuTabClickListener;

import test.amber.demomqtt.R;

class TabSelectListener implements OnMenuTabClickListener {
    final MainActivity activity;

    TabSelectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMenuTabSelected(int tabId) {
        switch (tabId) {
            case R.id.bb_menu_message:
                activity.flipper.setDisplayedChild(0);
                activity.currentTab = 1;
                break;
            case R.id.bb_menu_alarm:
                activity.flipper.setDisplayedChild(1);
                activity.currentTab = 2;
                break;
            case R.id.bb_menu_publish:
                activity.flipper.setDisplayedChild(2);
                activity.currentTab = 3;
                break;
            case R.id.bb_menu_console:
                activity.flipper.setDisplayedChild(3);
                activity.currentTab = 4;
                break;
            case R.id.bb_menu_settings:
                activity.flipper.setDisplayedChild(4);
                activity.currentTab = 5;
                break;
            // An unknown id leaves both the view and currentTab unchanged.
            default:
                break;
        }
    }


    @Override
    public void onMenuTabReSelected(int tabId) {
        Toast.makeText(activity.getApplicationContext(), activity.getRepressText(tabId), Toast.LENGTH_SHORT).show();

    }
}
