/*
 * Lists every activity that can handle the wrapped send intent, each with its icon and label. A
 * tap starts a copy of that intent aimed at the chosen activity. The intent and title arrive as
 * Intent.EXTRA_INTENT and Intent.EXTRA_TITLE. Picking an app sets RESULT_OK and closes the
 * chooser; leaving without a pick sets no result here.
 */
package com.quadetia.android.v1.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadetia.android.v1.R;

import java.util.List;

/**
 * The chooser ShareHandler starts with the extras of Intent.createChooser: it lists the apps that
 * take the send intent and hands the intent to the one picked.
 */
public class ShareActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE));
        setContentView(R.layout.share_list);

        final Intent sendIntent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        final PackageManager pm = getPackageManager();
        // The same list backs the adapter and the click handler, so a row position maps straight
        // to the ResolveInfo used to launch.
        final List<ResolveInfo> apps = pm.queryIntentActivities(sendIntent, 0);

        final ListView list = (ListView) findViewById(R.id.share_list);
        list.setAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.share_list_item, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one; otherwise it inflates
                // share_list_item without attaching it, because the ListView attaches rows itself.
                final View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.share_list_item, parent, false);
                ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(getItem(position).loadIcon(pm));
                ((TextView) row.findViewById(R.id.text)).setText(getItem(position).loadLabel(pm));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ResolveInfo app = apps.get(position);
                // Copying sendIntent keeps its action, type and extras, and setClassName makes the
                // copy explicit so only the picked activity receives it.
                startActivity(new Intent(sendIntent).setClassName(app.activityInfo.packageName, app.activityInfo.name));
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
