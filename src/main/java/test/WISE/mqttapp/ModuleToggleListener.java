/*
 * Expands or collapses a module's channel list when its header is tapped. The clicked view must
 * contain both the list and the arrow image. A visible list is hidden; a list that is INVISIBLE or
 * GONE is shown, and the arrow icon is swapped to match.
 */
package test.WISE.mqttapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import test.amber.demomqtt.R;

class ModuleToggleListener implements View.OnClickListener {
    final MainActivity activity;

    ModuleToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ListView list = (ListView) v.findViewById(R.id.moduleView);
        ImageView img = (ImageView) v.findViewById(R.id.moduleImageView);
        switch (list.getVisibility()) {
            // hide the list
            case View.VISIBLE:
                list.setVisibility(View.GONE);
                img.setImageResource(R.drawable.ic_unexpand);
                break;
            // show the list
            default:
                list.setVisibility(View.VISIBLE);
                img.setImageResource(R.drawable.ic_expanded);
                break;
        }
    }
}
