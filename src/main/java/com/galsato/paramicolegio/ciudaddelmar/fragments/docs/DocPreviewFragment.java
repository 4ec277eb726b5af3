package com.galsato.paramicolegio.ciudaddelmar.fragments.docs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.activities.BaseActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.PDFViewerActivity;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.DocumentDAO;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;
import com.galsato.paramicolegio.ciudaddelmar.permission.PermissionResponse;
import com.galsato.paramicolegio.ciudaddelmar.util.DownloadFileTask;
import com.galsato.paramicolegio.ciudaddelmar.webservices.DocsService;

import java.io.File;
import java.util.HashMap;
import java.util.List;

//Preview container for a document
public class DocPreviewFragment extends Fragment implements View.OnClickListener, DownloadFileTask.DownloadFileTaskListener {

    private final static String TAG = DocPreviewFragment.class.getSimpleName();

    public static final String STATE_DOCUMENT = "document";

    public static final int REQUEST_CODE_DOCUMENT_VIEW = 8672;

    private DownloadFileTask downloadFileTask;
    private DocumentDAO documentDAO;

    private int documentId;
    private Document document;

    private TextView tvTitle;
    private ImageView ivDoc;
    private ImageView ivClose;
    private ProgressBar pbLoad;

    /**
     * The id is kept in a field, not in the arguments. A recreated fragment gets its document back
     * only from the parcel saved in onSaveInstanceState.
     */
    public static DocPreviewFragment newInstance(int documentId) {
        DocPreviewFragment docPreview = new DocPreviewFragment();
        docPreview.documentId = documentId;
        return docPreview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_doc_preview, container, false);

        pbLoad = (ProgressBar) view.findViewById(R.id.pbLoad);
        ivClose = (ImageView) view.findViewById(R.id.ivClose);
        ivDoc = (ImageView) view.findViewById(R.id.ivDoc);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);

        documentDAO = DAOFactory.getDAOFactory(getActivity()).getDocumentDAO();

        // Saved state wins over the database. The null check skips the reload when only the view
        // is rebuilt on the same fragment instance.
        if (savedInstanceState != null) {
            document = savedInstanceState.getParcelable(STATE_DOCUMENT);
        } else if (document == null) {
            document = documentDAO.getDocument(documentId);
        }

        // A null document means there is no row for this id, so the fragment backs out.
        if (document != null) {
            //We need data from the database, for example the name of te document
            tvTitle.setText(document.getName().trim());
            ImageLoader.getInstance().displayImage(document.getImageUrl(), ivDoc);

            //If the file has been downloaded (local path exist in the database) we dont have to download the file again
            if (!document.getLocalPath().isEmpty()) {
                ivClose.setVisibility(View.VISIBLE);
            }

            //Assign button actions
            ivClose.setOnClickListener(this);
            ivDoc.setOnClickListener(this);
        } else {
            //Go back to the previous fragment
            getActivity().onBackPressed();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole document is saved, local path included, so the download state survives
        // recreation.
        outState.putParcelable(STATE_DOCUMENT, document);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Cancel all the downloads
        if (downloadFileTask != null && downloadFileTask.isDownloading()) {
            downloadFileTask.cancel();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Code returned by the document viewer activity
        if (requestCode == REQUEST_CODE_DOCUMENT_VIEW && resultCode == Activity.RESULT_OK) {
            // The keys below must match the ones the viewer puts in its result. Here the
            // ".extra.documents" key carries an int id, not the Document sent at launch.
            Bundle bundle = data.getExtras();

            //Obtain the time spent on each pdf document
            HashMap<Integer, Long> documentTimes = (HashMap<Integer, Long>) bundle.getSerializable(EventellingApplication.EXTRA_TIMES);
            int docId = bundle.getInt(EventellingApplication.EXTRA_DOCUMENTS);

            //Send the pdf time with webservice
            DocsService docsWS = new DocsService(getActivity(), null);
            docsWS.sendDocTimes(documentTimes, docId);
        }
    }

    @Override
    public void onClick(View v) {

        //Depending on the button clicked initiate an action
        if (v.getId() == ivClose.getId()) {

            //If the file is deleted from the sdcard we delete the reference in the database
            if (new File(document.getLocalPath()).delete()) {
                // Cleared in memory as well as in the database, so the next image tap starts a
                // download instead of opening the viewer.
                document.setLocalPath("");

                //The file has been deleted from the sdcard
                documentDAO.deleteDocumentFromDisk(document.getId());
                ivClose.setVisibility(View.GONE);
            } else {
                //Show dialog indicating an error has happened while deleting the file from the sdcard
                showTextDialog(getString(R.string.error), getString(R.string.delete_doc_fail));
            }

        } else if (v.getId() == ivDoc.getId()) {

            //Check if the file has been downloaded
            if (document.getLocalPath().isEmpty()) {

                //Download the file from the webservice
                pbLoad.setVisibility(View.VISIBLE);

                //Check write external permission
                BaseActivity parent = (BaseActivity) getActivity();
                // The response is set before checkPermission so it is in place when the result
                // arrives. Only a grant starts the download.
                parent.setPermissionResponse(new PermissionResponse() {
                    @Override
                    public void permissionGranted(String permission) {
                        //Obtain the file and save it in the corresponding folder
                        downloadFileTask = new DownloadFileTask(DocPreviewFragment.this, document.getUrl(), document.getName().trim(), getActivity());
                        downloadFileTask.download();
                    }

                    @Override
                    public void allPermissionGranted(List<String> permission) {

                    }

                    @Override
                    public void permissionDenied() {
                        pbLoad.setVisibility(View.GONE);
                    }
                });
                parent.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            } else {

                //The file has been downloaded, so we open a document viewer
                Intent intent = new Intent(getActivity(), PDFViewerActivity.class);
                intent.putExtra(EventellingApplication.EXTRA_DOCUMENTS, document);
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_DOCUMENT_VIEW);

            }
        }
    }

    @Override
    public synchronized void onProgressUpdate(int percentage) {
        //Update the progress on the download
        pbLoad.setProgress(percentage);
    }

    @Override
    public synchronized void onDownloadFinish(String pathToFile) {
        pbLoad.setVisibility(View.GONE);

        // A null or empty path leaves the document marked as not downloaded.
        if (pathToFile != null && !pathToFile.isEmpty()) {

            //Set the path to the file in the document
            document.setLocalPath(pathToFile);

            //Save the path of the file to the database
            documentDAO.saveDocumentOnDisk(document.getId(), pathToFile);

            //Show the button to delete the file
            ivClose.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public synchronized void onDownloadCancel(String cause) {
        pbLoad.setVisibility(View.GONE);

        //Show a message indicating the cause why the download has been terminated
        showTextDialog(getString(R.string.error), cause);
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    private void showTextDialog(String title, String text) {

        //Show a dialog with a ok button
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
