/*
 * Lists clusters with a name, a logo and a check mark showing whether each one is subscribed. Rows
 * come from the clusters list given at construction. getClusterSelected takes a separate list, so
 * the comma-separated ids it returns can include clusters that the visible list leaves out.
 */
package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.model.Cluster;

import java.util.List;

public class ClusterListAdapter extends ArrayAdapter<Cluster> {

    private static final String TAG = ClusterListAdapter.class.getSimpleName();

    private Context context;
    /**
     * The rows shown; getCount, getItem and getView all index into it.
     */
    private List<Cluster> clusters;

    public ClusterListAdapter(Context context, List<Cluster> clusters) {
        super(context, R.layout.listitem_cluster, clusters);
        this.clusters = clusters;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = LayoutInflater.from(context).inflate(R.layout.listitem_cluster, null);

        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        ImageView ivCluster = (ImageView) v.findViewById(R.id.ivCluster);
        ImageView ivCheckCluster = (ImageView) v.findViewById(R.id.ivCheckCluster);

        Cluster cluster = clusters.get(position);

        tvTitle.setText(cluster.getName());

        // The check only mirrors isSubscribed; the adapter never changes the subscription itself.
        if (cluster.isSubscribed())
            ivCheckCluster.setImageResource(R.drawable.check_on);
        else
            ivCheckCluster.setImageResource(R.drawable.check_off);

        // The logo loads asynchronously through the shared ImageLoader instance.
        ImageLoader.getInstance().displayImage(cluster.getLogoUrl(), ivCluster);

        return v;
    }

    @Override
    public int getCount() {
        return clusters.size();
    }

    /**
     * Builds a comma-separated list of subscribed cluster ids. For example, ids 3 and 7 give
     * "3,7"; none subscribed gives "". The trailing comma is cut off only when something was
     * added. Walks the whole list given, so ticks hidden by the search still count.
     */
    public String getClusterSelected(List<Cluster> allClusters) {
        String clusterSelected = "";
        for (Cluster cluster : allClusters) {
            if (cluster.isSubscribed())
                clusterSelected += cluster.getId() + ",";
        }
        if(!clusterSelected.isEmpty()){
            clusterSelected = clusterSelected.substring(0, clusterSelected.length() - 1);
        }
        return clusterSelected;
    }

    /**
     * Reads from the same list as getView, so a tapped position maps to the Cluster drawn there.
     */
    @Override
    public Cluster getItem(int position) {
        return clusters.get(position);
    }

}
