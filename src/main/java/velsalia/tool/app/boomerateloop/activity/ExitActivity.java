/*
 * Exit prompt with two parts: a grid of the apps in AppConfig.exitLinks, and yes/no buttons that
 * share one click handler. Tapping a grid item opens that app's link with ACTION_VIEW. The result
 * code set before finish() tells the calling screen whether to close as well.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import velsalia.tool.app.boomerateloop.adapter.AppListAdapter;
import velsalia.tool.app.boomerateloop.promo.AppConfig;
import velsalia.video.maker.forandroidfreemakevideo.R;

/**
 * Asks before leaving and shows the promoted exit apps. "Yes" finishes with RESULT_OK, so
 * AppListActivity finishes too; "no" closes only this screen.
 */
public class ExitActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);

        GridView exitGrid = (GridView) findViewById(R.id.gvExitApps);
        exitGrid.setAdapter(new AppListAdapter(this, AppConfig.exitLinks, true));
        exitGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The grid position indexes exitLinks directly, so the list must not change
                    // between building the adapter and the tap. If no app can handle the link, the
                    // error is only logged and the prompt stays open.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.exitLinks.get(position).applicationLink)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.yes).setOnClickListener(this);
        findViewById(R.id.no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other click, in practice "no", keeps the activity's default result, RESULT_CANCELED.
        if (v.getId() == R.id.yes) {
            setResult(RESULT_OK);
        }
        finish();
    }
}
