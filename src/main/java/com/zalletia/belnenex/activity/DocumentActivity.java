/*
 * Lists documents on the phone and sends one to the connected receiver. MediaViewModel supplies
 * the first list; tapping a readable folder records its path and reloads the list through a
 * DocumentLoadTask. A tapped file goes to DocumentLoader, while a long-pressed one, or a Uri from
 * the system picker after ImageSaver stores it, is sent through AirMouseSettings. Each send passes
 * runWithCheck first and may then open NewRemoteMainActivity. Loading dialogs are driven by
 * uiHandler messages, so callbacks can update them from any thread.
 */
package com.zalletia.belnenex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.Subscribe;

import c4.DeviceFeatures;
import c4.FilePathHolder;

import com.belnenex.util.SystemUtil;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.UploadActivity;
import com.zalletia.belnenex.bean.EventCollections;
import com.zalletia.belnenex.media.DocumentItem;
import com.zalletia.belnenex.media.FileItem;
import com.zalletia.belnenex.media.ImageSaver;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.view.SpaceItemDecoration;
import com.zalletia.belnenex.viewmodel.MediaViewModel;
import com.belnenex.sharp.R;

import widget.toast.util.ToastUtil;

import o3.FileAdapter;

import p3.OnDocumentActionListener;
import p3.OnDocumentLoadedListener;
import p3.OnFileItemListener;

import q3.DocumentLoader;

import r3.DocumentLoadTask;
import r3.OnFileSendListener;

import x3.LoadingDialogs;

