/*
 * Shows a grid of the launcher apps whose package names appear in the managed_packages resource,
 * and starts the one that is tapped. onCreateView queries every launcher activity and keeps the
 * matching ones. For each it stores icon, label, package and class name in a map, and binds these
 * to the grid through a SimpleAdapter. The media source is switched to 0 before an app is launched
 * and to 1 on every resume.
 */
package org.videolan.vlc.gui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.graphics.drawable.Drawable;

import fm.whistle.remote.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.videolan.vlc.util.MediaSourceUtils;

public final class AppFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app, container, false);
        ((AudioPlayerContainerActivity)getActivity()).setTitle(this.getString(R.string.APP));
        GridView apkgrid = (GridView) v.findViewById(R.id.apkgrid);
        final Context activity = getActivity();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // An ACTION_MAIN with CATEGORY_LAUNCHER query returns one entry per launcher activity, so
        // a managed package with two launcher activities yields two grid items.
        List<ResolveInfo> appList = activity.getPackageManager().queryIntentActivities(mainIntent, 0);
        String allList = "";

        String[] managedPackages = getResources().getStringArray(R.array.managed_packages);
        Boolean isManaged;
        final List<Map<String, Object>> appItems = new ArrayList<Map<String, Object>>();
        for(int i = 0; i < appList.size(); ++ i) {
            Map<String, Object> item = new HashMap<String, Object>();
            ResolveInfo rf = appList.get(i);

            // allList collects every launcher package, managed or not, only for the verbose log
            // below.
            allList += rf.activityInfo.packageName + "\n";

            isManaged = false;

            // Linear scan of the managed list for each app; the first equal name ends it.
            for (int j = 0; j < managedPackages.length; ++j) {
                if (rf.activityInfo.packageName.equals(managedPackages[j])) {
                    isManaged = true;
                    break;
                }
            }

            if(isManaged) {
                item.put("image", rf.activityInfo.loadIcon(activity.getPackageManager()));
                item.put("text", rf.activityInfo.loadLabel(activity.getPackageManager()));
                // Package and class name are kept so the click handler can build an explicit
                // component.
                item.put("pkg", rf.activityInfo.packageName);
                item.put("cls", rf.activityInfo.name);
                appItems.add(item);
            }
        }

        Log.v("pkg", allList);
        // Only icon and label are shown; pkg and cls stay in the maps for the click handler.
        String[] from = {"image", "text"};
        int[] to = {R.id.image, R.id.text};

        final SimpleAdapter apkadapt = new SimpleAdapter (activity, appItems, R.layout.apkgrid_item, from, to);
        apkgrid.setAdapter(apkadapt);
        // By default SimpleAdapter fills an ImageView only from an Integer resource id or a
        // string, so Drawable values are set here. Returning false hands every other view, such as
        // the label, back to the default binding.
        apkadapt.setViewBinder(new SimpleAdapter.ViewBinder() {
            public final boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean viewDone = false;
                if(view instanceof ImageView && data instanceof Drawable)
                {
                    ImageView iv = (ImageView) view;
                    Drawable dd = (Drawable) data;
                    iv.setImageDrawable(dd);
                    viewDone = true;
                }
                return viewDone;
            }
        });

        apkgrid.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Source 0 is set before leaving for the app; onResume sets 1 again when this
                // fragment comes back.
                MediaSourceUtils.switchWithSource(activity, 0);
                // The position maps straight into appItems because the adapter shows appItems in the
                // same order.
                Map<String,Object> item = appItems.get(position);
                String pkg = item.get("pkg").toString();
                String cls = item.get("cls").toString();
                // Explicit component from the stored names starts exactly the chosen activity.
                ComponentName cn = new ComponentName(pkg, cls);
                Intent i = new Intent();
                i.setComponent(cn);
                startActivity(i);
            }
        });

        return v;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        MediaSourceUtils.switchWithSource(this.getContext(), 1);
    }
}
