/*
 * Loads a list of clusters, lets the user toggle the subscription of each row, filters rows by
 * name, and returns the selection to the caller. If EXTRA_TEXT is present, the request asks for
 * the current clusters and the Next label shows that text; otherwise all clusters are requested.
 * Two lists are kept. clusterAll holds the last non-empty service result, and clustersFilter is
 * the adapter's list, rebuilt from clusterAll on every search change. Both hold the same Cluster
 * objects, so toggles made while filtered are kept. Next returns RESULT_OK with the selection
 * under EXTRA_CLUSTERS; Back returns RESULT_CANCELED.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.adapters.ClusterListAdapter;
import com.galsato.paramicolegio.ciudaddelmar.model.Cluster;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ClusterService;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to show list of clusters
 */
public class ClusterActivity extends BaseActivity implements ClusterService.ClusterServiceCallback,
        View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

    private static final String TAG = ClusterActivity.class.getSimpleName();
    private TextView tvBack;
    private TextView tvNext;
    private ListView listCluster;
    private EditText etSearch;

    /**
     * The adapter was built on this exact instance, so it is only cleared and refilled, never
     * reassigned; replacing it would disconnect the list view.
     */
    private List<Cluster> clustersFilter;
    /**
     * Source for filtering and for the returned selection; it changes only when the service
     * returns a non-empty list.
     */
    private List<Cluster> clusterAll;
    private ProgressDialog progressDialog;
    private ClusterListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cluster);
        listCluster = (ListView) findViewById(R.id.listCluster);
        tvNext = (TextView) findViewById(R.id.tvNext);
        tvBack = (TextView) findViewById(R.id.tvBack);
        etSearch = (EditText) findViewById(R.id.etSearch);

        clustersFilter = new ArrayList<Cluster>();
        clusterAll = new ArrayList<Cluster>();
        adapter = new ClusterListAdapter(this, clustersFilter);
        listCluster.setAdapter(adapter);
        listCluster.setOnItemClickListener(this);
        // Shown before the request and dismissed by either service callback.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
        ClusterService service = new ClusterService(this, this);
        // The presence of EXTRA_TEXT decides both the Next label text and which service call is
        // made.
        if (getIntent().hasExtra(EventellingApplication.EXTRA_TEXT)) {
            tvNext.setText(getIntent().getExtras().getString(EventellingApplication.EXTRA_TEXT));
            service.getCurrentClusters();
        } else {
            service.getClusters();
        }
        tvBack.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        etSearch.addTextChangedListener(this);
    }

    @Override
    public void onClick(View view) {
        // Back returns an empty intent. Every click reaching here finishes the activity, whichever
        // branch ran.
        Intent it = new Intent();
        if (view.getId() == tvBack.getId()) {
            setResult(RESULT_CANCELED, it);
        } else if (view.getId() == tvNext.getId()) {
            // The selection is computed from clusterAll, not from the filtered list, so clusters
            // toggled and then hidden by the current search are still included. The value is also
            // passed to Log.d, so it is a String.
            it.putExtra(EventellingApplication.EXTRA_CLUSTERS,
                    adapter.getClusterSelected(clusterAll));
            setResult(RESULT_OK, it);
            Log.d(TAG, adapter.getClusterSelected(clusterAll));
        }

        finish();
    }

    @Override
    public void onClustersResult(List<Cluster> clusterList) {
        // An empty result leaves both lists and the adapter unchanged; the progress dialog is
        // closed either way.
        if (!clusterList.isEmpty()) {
            clustersFilter.clear();
            clustersFilter.addAll(clusterList);
            clusterAll.clear();
            clusterAll.addAll(clusterList);
            adapter.notifyDataSetChanged();
        }
        progressDialog.dismiss();
    }

    @Override
    public void onClusterServiceError(String message) {
        // The error message is not shown; the list stays as it was.
        progressDialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The item is read through the adapter, so the position refers to the filtered list.
        // Flipping the flag changes the shared Cluster object, and the change is therefore also
        // seen in clusterAll.
        Cluster cluster = (Cluster) adapterView.getAdapter().getItem(position);
        cluster.setSubscribed(!cluster.isSubscribed());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Case-insensitive substring match on the name. For example, "NOR" matches a cluster named
        // "Norte". An empty pattern restores the full list.
        String pattern = charSequence.toString();
        clustersFilter.clear();

        if (pattern.isEmpty()) {
            clustersFilter.addAll(clusterAll);
        } else {
            clustersFilter.clear();

            for (Cluster cluster : clusterAll) {
                if (cluster.getName().toLowerCase().contains(pattern.toLowerCase())) {
                    clustersFilter.add(cluster);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