import y3.AirMouseSettings;
import y3.DocumentViewModel;
import y3.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocumentActivity extends BaseActivity implements OnFileItemListener, OnDocumentActionListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private AppCompatButton pickButton;
    private FileAdapter fileAdapter;
    private TextView emptyText;
    private TextView titleText;
    private TextView httpServerText;

    /**
     * Items of the folder being shown. It is cleared before each folder load and refilled by
     * loadDirectory, and its size decides the empty state in updateEmptyState.
     */
    private ArrayList<DocumentItem> documentItems = new ArrayList<>();
    /**
     * Paths of folders opened by taps, appended in order. updateTitle uses its size to choose
     * between the default title and the folder name.
     */
    private ArrayList<String> pathStack = new ArrayList<>();
    private DocumentLoadTask loadTask;

    /**
     * Position of the tapped folder in its parent list; loadDirectory scrolls the new list to the
     * same index.
     */
    private int scrollPosition;
    private String currentPath;
    /**
     * scanDialog covers the first MediaViewModel load and is cancelled in showDocuments.
     * loadingDialog covers a picker save and is rebuilt on demand by showLoading.
     */
    private ProgressDialog scanDialog;
    private ProgressDialog loadingDialog;
    /**
     * Single thread owned by this activity for DocumentLoader, shut down in onDestroy.
     */
    private ExecutorService executor;

    private DocumentViewModel connectionState;
    private AirMouseSettings fileTransfer;
    private DocumentLoader documentLoader;
    private MediaViewModel viewModel;
    public static DocumentActivity instance;
    private ActivityResultLauncher<String[]> filePicker;

    /**
     * Message codes for uiHandler: startCode and endCode bracket an ImageSaver save in
     * copyUriToCache.
     */
    private final int startCode = 1;
    private final int endCode = 2;

    /**
     * Runs on the main looper, so messages sent from any thread are handled where views and
     * dialogs may be changed.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case startCode:
                    showLoading();
                    break;
                case endCode:
                    pickButton.setEnabled(true);
                    dismissLoading();
                    break;
                // Message 10 toasts that the host function is disabled and closes the screen.
                case 10:
                    ToastUtil.makeText(getApplicationContext(), getString(R.string.host_function_disabled), Toast.LENGTH_SHORT).show();
                    DocumentActivity.this.finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Nulling the dialog, also one the user cancelled, lets the next showLoading build a fresh
     * one. Nothing is done while the activity is finishing.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            if (isFinishing()) {
                return;
            }
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    private void loadDirectory(String path) {
        // A still-running load is cancelled with interruption before the new folder's task starts.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        currentPath = path;
        updateTitle(path);
        loadTask = new DocumentLoadTask(path, new OnDocumentLoadedListener<ArrayList<DocumentItem>>() {
            @Override
            public void onLoaded(ArrayList<DocumentItem> result) {
                // A null result leaves the list and the adapter unchanged. Otherwise the adapter's
                // items are replaced by the result and the view jumps to scrollPosition; a folder
                // tapped at position 7, for example, opens with its own item 7 in view.
                if (result != null) {
                    documentItems.addAll(result);
                    fileAdapter.clearItems();
                    fileAdapter.addItems(result);
                    recyclerView.scrollToPosition(scrollPosition);
                    updateEmptyState();
                }
            }
        });
        // THREAD_POOL_EXECUTOR runs the load in parallel instead of queueing it behind other
        // AsyncTasks on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static DocumentActivity getInstance() {
        return instance;
    }

    /**
     * Receives the first document list from the LiveData observer. With no documents, the empty
     * text appears only when the picker is unsupported, since the pick button takes its place
     * otherwise. The adapter is created once, on the first non-empty list, and scanDialog is
     * cancelled in both cases.
     */
    private void showDocuments(final List list) {
        if (list.size() == 0) {
            if (!SystemUtil.supportsDocumentPicker()) {
                emptyText.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (fileAdapter == null) {
                fileAdapter = new FileAdapter(this, list);
                fileAdapter.setOnItemListener(this);
                LinearLayoutManager manager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(manager);
                recyclerView.setAdapter(fileAdapter);
            }
        }
        scanDialog.cancel();
    }

    private void saveAndOpenUri(Uri uri) {
        copyUriToCache(uri);
    }

    private void pickDocument() {
        launchPicker();
    }

    /**
     * Runs only after runWithCheck reports success and fileTransfer.sendFile returns true. The
     * remote screen then opens unless a rule stops it: while casting, connectType must be 1 or 3;
     * MainActivity's deviceType must not be 0; and the lite edition never opens it.
     */
    private void sendFileToDevice(final File file) {
        this.runWithCheck(0, new OnFileSendListener() {
            @Override
            public void onSuccess() {
                if (DocumentActivity.this.fileTransfer.sendFile(file)) {
                    if (DocumentActivity.this.connectionState.isCasting()) {
                        int currentType = DocumentActivity.this.connectType;
                        if (currentType != 1 && currentType != 3) {
                            return;
                        }
                    }
                    if (MainActivity.getInstance().deviceType == 0) {
                        return;
                    }
                    if (DeviceFeatures.isLiteEdition()) {
                        return;
                    }
                    final Intent intent = new Intent(DocumentActivity.this, NewRemoteMainActivity.class);
                    DocumentActivity.this.startActivity(intent);
                }
            }
        });
    }

    private void copyUriToCache(Uri uri) {
        // A null Uri, which OpenDocument returns when the user backs out of the picker, does
        // nothing. The pick button stays disabled until endCode arrives, which both callbacks
        // send, so no second pick can start while a save is running.
        if (uri == null) {
            return;
        }
        pickButton.setEnabled(false);
        uiHandler.sendEmptyMessage(startCode);
        ImageSaver.save(this, uri, new ImageSaver.SaveCallback() {
            @Override
            public void onError(Exception e) {
                Log.e("docsave", "save file error=" + e.getMessage());
                uiHandler.sendEmptyMessage(endCode);
            }

            @Override
            public void onSaved(File file) {
                uiHandler.sendEmptyMessage(endCode);
                sendFileToDevice(file);
            }
        });
    }

    private void launchPicker() {
        // Limits the picker to these MIME types: older and newer word-processing, presentation and
        // spreadsheet formats, PDF and plain text. filePicker is registered in setupViews only
        // when supportsDocumentPicker is true, and only then is the pick button that leads here
        // wired.
        final String[] types = new String[]{"application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/mspowerpoint",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/pdf",
                "text/plain"};
        filePicker.launch(types);
    }

    /**
     * Does nothing while a dialog object exists, so repeated startCode messages show one dialog.
     * If the activity is finishing, the dialog is built but not shown.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.belnenex_loading_file));
            loadingDialog.setCancelable(true);
            loadingDialog.setIndeterminate(true);
            if (!isFinishing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * The shared view variable receives GONE. With no items, the recycler view is hidden, the
     * refresh spinner stops and the refresh layout becomes invisible; otherwise the empty text is
     * hidden. The empty text is shown only when the picker is unsupported.
     */
    private void updateEmptyState() {
        View view;
        if (documentItems.size() == 0) {
            refreshLayout.setRefreshing(false);
            if (!SystemUtil.supportsDocumentPicker()) {
                emptyText.setVisibility(View.VISIBLE);
            }
            refreshLayout.setVisibility(View.INVISIBLE);
            view = recyclerView;
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            view = emptyText;
        }
        view.setVisibility(View.GONE);
    }

    /**
     * With two or more opened folders the title is the last path segment: for
     * /storage/emulated/0/Docs, lastIndexOf gives 19 and the text is Docs. With fewer, which
     * includes the first folder opened, the default title is set. post runs the change on the
     * view's UI thread.
     */
    private void updateTitle(final String path) {
        if (pathStack.size() >= 2) {
            titleText.post(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(path.substring(path.lastIndexOf("/") + 1));
                }
            });
            return;
        }
        titleText.post(new Runnable() {
            @Override
            public void run() {
                titleText.setText(R.string.document_title);
            }
        });
    }

    @Override
    protected void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_document);
        // Items are separated by a 15dp spacing decoration converted to pixels.
        int space = getResources().getDimensionPixelOffset(R.dimen.size_15dp);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space));
        emptyText = (TextView) findViewById(R.id.tv_doc_empty);
        titleText = (TextView) findViewById(R.id.tv_doc_title);
        findViewById(R.id.iv_document_back).setOnClickListener(this);
        httpServerText = (TextView) findViewById(R.id.tv_enable_http_server);
        httpServerText.setOnClickListener(this);
        pickButton = (AppCompatButton) findViewById(R.id.btn_docs_picker);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_document;
    }

    @Override
    protected void initData() {
        // scanDialog must exist before loadDocuments, because showDocuments cancels it when the
        // list arrives.
        scanDialog = LoadingDialogs.create(this);
        executor = Executors.newSingleThreadExecutor();
        connectionState = ServiceLocator.getInstance(this).getDocumentViewModel();
        fileTransfer = ServiceLocator.getInstance(this).getAirMouseSettings();
        documentLoader = new DocumentLoader(this, executor);

        // httpServerText is bound in bindViews, which therefore has to run before initData.
        if(DeviceFeatures.isLiteEdition()) {
            this.httpServerText.setVisibility(View.GONE);
        }

        // After DocumentLoader reports completion, the remote screen opens unless MainActivity's
        // deviceType is 0. MainActivity.getInstance() must be non-null at that point.
        documentLoader.setListener(new DocumentLoader.Listener() {
            @Override
            public void onComplete() {
                if (MainActivity.getInstance().deviceType == 0) {
                    return;
                }
                final Intent intent = new Intent(DocumentActivity.this, NewRemoteMainActivity.class);
                DocumentActivity.this.startActivity(intent);
            }
        });

        // Calling create on the factory directly builds a new MediaViewModel each time, not one
        // kept in this activity's ViewModelStore.
        viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(MediaViewModel.class);
        // The observer gets updates only while this activity is at least STARTED, and it is
        // removed when the activity is destroyed.
        viewModel.getDocuments().observe(this, list -> showDocuments(list));
        viewModel.loadDocuments();
    }

    @Override
    protected void setupViews() {
        if (SystemUtil.supportsDocumentPicker()) {
            // FilePathHolder is initialised only while its path is still empty.
            if (TextUtils.isEmpty(FilePathHolder.path)) {
                FilePathHolder.init(this);
            }
            pickButton.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            pickButton.setOnClickListener(this);
            // registerForActivityResult must be called before the activity reaches STARTED, or it
            // throws IllegalStateException, so registration happens during setup rather than on
            // click.
            filePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> saveAndOpenUri(uri));
        }
    }

    /**
     * FinishActivityEvent is received but ignored, so such events do not close this screen.
     */
    @Subscribe
    public void finishSelf(EventCollections.FinishActivityEvent finishActivityEvent) {
    }

    @Override
    public void onItemClick(RecyclerView.Adapter adapter, final int pos) {
        if (!this.connectionState.isConnected()) {
            ToastUtil.makeText(this, getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        if (adapter == this.fileAdapter) {
            final DocumentItem documentItem = this.fileAdapter.getItem(pos);
            if (documentItem == null) {
                return;
            }
            if (documentItem.getFile().isDirectory()) {
                if (documentItem.getFile().canRead()) {
                    this.scrollPosition = pos;
                    this.pathStack.add(documentItem.getPathName());
                    this.documentItems.clear();
                    this.loadDirectory(documentItem.getPathName());
                    this.fileAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.makeText(this, getString(R.string.document_access_denied), Toast.LENGTH_SHORT).show();
                }
            } else {
                this.runWithCheck(0, new OnFileSendListener() {

                    @Override
                    public void onSuccess() {
                        final File file = documentItem.getFile();
                        handleFile(file);
                    }
                });

            }
        }
    }

    /**
     * Sends the document to the receiver; the loader's listener opens the remote screen.
     */
    private void handleFile(File file) {
        documentLoader.send(file, fileTransfer);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen outright instead of returning to the parent folder; pathStack is
        // not consulted.
        this.finish();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_docs_picker:
                if (!this.connectionState.isConnected()) {
                    ToastUtil.makeText(this, getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The picker opens only when connected and after runWithCheck passes.
                this.runWithCheck(0, () -> pickDocument());
                break;
            case R.id.iv_document_back:
                this.onBackPressed();
                break;
            case R.id.tv_enable_http_server:
                // UploadActivity receives the application's listen port as a string extra named
                // port.
                startActivity(new Intent(DocumentActivity.this, UploadActivity.class)
                        .putExtra("port", String.valueOf(((ContextApp) getApplication()).getListenPort())));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued on DocumentLoader's executor finish but accepts no
        // new ones.
        executor.shutdown();
    }

    @Override
    public void onItemLongClick(RecyclerView.Adapter adapter, int pos) {
        if (!this.connectionState.isConnected()) {
            ToastUtil.makeText(this, getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        if (adapter == this.fileAdapter) {
            final FileItem fileItem = this.fileAdapter.getItem(pos);
            if (fileItem == null) {
                return;
            }
            if (fileItem.getFile().isDirectory()) {
                if (fileItem.getFile().canRead()) {
                    this.scrollPosition = pos;
                    this.pathStack.add(fileItem.getPathName());
                    this.documentItems.clear();
                    this.loadDirectory(fileItem.getPathName());
                    this.fileAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.makeText(this, getString(R.string.document_access_denied), Toast.LENGTH_SHORT).show();
                }
            } else {
                sendFileToDevice(fileItem.getFile());
            }
        }
    }
}
