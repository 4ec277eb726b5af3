/*
 * Lists document folders from a local DAO, refreshes them from a web service and lets the user
 * search by name and open a PDF. At creation the DAO's map of folder name to documents fills the
 * folder adapter, and on a first start a DocsService request runs. onDocsResult stores the answer
 * in the DAO and refills the same map and folder list in place. Typing switches the ListView
 * between the folder adapter and a search-results adapter, and onItemClick branches on which
 * adapter is set. A search hit asks the host activity for storage permission, then downloads the
 * file through DownloadFileTask into the same progress dialog or opens the viewer directly; the
 * viewer's result is sent back as viewing times.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.activities.BaseActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.DocsActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.PDFViewerActivity;
import com.galsato.paramicolegio.ciudaddelmar.adapters.DocsFoundListAdapter;
import com.galsato.paramicolegio.ciudaddelmar.adapters.DocsListAdapter;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.DocumentDAO;
import com.galsato.paramicolegio.ciudaddelmar.fragments.docs.DocPreviewFragment;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;
import com.galsato.paramicolegio.ciudaddelmar.permission.PermissionResponse;
import com.galsato.paramicolegio.ciudaddelmar.util.DownloadFileTask;
import com.galsato.paramicolegio.ciudaddelmar.webservices.DocsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocsFragment extends BaseFragment implements DocsService.DocsServiceCallback,
        AdapterView.OnItemClickListener, TextWatcher, DownloadFileTask.DownloadFileTaskListener,
        DialogInterface.OnCancelListener {

    private static final String TAG = DocsFragment.class.getSimpleName();
    private ListView listDocs;

    private EditText etSearch;
    private DocsListAdapter adapter;
    private DocumentDAO documentDAO;
    /**
     * Folder name to its documents; shared with the folder adapter and refilled in place by
     * onDocsResult.
     */
    private Map<String, List<Document>> documents;
    /**
     * Keys of documents, in the map's iteration order; a row position in the folder list is used
     * as an index here in onItemClick.
     */
    private List<String> directories;
    /**
     * Backs adapterDocFound and is rebuilt on every text change.
     */
    private List<Document> docsFound;
    /**
     * One field serves both the loading spinner and the horizontal download dialog, so callbacks
     * dismiss whichever is current.
     */
    private ProgressDialog progressDialog;
    private DownloadFileTask downloadFileTask;
    /**
     * Set just before a download starts and read by onDownloadFinish to store the path and open
     * the viewer.
     */
    private Document documentToDownload;
    private DocsFoundListAdapter adapterDocFound;

    public static DocsFragment newInstance(Context context) {
        DocsFragment fragment = new DocsFragment();
        fragment.title = context.getString(R.string.docs);
        fragment.menuIconRes = R.drawable.menu_doc;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_docs, container, false);
        listDocs = (ListView) view.findViewById(R.id.listDocs);
        etSearch = (EditText) view.findViewById(R.id.etSearch);

        documentDAO = DAOFactory.getDAOFactory(getActivity()).getDocumentDAO();

        documents = documentDAO.getAllDocuments();
        directories = new ArrayList<>(documents.keySet());
        docsFound = new ArrayList<>();

        adapter = new DocsListAdapter(getActivity(), directories, documents);
        adapterDocFound = new DocsFoundListAdapter(getActivity(), docsFound);
        listDocs.setAdapter(adapter);
        listDocs.setOnItemClickListener(this);

        etSearch.addTextChangedListener(this);

        // The service is called only on a first creation; on recreation the list comes from the
        // DAO alone.
        if (savedInstanceState == null) {
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));

            DocsService docsService = new DocsService(getActivity(), this);
            docsService.getDocuments();
        }

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_list_docs, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh repeats the first-load request; onDocsResult or onDocsServiceError dismisses the
        // dialog.
        if (item.getItemId() == R.id.menu_update) {
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));

            DocsService docsService = new DocsService(getActivity(), this);
            docsService.getDocuments();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDocsServiceError(String error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDocsResult(Map<String, List<Document>> documents) {
        // An empty answer leaves the stored documents untouched; otherwise all of them are
        // replaced: delete, insert, then reread from the DAO, so the list shows what the DAO holds
        // rather than the received map.
        if (!documents.isEmpty()) {
            documentDAO.deleteAllDocuments();
            documentDAO.insertDocuments(documents);

            // Refresh data
            Map<String, List<Document>> docsRefreshed = documentDAO.getAllDocuments();
            // Clearing and refilling keeps the same list and map objects the fields hold instead
            // of assigning new ones.
            directories.clear();
            directories.addAll(new ArrayList<>(docsRefreshed.keySet()));
            this.documents.clear();
            this.documents.putAll(docsRefreshed);

            adapter.updateDocuments(this.documents);
            adapter.notifyDataSetChanged();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, parent.getAdapter().getClass().getSimpleName());
        if (parent.getAdapter() instanceof DocsListAdapter) {
            // The folder adapter's item at this position is used as the key into documents; the
            // cast on the next line requires that list to be an ArrayList.
            List<Document> myDocuments = documents.get(adapter.getItem(position));
            // Go to the DocsActivity with the item pressed
            Intent intent = new Intent(getActivity(), DocsActivity.class);
            intent.putParcelableArrayListExtra(EventellingApplication.EXTRA_DOCUMENTS, (ArrayList<? extends Parcelable>) myDocuments);
            intent.putExtra(EventellingApplication.EXTRA_TITLE, directories.get(position));
            startActivity(intent);

        } else if (parent.getAdapter() instanceof DocsFoundListAdapter) {
            // Hits come from the in-memory map filled at creation or refresh, so they are reread
            // by id before their local path is used.
            Document document = adapterDocFound.getItem(position);
            // Get the document when this instance has the correct localPath, because
            // the document returned on search is not updated with localpath
            document = documentDAO.getDocument(document.getId());

            BaseActivity activity = (BaseActivity)getActivity();
            final Document finalDocument = document;
            // The response is set before checkPermission so the activity can call it; only a
            // granted permission leads to any action.
            activity.setPermissionResponse(new PermissionResponse() {
                @Override
                public void permissionGranted(String permission) {
                    // An empty local path means the file has not been saved yet, so it is
                    // downloaded first.
                    if (finalDocument.getLocalPath().isEmpty()) {
                        // Download the document
                        documentToDownload = finalDocument;

                        progressDialog = new ProgressDialog(getActivity());
                        // Cancelling the dialog calls onCancel, which stops the download.
                        progressDialog.setCancelable(true);
                        progressDialog.setOnCancelListener(DocsFragment.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // The range 0-100 matches the percentage handed to onProgressUpdate.
                        progressDialog.setMax(100);
                        progressDialog.show();
                        downloadFileTask = new DownloadFileTask(DocsFragment.this, finalDocument.getUrl(), finalDocument.getName(), getActivity());
                        downloadFileTask.download();

                    } else {
                        // Go to documents viewer provided
                        Intent intent = new Intent(getActivity(), PDFViewerActivity.class);
                        intent.putExtra(EventellingApplication.EXTRA_DOCUMENTS, finalDocument);
                        startActivityForResult(intent, DocPreviewFragment.REQUEST_CODE_DOCUMENT_VIEW);
                    }
                }

                @Override
                public void allPermissionGranted(List<String> permission) {
                    // Not implemented on this permission
                }

                @Override
                public void permissionDenied() {
                    // Not implemented on this permission
                }
            });
            // If storage permission is denied nothing happens, because permissionDenied is empty.
            activity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_DOCUMENT_VIEW is the viewer's request code. The result carries the viewed-times map and the
        // document id, which are sent with no callback, so the outcome is not handled.
        if (requestCode == DocPreviewFragment.REQUEST_CODE_DOCUMENT_VIEW && resultCode == Activity.RESULT_OK) {
            // Coming from PDFViewerActivity
            Bundle bundle = data.getExtras();
            @SuppressWarnings("unchecked")
            HashMap<Integer, Long> viewedTimes = (HashMap<Integer, Long>) bundle.getSerializable(EventellingApplication.EXTRA_TIMES);
            // The same EXTRA_DOCUMENTS key that carries the Document to the viewer carries back an
            // int id here.
            int docId = bundle.getInt(EventellingApplication.EXTRA_DOCUMENTS);

            DocsService docsService = new DocsService(getActivity(), null);
            docsService.sendDocTimes(viewedTimes, docId);

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No usado
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Case-insensitive substring match over every folder, refreshed on each keystroke; for
        // example "menu" matches both "Menu Mayo.pdf" and "SEMANA MENU". Hits keep
        // folder-then-list order, and a document listed in two folders appears twice.
        String pattern = s.toString();
        docsFound.clear();
        // Clearing the search restores the folder adapter.
        if (pattern.isEmpty()) {
            listDocs.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            for (List<Document> docs : documents.values()) {
                for (Document doc : docs) {
                    if (doc.getName().toLowerCase().contains(pattern.toLowerCase())) {
                        docsFound.add(doc);
                    }
                }
            }
            // Swapping the adapter also switches which branch onItemClick takes.
            listDocs.setAdapter(adapterDocFound);
            adapterDocFound.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // No usado
    }

    // ********** Implementación de DownloadFileTaskListener **********
    @Override
    public void onProgressUpdate(int percentage) {
        // Assumes progressDialog is the download dialog created in onItemClick.
        progressDialog.setProgress(percentage);
    }

    @Override
    public void onDownloadFinish(String pathToFile) {
        // The path is stored only when one came back; the viewer is opened either way with
        // documentToDownload.
        if (pathToFile != null && !pathToFile.isEmpty()) {
            documentToDownload.setLocalPath(pathToFile);
            // Saving it means the next time this document is picked from a search, the reread by
            // id finds a local path and skips the download.
            documentDAO.saveDocumentOnDisk(documentToDownload.getId(), pathToFile);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Intent intent = new Intent(getActivity(), PDFViewerActivity.class);
        intent.putExtra(EventellingApplication.EXTRA_DOCUMENTS, documentToDownload);
        startActivityForResult(intent, DocPreviewFragment.REQUEST_CODE_DOCUMENT_VIEW);

    }

    @Override
    public void onDownloadCancel(String cause) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Titled with the fragment's own title and showing the cause as the message.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(cause)
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // ********** Fin implementación de DownloadFileTaskListener **********

    // ********** Implementación de OnCancelListener **********
    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismiss first, then stop the task; the task field is assigned right after the cancelable
        // dialog is shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        downloadFileTask.cancel();
    }
// ********** Fin implementación de OnCancelListener **********
}
