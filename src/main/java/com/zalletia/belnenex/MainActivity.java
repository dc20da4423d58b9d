/*
 * Connects the phone to a receiver over a TCP socket, then lets the user browse local folders,
 * images, audio, video, documents and APKs, send them, or open remote-control, camera-streaming
 * and screen-mirroring screens. The connection starts either from saved preferences or after a
 * device search that returns to onActivityResult. A mode number in currentMode drives the browser:
 * clicks set it, the show methods post the same number to mainHandler, which swaps adapters on the
 * main thread, and updateTabSelection highlights the matching tab. Every send or remote action
 * first gives connectionManager the shared socket, sets an auth callback and calls authenticate;
 * the callback shows AuthDialog, whose runnable does the actual work. Call order matters:
 * initViewModel must create appContext and connectionManager before connectSavedDevice uses them,
 * and refreshAll must set up screenManager and selectedFiles before the file modes run.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteSession;
import com.zalletia.belnenex.media.AudioItem;
import com.zalletia.belnenex.media.DocumentItem;
import com.zalletia.belnenex.media.FileItem;
import com.zalletia.belnenex.media.FolderItem;
import com.zalletia.belnenex.media.ImageItem;
import com.zalletia.belnenex.media.ImageSaver;
import com.zalletia.belnenex.media.ItemDateComparator;
import com.zalletia.belnenex.media.VideoItem;
import com.zalletia.belnenex.media.adapter.AudioListAdapter;
import com.zalletia.belnenex.media.adapter.DocumentListAdapter;
import com.zalletia.belnenex.media.adapter.FolderGridAdapter;
import com.zalletia.belnenex.media.adapter.VideoListAdapter;
import com.zalletia.belnenex.viewmodel.MediaViewModel;
import com.zalletia.escreen.core.Logger;
import com.zalletia.escreen.core.ScreenManager;
import com.zalletia.utils.DeviceFlags;
import com.zalletia.utils.NetworkUtil;
import com.zalletia.utils.PrefsUtil;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorManager;
import com.belnenex.mirrorhd.RemoteMainHighResActivity;
import com.belnenex.sharp.R;
import com.belnenex.util.ClickGuard;
import com.belnenex.util.SystemUtil;
import permissions.dispatcher.PermissionRequest;
import support.auth.dialog.AuthDialog;
import support.device.check.DeviceChecker;
import widget.toast.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Besides its own clicks, the activity receives list and grid item taps and long presses, and
 * ScreenManager's onDataChanged callback when scanned media changes.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, AdapterView.OnItemLongClickListener, ScreenManager.ScreenListener {
    /**
     * Assigned only when WebServer binds through serviceConnection. While it is still null,
     * ConnectTask takes the listen port from appContext instead of polling the service.
     */
    private RemoteService serviceStub;
    /**
     * Assigned in initViewModel during onCreate, before onResume and openEmyLive read the device
     * feature flags from it.
     */
    SharedPreferences prefs;

    private ImageGridAdapter imageAdapter;
    private AudioListAdapter audioAdapter;
    private VideoListAdapter videoAdapter;
    private DocumentListAdapter documentAdapter;
    private FolderGridAdapter folderAdapter;
    private FileListAdapter fileAdapter;
    /**
     * Static and public, so it outlives any single activity instance. Every open path clears it
     * before refilling it, so files from an earlier pick never mix with the new list sent
     * alongside "hasmedia".
     */
    public static List<File> playlist = new ArrayList<>();

    private ScreenManager screenManager;
    private LinearLayout keyMouseLayout;
    private LinearLayout wirelessLayout;
    private LinearLayout mirrorTvLayout;
    private LinearLayout emyliveLayout;
    private LinearLayout escreenLayout;
    private LinearLayout settingsLayout;
    private LinearLayout fileShareLayout;
    /**
     * Set to true only when connectSavedDevice starts a connection from saved settings. In that
     * case ConnectTask also hands the new socket to connectionManager from its background thread,
     * before onPostExecute does so again.
     */
    private boolean autoConnect = false;
    private RelativeLayout directoryLayout;
    private RelativeLayout imageLayout;
    private RelativeLayout audioLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout apkLayout;

    private RelativeLayout deviceListLayout;
    private TextView deviceNameView;
    private TextView fileLoadingView;
    private String deviceName = "";

    private AlertDialog permissionDialog;
    private RelativeLayout documentLayout;
    private Button docsPickerButton;
    private ActivityResultLauncher<String[]> docPicker;

    private boolean proDevice;
    /**
     * 1 lists files or roots, 2 shows folder tiles, 3 shows one folder's images, 4 audio, 5 video,
     * 6 documents and 7 APKs. The same numbers are used as mainHandler message codes, and the
     * item-click, long-click, back-key and observer code all branch on it.
     */
    private int currentMode;
    private RemoteSession remoteSession;
    private ProgressDialog loadingDialog;
    private MediaViewModel mediaViewModel;

    private GridView gridView;
    private ListView listView;

    ConnectionManager connectionManager;
    private ProgressDialog connectDialog;
    private ContextApp appContext;
    /**
     * Root directories from screenManager.getRootDirs, loaded once by refreshAll. It stays null
     * until then, so mode 1 and openParentDirectory depend on refreshAll having run.
     */
    private ArrayList<File> selectedFiles;
    /**
     * Holds the rows for modes 1 and 7. It is cleared and refilled in place, and mainHandler
     * passes this same list object to fileAdapter.
     */
    private ArrayList<File> currentFiles = new ArrayList<>();
    private ArrayList<ImageItem> imageItems = new ArrayList<>();
    private ArrayList<FolderItem> folderItems = new ArrayList<>();
    private ArrayList<AudioItem> audioItems = new ArrayList<>();
    private ArrayList<VideoItem> videoItems = new ArrayList<>();
    private ArrayList<DocumentItem> documentItems = new ArrayList<>();
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long lastBackPressTime = 0;

    private MirrorManager mirrorManager;
    private MediaProjectionManager projectionManager;
    /**
     * Set in onCreate, so getInstance returns null before the first onCreate and the most recently
     * created activity after it.
     */
    private static MainActivity instance;
    /**
     * The receiver's device type, from its answer to the auth request; with 0 no remote screen
     * follows a document sent from the document browser.
     */
    public volatile int deviceType;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Called from finish. The streams and socket are closed first, with IO errors ignored, so the
     * app-wide connection state below is cleared even if closing fails.
     */
    private void destroySocket() {
        Log.d("Rowan", "MainActivity destorySocket----");
        Socket socket = appContext.getSocket();
        if (socket != null) {
            try {
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();
            } catch (IOException ioException) {
            }
        }
        // Records no socket, no IP and port 0 in appContext, so later reads of the server IP see
        // no connection.
        appContext.connect(null, null, 0);
        appContext.setStorageDir(null);
    }

    private final ServiceConnection serviceConnection;
    private final Handler mainHandler;

    {
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The only place serviceStub is set; ConnectTask reads it to poll the web server's
                // port.
                serviceStub = RemoteService.ServiceStub.asInterface(iBinder);
            }

            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        // Runs on the main looper so callers on any thread can trigger UI changes. For 1 to 7,
        // what equals the mode number and selects the view and adapter. Folders use a 2-column
        // grid, images and videos a 3-column grid. Mode 7 lists the APKs as files. 8 hides
        // the file loading text, 9 shows the loading dialog, and 10 re-enables the picker button
        // and dismisses it.
        mainHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                    // Modes 1 and 7 share the plain file list. currentFiles is handed over by
                    // reference, so the callers must fill it before posting 1 or 7.
                    case 7: {
                        gridView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        listView.setAdapter(fileAdapter);
                        fileAdapter.setFiles(currentFiles);
                        break;
                    }
                    case 2: {
                        gridView.setNumColumns(2);
                        gridView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        gridView.setAdapter(folderAdapter);
                        folderAdapter.setItems(folderItems);
                        break;
                    }
                    case 3: {
                        listView.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                        gridView.setNumColumns(3);
                        // imageItems was already filled and sorted by the folder tap in
                        // onItemClick before message 3 was posted.
                        gridView.setAdapter(imageAdapter);
                        imageAdapter.setItems(imageItems);
                        break;
                    }
                    case 4: {
                        gridView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        listView.setAdapter(audioAdapter);
                        audioAdapter.setItems(audioItems);
                        break;
                    }
                    case 5: {
                        gridView.setNumColumns(3);
                        gridView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        gridView.setAdapter(videoAdapter);
                        videoAdapter.setItems(videoItems);
                        break;
                    }
                    case 6: {
                        gridView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        listView.setAdapter(documentAdapter);
                        documentAdapter.setItems(documentItems);
                        break;
                    }
                    case 9:
                        // Posted by onDocumentPicked before the picked document is saved.
                        showLoading();
                        break;
                    case 10:
                        // Posted from both ImageSaver callbacks. Going through the main looper
                        // lets the button and dialog be changed whatever thread the callback runs
                        // on.
                        docsPickerButton.setEnabled(true);
                        dismissLoading();
                        break;
                    case 8:
                        // Posted by the folders observer, so the loading text disappears once the
                        // first folder list arrives.
                        fileLoadingView.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        };
    }

    /**
     * Called when the audio tab is chosen and again by the audio observer. That second call
     * redraws the list with the newly arrived items.
     */
    private void showAudioList() {
        this.currentMode = 4;
        mainHandler.sendEmptyMessage(4);
        Logger.debug("show audios " + this.currentFiles.size());
    }

    private void dismissLoading() {
        // loadingDialog is cleared also when the user cancelled it, so showLoading builds a new one.
        if (loadingDialog != null && !isFinishing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Reached by a long press in modes 3 to 6. The dialog can't be dismissed from outside, so only
     * the buttons close it. Yes asks remoteSession to save the file and opens CopyFileActivity
     * with the path under "saveFile".
     */
    private void confirmSaveFile(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips)
                .setMessage(getString(R.string.save_file)+" "+file.getName()+"?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, id)->{
                    remoteSession.saveFile(file);
                    Intent it = new Intent(this, CopyFileActivity.class);
                    it.putExtra("saveFile",file.getPath());
                    startActivity(it);
                }).setNegativeButton(R.string.cancel,(dialog, id)->dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * currentMode is stored even when storage permission is missing. On that branch the permission
     * check's success path runs refreshAll, which switches to folders or documents. Mode 3 is not
     * dispatched here, because images are reached by tapping a folder.
     */
    private void dispatchMode(int mode) {
        currentMode = mode;
        if (NetworkUtil.hasStoragePermission(this)) {
            switch (mode) {
                case 1:
                    showSelectedFiles();
                    break;
                case 2:
                    showFolders();
                    break;
                case 4:
                    showAudioList();
                    break;
                case 5:
                    showVideos();
                    break;
                case 6:
                    showDocuments();
                    break;
                case 7:
                    showApkList();
                    break;
            }
        } else {
            // Under the usual PermissionsDispatcher naming, this requests the permission and calls
            // refreshAll once it is granted.
            PermissionHelper.refreshAllWithPermissionCheck(this);
        }
    }

    /**
     * Network ID of the current Wi-Fi connection. connectSavedDevice compares it with the stored
     * ID, and ConnectTask stores it after a successful connection. When Wi-Fi is not connected
     * Android reports -1, which never equals the default of 0 in preferences.
     */
    private int currentWifiNetworkId() {
        @SuppressLint("WifiManagerLeak") WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getNetworkId();
    }

    private void showDocuments() {
        currentMode = 6;
        mainHandler.sendEmptyMessage(6);
    }

    /**
     * Shows the launcher and leaves this activity in the background without calling finish, so the
     * finish cleanup that stops the mirror service does not run.
     */
    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * A new dialog is built only when none exists, so repeated message 9 posts never stack
     * dialogs. It is shown only while the activity is not finishing.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.belnenex_loading_title));
            loadingDialog.setCancelable(true);
            loadingDialog.setIndeterminate(true);
            if (!isFinishing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * Runs first in onCreate, so appContext, remoteSession, connectionManager and prefs exist
     * before connectSavedDevice and the click handlers use them.
     */
    private void initViewModel() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        appContext = (ContextApp) getApplication();
        remoteSession = new RemoteSession(appContext);
        connectionManager = new ConnectionManager(this);
        currentFiles = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Calling create directly builds a new MediaViewModel rather than fetching one kept by a
        // ViewModelStore, so the lists are loaded again whenever the activity is recreated.
        mediaViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(MediaViewModel.class);
        mediaViewModel.getFolders().observe(this, items -> {
            mainHandler.sendEmptyMessage(8);
            // Each observer copies the delivered list into the activity's own list, which its
            // adapter was given. The observer redraws only when its mode is current; otherwise the
            // data waits until the user opens that tab.
            folderItems.clear();
            folderItems.addAll(items);
            if (currentMode == 2) {
                showFolders();
            }
        });
        mediaViewModel.getAudios().observe(this, items -> {
            audioItems.clear();
            audioItems.addAll(items);
            if (currentMode == 4) {
                showAudioList();
            }
        });
        mediaViewModel.getVideos().observe(this, items -> {
            videoItems.clear();
            videoItems.addAll(items);
            if (currentMode == 5) {
                showVideos();
            }
        });
        // Scanned documents are observed only on devices without the system document picker. Other
        // devices get documents through docPicker instead.
        if (isRestrictedDevice()) {
            mediaViewModel.getDocuments().observe(this, items -> {
                documentItems.clear();
                documentItems.addAll(items);
                if (currentMode == 6) {
                    showDocuments();
                }
            });
        }
    }

    /**
     * Switches to mode 1 and replaces the contents of currentFiles with screenManager's listing of
     * the directory. screenManager is null until refreshAll has run.
     */
    private void openDirectory(File file) {
        currentMode = 1;
        currentFiles.clear();
        currentFiles.addAll(this.screenManager.listFiles(file));
        mainHandler.sendEmptyMessage(1);
    }

    private void initViews() {
        emyliveLayout = findViewById(R.id.layout_emylive);

        emyliveLayout.setOnClickListener(this);
        // The camera-streaming entry is hidden when no camera is available. It also stays hidden
        // on ChromeOS below.
        if (!DeviceCapability.isCameraAvailable()) {
            findViewById(R.id.layout_emylive).setVisibility(View.GONE);
            Log.e("Castly", "Camera is disable !!! " + "isCameraAvailable " + DeviceCapability.isCameraAvailable() + " isCameraAutoFocusAvailable " + DeviceCapability.isCameraAutoFocusAvailable());
        }
        // On ChromeOS the folder, image, audio and video entries and the grid are hidden, and
        // refreshAll opens the documents mode instead of folders.
        if (DeviceCapability.isChromeOS()) {
            Log.e("Castly", "is ChromeOS !!!");
            findViewById(R.id.layout_directory).setVisibility(View.GONE);
            findViewById(R.id.layout_image).setVisibility(View.GONE);
            findViewById(R.id.gridview).setVisibility(View.GONE);
            findViewById(R.id.layout_emylive).setVisibility(View.GONE);
            findViewById(R.id.layout_audio).setVisibility(View.GONE);
            findViewById(R.id.layout_video).setVisibility(View.GONE);
        } else {
            Log.e("Castly", "is not ChromeOS !!!");
        }

        escreenLayout = findViewById(R.id.layout_escreen);
        escreenLayout.setOnClickListener(this);
        // MediaProjection needs Lollipop, so the phone-to-TV entry is hidden on older versions. On
        // newer versions it is also hidden when fetching the projection service throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            escreenLayout.setVisibility(View.GONE);
        } else {
            try {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) this.getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);
            } catch (Exception e) {
                escreenLayout.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }

        wirelessLayout = findViewById(R.id.layout_wuxianyule);
        wirelessLayout.setOnClickListener(this);
        wirelessLayout.setVisibility(View.GONE);

        keyMouseLayout = findViewById(R.id.layout_key_mouse);
        keyMouseLayout.setOnClickListener(this);

        mirrorTvLayout = findViewById(R.id.layout_mirror_tv);
        mirrorTvLayout.setOnClickListener(this);
        if (DeviceFlags.hideMirrorAndShare) {
            mirrorTvLayout.setVisibility(View.GONE);
        } else {
            mirrorTvLayout.setVisibility(View.VISIBLE);
        }

        deviceListLayout = findViewById(R.id.ll_devicelist);
        deviceListLayout.setOnClickListener(this);

        settingsLayout = findViewById(R.id.ll_setting);
        settingsLayout.setOnClickListener(this);

        ImageView arrow = findViewById(R.id.arrow);

        directoryLayout = findViewById(R.id.layout_directory);
        // The directory tab starts hidden. The second lookup further down only adds its click
        // listener and does not show it again.
        directoryLayout.setVisibility(View.GONE);

        fileLoadingView = findViewById(R.id.tv_main_file_loading);
        listView = findViewById(R.id.file_list);
        gridView = findViewById(R.id.gridview);
        fileAdapter = new FileListAdapter(this);
        audioAdapter = new AudioListAdapter(this);
        videoAdapter = new VideoListAdapter(this);
        documentAdapter = new DocumentListAdapter(this);
        // These are only the starting adapters; mainHandler replaces them whenever a mode is
        // shown.
        listView.setAdapter(audioAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        imageAdapter = new ImageGridAdapter(this);
        folderAdapter = new FolderGridAdapter(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setAdapter(folderAdapter);

        fileShareLayout = findViewById(R.id.ll_file_share);
        fileShareLayout.setOnClickListener(this);

        directoryLayout = findViewById(R.id.layout_directory);
        directoryLayout.setOnClickListener(this);
        imageLayout = findViewById(R.id.layout_image);
        imageLayout.setOnClickListener(this);
        audioLayout = findViewById(R.id.layout_audio);
        audioLayout.setOnClickListener(this);
        videoLayout = findViewById(R.id.layout_video);
        videoLayout.setOnClickListener(this);
        documentLayout = findViewById(R.id.layout_document);
        documentLayout.setOnClickListener(this);
        documentLayout.setVisibility(View.GONE);
        docsPickerButton = findViewById(R.id.btn_main_docs_picker);
        // The picker launcher is registered during onCreate, before the activity starts, as
        // registerForActivityResult requires. On restricted devices docPicker stays null, and the
        // button never gets a listener and is never made visible.
        if (!this.isRestrictedDevice()) {
            docsPickerButton.setOnClickListener(this);
            docPicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> onDocumentPicked(uri));
        }
        apkLayout = findViewById(R.id.layout_apk);
        apkLayout.setOnClickListener(this);
        // The APK tab starts hidden. It can still be selected by mode 7 through onClick if it is
        // shown some other way.
        apkLayout.setVisibility(View.GONE);
        deviceNameView = findViewById(R.id.tv_curdevice);
    }

    private void showFolders() {
        currentMode = 2;
        mainHandler.sendEmptyMessage(2);
    }

    /**
     * A row named ".#" (compared case-insensitively) acts as an up entry. Tapping it, or pressing
     * back while it is first in the list, opens its parent directory.
     */
    private boolean isHiddenFile(File file) {
        return file.getName().equalsIgnoreCase(".#");
    }

    /**
     * Only switches to mode 3; the caller has already put the folder's images into imageItems.
     */
    private void showFolderImages(FolderItem folderItem) {
        currentMode = 3;
        mainHandler.sendEmptyMessage(3);
    }

    /**
     * True when SystemUtil reports no document picker. Such devices scan documents through
     * MediaViewModel and allow long-press saving in mode 6.
     */
    private boolean isRestrictedDevice() {
        return !SystemUtil.supportsDocumentPicker();
    }

    /**
     * With one root, that root's contents are listed directly. Otherwise the roots themselves
     * become the rows, and an empty root list gives an empty list. selectedFiles must already be
     * set by refreshAll.
     */
    private void showSelectedFiles() {
        if (selectedFiles.size() == 1) {
            openDirectory(selectedFiles.get(0));
        } else {
            this.currentMode = 1;
            this.currentFiles.clear();
            this.currentFiles.addAll(this.selectedFiles);
            this.mainHandler.sendEmptyMessage(1);
        }
    }

    private void showVideos() {
        currentMode = 5;
        mainHandler.sendEmptyMessage(5);
    }

    private void openNewRemote() {
        startActivity(new Intent(this, NewRemoteMainActivity.class));
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    private void startMirrorActivity() {
        Intent intent;
        // Chooses the high-resolution mirror screen when DeviceCapability supports it, otherwise
        // the standard remote screen. Both are started with "startMirror" set to true.
        if (DeviceCapability.supportsHighRes()) {
            intent = new Intent(this, RemoteMainHighResActivity.class);
        } else {
            intent = new Intent(this, RemoteMainActivity.class);
        }
        intent.putExtra("startMirror", true);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Exits on a second press within 2000 ms. The first press always shows the toast, because
     * lastBackPressTime starts at 0. Example: a press at 10000 ms shows the toast, a press at
     * 11500 ms (1500 apart) finishes, while a press at 12500 ms (2500 apart) shows the toast again
     * and resets the time.
     */
    private void onBackAction() {
        Logger.debug("OnKeyBackAction ");
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            ToastUtil.makeText(this.getApplicationContext(), this.getString(R.string.outapp), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            Logger.debug("keyDownTime " + lastBackPressTime);
            finish();
        }
    }

    /**
     * Used after returning from the overlay settings. On Q and later, an already granted overlay
     * permission starts mirroring directly; in every other case the request goes through
     * PermissionHelper's check.
     */
    private void onAudioPermissionQ() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean canDraw = SystemUtil.canDrawOverlays(this);
            if (canDraw) {
                startScreenMirror();
            } else {
                PermissionHelper.startScreenMirrorWithPermissionCheck(this);
            }
        } else {
            PermissionHelper.startScreenMirrorWithPermissionCheck(this);
        }
    }


    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Request code 11: in onActivityResult, a result of 1 opens the device search and
        // RESULT_OK connects with the returned data.
        startActivityForResult(intent, 11);
    }

    private void openFileShare() {
        Intent intent = new Intent(this, UploadActivity.class);
        // The upload screen receives appContext's listen port as a string extra under "port".
        intent.putExtra("port", String.valueOf(this.appContext.getListenPort()));
        startActivity(intent);
    }

    private void bindWebServer() {
        Intent intent = new Intent(this, WebServer.class);
        try {
            // BIND_AUTO_CREATE starts the service if needed. A failed bind is ignored, which
            // leaves serviceStub null so ConnectTask falls back to appContext's port.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    private void unbindWebServer() {
        Intent intent = new Intent(this, WebServer.class);
        try {
            // Unbinding throws if the service was never bound; that error is ignored so
            // stopService still runs.
            unbindService(serviceConnection);
        } catch (Exception e) {
        }
        stopService(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes in use: 10 is the device search, 11 settings, 100 the screen-capture
        // consent and 101 the overlay settings screen.
        if (resultCode == 1 && requestCode == 11) {
            openDeviceSearch();
        } else if (resultCode == RESULT_OK && (requestCode == 10 || requestCode == 11)) {
            // The returned intent carries devicePort, deviceName, deviceIp and speakerPort, which
            // ConnectTask reads.
            new ConnectTask().execute(data);
        } else if (resultCode == RESULT_CANCELED && requestCode == 10) {
            // A cancelled device search finishes the activity only when no server IP has been
            // recorded yet.
            if (TextUtils.isEmpty(appContext.getServerIp())) {
                finish();
            }
        } else if (requestCode == 100) {
            if (resultCode != RESULT_OK) {
                return;
            }
            Intent serviceIntent = new Intent(getApplicationContext(), AndroidMirrorScreenCaptureService.class);

            // From Android 10, a media projection has to be used from a foreground service, so the
            // consent result is passed to the capture service. On older versions the activity
            // builds the projection itself and gives it to mirrorManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                serviceIntent.putExtra("code", resultCode);
                serviceIntent.putExtra("data", data);
                startForegroundService(serviceIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
                    mirrorManager.setMediaProjection(projection);
                }

                startService(serviceIntent);
            }
            // After mirroring starts the app moves to the background, showing the home screen.
            goHome();
        } else if (requestCode == 101 && SystemUtil.checkOp(this, "24")) {
            onAudioPermissionQ();
        }
        // Every result also reaches PermissionHelper, including those handled above, so its own
        // pending checks can finish.
        PermissionHelper.onActivityResult(this, requestCode);
    }

    @Override
    public void onClick(View view) {
        // Taps that ClickGuard treats as too fast are dropped, so a double tap can't start two
        // auth flows or activities.
        if (ClickGuard.isFastClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_main_docs_picker: {
                // Word, PowerPoint, Excel and PDF types. This launch is reached only on
                // non-restricted devices, where the button has a listener.
                String[] mimeTypes = new String[]{
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "application/mspowerpoint",
                        "application/vnd.ms-powerpoint",
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                        "application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                        "application/pdf"
                };
                docPicker.launch(mimeTypes);
                break;
            }
            case R.id.layout_audio: {
                dispatchMode(4);
                break;
            }
            case R.id.layout_directory: {
                dispatchMode(1);
                break;
            }
            case R.id.layout_document: {
                dispatchMode(6);
                break;
            }
            case R.id.layout_video: {
                dispatchMode(5);
                break;
            }
            case R.id.layout_image: {
                dispatchMode(2);
                break;
            }
            case R.id.layout_key_mouse: {
                // The remote-control screen opens directly, without the socket authentication that
                // the other remote features use.
                openNewRemote();
                updateTabSelection();
                return;
            }
            case R.id.layout_emylive: {
                connectionManager.setSocket(appContext.getSocket());
                // The same three steps appear wherever a remote feature starts: give
                // connectionManager the current socket, set what to do once authenticated, then
                // authenticate with deviceName. Here the AuthDialog success opens the
                // camera-streaming screen through PermissionHelper's check.
                connectionManager.setAuthCallback(() -> new AuthDialog(this).show(appContext.getServerIp(), () -> PermissionHelper.openEmyLiveWithPermissionCheck(this)));
                connectionManager.authenticate(deviceName);
                break;
            }
            case R.id.layout_mirror_tv: {
                connectionManager.setSocket(appContext.getSocket());
                connectionManager.setAuthCallback(() -> new AuthDialog(this).show(appContext.getServerIp(), MainActivity.this::startMirrorActivity));
                connectionManager.authenticate(deviceName);
                break;
            }
            case R.id.layout_escreen: {//Phone -> TV
                connectionManager.setSocket(appContext.getSocket());
                // Phone-to-TV mirroring goes through the same auth flow, then a permission chain
                // before startScreenMirror.
                connectionManager.setAuthCallback(() -> {
                    new AuthDialog(this).show(appContext.getServerIp(), () -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Q and later, the audio-recording rationale is shown once. It is
                            // skipped when recording is already allowed or when
                            // "RECORD_AUDIO_TIP_SHOW" was set to false by an earlier
                            // acknowledgement.
                            boolean showAudioTip = PrefsUtil.getBoolean(MainActivity.this, "RECORD_AUDIO_TIP_SHOW", true);
                            if (NetworkUtil.hasRecordAudioPermission(MainActivity.this) || !showAudioTip) {
                                PermissionHelper.onAudioPermissionQActionWithPermissionCheck(this);
                            } else {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(R.string.permission_audio_record_rationale)
                                        .setPositiveButton(R.string.dialog_tv_know, (dialog, which) -> {
                                            PrefsUtil.putBoolean(MainActivity.this, "RECORD_AUDIO_TIP_SHOW", false);
                                            PermissionHelper.onAudioPermissionQActionWithPermissionCheck(this);
                                        })
                                        .show();
                            }
                        } else {
                            PermissionHelper.startScreenMirrorWithPermissionCheck(this);
                        }
                    });
                    Log.d("Castly", "auth password success");
                });
                connectionManager.authenticate(deviceName);
                break;
            }
            case R.id.layout_apk: {
                dispatchMode(7);
                break;
            }
            case R.id.ll_devicelist:
                openDeviceSearch();
                break;
            case R.id.ll_file_share:
                openFileShare();
                break;
            case R.id.ll_setting:
                openSettings();
                break;
        }
        // Runs after the other clicks so the highlight follows any currentMode change made by
        // dispatchMode.
        updateTabSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view must be set before initViews looks up any views.
        setContentView(R.layout.main);
        initViewModel();
        // ConnectTask's onPostExecute is posted to the main looper, so it runs only after onCreate
        // returns. By then initViews has created deviceNameView, which refreshDeviceName uses.
        connectSavedDevice();
        initViews();
        // Binding starts the web server whose port ConnectTask sends in the auth request.
        bindWebServer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the connect dialog is handled here. Socket, service and mirror cleanup happen in
        // finish, so they run only when the activity finishes through finish.
        if (connectDialog != null) {
            if (connectDialog.isShowing()) {
                connectDialog.dismiss();
                connectDialog = null;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.file_list: {
                if (ClickGuard.isFastClick()) {
                    break;
                }
                // List taps depend on the mode: audio plays through openAudioFile, file rows open
                // or navigate, and documents are sent by saveReceivedFile.
                if (currentMode == 4) {
                    openAudioFile(((AudioItem) audioAdapter.getItem(position)).getFile(), position);
                } else if (currentMode == 1) {
                    openListItem(position);
                } else if (currentMode == 6) {
                    saveReceivedFile(((DocumentItem) documentAdapter.getItem(position)).getFile());
                }
                break;
            }
            case R.id.gridview: {
                if (ClickGuard.isFastClick()) {
                    break;
                }
                File file;
                // Tapping a folder copies its images in ItemDateComparator order and shows them in
                // mode 3. It also starts the cache service for that directory, with an intent
                // action chosen by proDevice.
                if (this.currentMode == 2) {
                    final FolderItem folderItem = (FolderItem) folderAdapter.getItem(position);
                    file = folderItem.getFile();
                    imageItems.clear();
                    imageItems.addAll(folderItem.getImages());
                    Collections.sort(imageItems, new ItemDateComparator());
                    this.showFolderImages(folderItem);
                    Intent intent = new Intent(proDevice ? "com.zalletia.belnenex.intent.CACHE_1920X1080" : "com.zalletia.belnenex.intent.CACHE_480X320");
                    // Setting the package makes the action-only intent explicit for this app,
                    // which startService needs on recent Android versions.
                    intent.setPackage(this.getPackageName());
                    intent.putExtra("dir", file.getAbsolutePath());
                    this.startService(intent);
                    Log.e("Avery", "startService: MainActivity1 = " + file.getAbsolutePath());
                    break;
                } else if (this.currentMode == 3) {
                    final ImageItem imageItem = (ImageItem) this.imageAdapter.getItem(position);
                    file = imageItem.getFile();
                    this.openImageFile(file);
                    break;
                } else {
                    if (this.currentMode == 5) {
                        this.openVideoFile(position, ((VideoItem) this.videoAdapter.getItem(position)).getFile());
                        break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only images, audio, video and, on restricted devices, scanned documents can be saved.
        // Other modes leave fileItem null and show nothing.
        FileItem fileItem = null;
        if (currentMode == 3) {
            fileItem = (ImageItem) imageAdapter.getItem(position);
        } else if (currentMode == 4) {
            fileItem = (AudioItem) audioAdapter.getItem(position);
        } else if (currentMode == 5) {
            fileItem = (VideoItem) videoAdapter.getItem(position);
        } else if (currentMode == 6 && isRestrictedDevice()) {
            fileItem = (DocumentItem) documentAdapter.getItem(position);
        }
        if (fileItem != null) {
            File srcFile = fileItem.getFile();
            confirmSaveFile(srcFile);
        }

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back from a folder's images returns to the folder grid without reloading. In mode 1,
            // a list whose first row is ".#" goes up one directory. Every other case uses the
            // double-press exit.
            if (this.currentMode == 3) {
                this.currentMode = 2;
                this.mainHandler.sendEmptyMessage(2);
            } else {
                if (this.currentMode != 1) {
                    this.onBackAction();
                } else if (this.currentFiles.size() < 1) {
                    this.onBackAction();
                } else {
                    File file = this.currentFiles.get(0);
                    if (file != null && this.isHiddenFile(file)) {
                        this.openParentDirectory(file);
                    } else {
                        this.onBackAction();
                    }
                }
            }
            // Back is always consumed, so the activity never finishes through default back
            // handling and closes only through onBackAction's finish.
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.rescancontrol) {
            this.openDeviceSearch();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen stops any running mirror by broadcast, and proDevice is read
        // again in case settings changed it.
        stopMirrorBroadcast();
        proDevice = prefs.getBoolean("device_feature_pro", false);
        if (DeviceChecker.shouldHideFileShare(this)) {
            fileShareLayout.setVisibility(View.INVISIBLE);
        } else {
            fileShareLayout.setVisibility(View.VISIBLE);
        }

        // These device flags hide file sharing even when DeviceChecker would show it.
        if (DeviceFlags.hideMirrorAndShare || DeviceFlags.hideFileShare) {
            fileShareLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * index comes from the list tap in mode 1, so it indexes the same currentFiles that
     * fileAdapter shows.
     */
    public void openListItem(final int index) {
        final File file = currentFiles.get(index);
        Logger.debug("onclick " + file.getAbsolutePath() + " " + index);
        if (isHiddenFile(file)) {
            openParentDirectory(file);
        } else if (file.isDirectory()) {
            openDirectory(file);
        } else {
            openMediaFile(index, file);
        }
    }

    public void showSpeakerPermissionDialog() {
        String permission = getString(R.string.peimission_speaker);
        // The permission name is inserted into the title format. Positive opens this app's details
        // page in system settings, and the other buttons do nothing more.
        String title = String.format(getString(R.string.permission_title), permission);
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(R.string.go_permission, (dialog, which) -> {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton(getString(R.string.main_connect_cancel), (dialog, which) -> {})
                .setOnCancelListener(dialog -> {
                })
                .show();
    }


    public void connectSavedDevice() {
        //check if device was connected before,if yes,connect it directly
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Auto-connect needs all three: a saved device serial, a saved Wi-Fi network ID equal to
        // the current one, and "device_config" true. Example: saved ID 5, current ID 5, a
        // non-empty serial and config true start ConnectTask with the saved IP and ports. A
        // different network opens FindDeviceActivity with code 10 instead.
        String[] deviceCIDs = new String[]{sharedPrefs.getString("device_sn", "")};
        int savedNetWorkId = sharedPrefs.getInt("device_network_ssid", 0);
        Intent deviceIntent;
        if (savedNetWorkId == currentWifiNetworkId() && !TextUtils.isEmpty(deviceCIDs[0])) {
            // ConnectTask sets "device_config" to false as soon as it starts and back to true only
            // after a successful connection. An attempt that fails or is interrupted therefore
            // sends the next launch to the device search.
            boolean config = sharedPrefs.getBoolean("device_config", false);
            if (config) {
                int port = sharedPrefs.getInt("device_port", 2012);
                int speakerPort = sharedPrefs.getInt("device_speaker_port", 25123);
                String name = sharedPrefs.getString("device_name", "");
                String ip = sharedPrefs.getString("device_ip", "0.0.0.0");
                appContext.setFeatureInfo(deviceCIDs[0]);
                deviceIntent = new Intent();
                deviceIntent.putExtra("devicePort", port);
                deviceIntent.putExtra("deviceName", name);
                deviceIntent.putExtra("deviceIp", ip);
                deviceIntent.putExtra("speakerPort", speakerPort);
                autoConnect = true;
                new ConnectTask().execute(deviceIntent);
            } else {
                deviceIntent = new Intent(this, FindDeviceActivity.class);
                startActivityForResult(deviceIntent, 10);
            }
        } else {
            deviceIntent = new Intent(this, FindDeviceActivity.class);
            startActivityForResult(deviceIntent, 10);
        }
    }

    /**
     * Clears every tab highlight and hides the picker button, then marks only the tab for
     * currentMode. Modes 2 and 3 both light the image tab, and the picker button appears only in
     * mode 6 on devices that have a picker.
     */
    private void updateTabSelection() {
        audioLayout.setSelected(false);
        videoLayout.setSelected(false);
        documentLayout.setSelected(false);
        imageLayout.setSelected(false);
        directoryLayout.setSelected(false);
        apkLayout.setSelected(false);
        docsPickerButton.setVisibility(View.GONE);
        if (currentMode == 4) {
            this.audioLayout.setSelected(true);
        }
        if (currentMode == 5) {
            videoLayout.setSelected(true);
        }
        if (currentMode == 6) {
            if (!isRestrictedDevice()) {
                docsPickerButton.setVisibility(View.VISIBLE);
            }
            documentLayout.setSelected(true);
        }
        if (currentMode == 3 || currentMode == 2) {
            imageLayout.setSelected(true);
        }
        if (currentMode == 1) {
            directoryLayout.setSelected(true);
        }
        if (currentMode == 7) {
            this.apkLayout.setSelected(true);
        }
    }

    /**
     * When the parent is a root directory, the list of roots (or the single root's contents) is
     * shown rather than listing the root itself.
     */
    private void openParentDirectory(File file) {
        File parentDir = file.getParentFile();
        if (screenManager.isRootDir(parentDir)) {
            showSelectedFiles();
        } else {
            openDirectory(parentDir);
        }
    }

    /**
     * Sends a file tapped in the directory list. Once authenticated, a file that no longer exists
     * is skipped silently. Any type other than image is shared through remoteSession, and the
     * player is chosen by whether the MIME type contains "audio", "video" or "image".
     */
    private void openMediaFile(int index, File file) {
        connectionManager.setSocket(appContext.getSocket());
        connectionManager.setAuthCallback(() -> {
            new AuthDialog(this).show(appContext.getServerIp(), () -> {
                if (!file.exists()) {
                    return;
                }
                appContext.setStorageDir(file);
                String mimeType = FileMime.getMimeType(file.getAbsolutePath());
                if (!mimeType.contains("image")) {
                    remoteSession.shareFile(file);
                }
                playlist.clear();
                Intent intent = null;
                if (mimeType.contains("audio")) {
                    // On pro devices RemotePlayer handles audio; on others RemotePlayerBackward
                    // does.
                    if (proDevice) {
                        intent = new Intent(this, RemotePlayer.class);
                    } else {
                        intent = new Intent(this, RemotePlayerBackward.class);
                    }
                    if (currentMode == 4) {
                        playlist.addAll(fileAdapter.getFiles());
                        intent.putExtra("hasmedia", true);
                        intent.putExtra("musicPosition", index);
                    }
                } else if (mimeType.contains("video")) {
                    intent = new Intent(this, VideoPlayerActivity.class);
                    if (currentMode == 5) {
                        playlist.addAll(fileAdapter.getFiles());
                        intent.putExtra("hasmedia", true);
                    }
                } else if (mimeType.contains("image")) {
                    intent = new Intent(this, ImageControl.class);
                }
                // Files whose type matches none of the three open no screen, although non-image
                // files have already been shared above.
                if (intent != null) {
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
                }
            });
            Log.d("Castly", "auth password success");
        });
        connectionManager.authenticate(deviceName);
    }

    /**
     * Plays the tapped audio with the whole audio list as the playlist. musicPosition is the
     * tapped adapter position, so it points at the tapped file as long as the adapter shows
     * audioItems in the same order. For example, tapping the third row sends 2, and
     * playlist.get(2) is that file.
     */
    private void openAudioFile(File file, int position) {
        connectionManager.setSocket(appContext.getSocket());
        connectionManager.setAuthCallback(() -> {
            new AuthDialog(this).show(appContext.getServerIp(), () -> {
                if (!file.exists()) {
                    return;
                }
                appContext.setStorageDir(file);
                playlist.clear();
                remoteSession.shareFile(file);
                Intent intent;
                if (proDevice) {
                    intent = new Intent(this, RemotePlayer.class);
                } else {
                    intent = new Intent(this, RemotePlayerBackward.class);
                }
                for (AudioItem item : audioItems) {
                    File f = item.getFile();
                    playlist.add(f);
                }
                intent.putExtra("hasmedia", true);
                intent.putExtra("musicPosition", position);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
            });
        });
        connectionManager.authenticate(deviceName);
    }

    /**
     * Sends a scanned or freshly picked document after auth. Unlike the players, no activity is
     * started and the playlist is only cleared.
     */
    private void saveReceivedFile(File file) {
        connectionManager.setSocket(appContext.getSocket());
        connectionManager.setAuthCallback(() -> {
            new AuthDialog(this).show(appContext.getServerIp(), () -> {
                if (!file.exists()) {
                    return;
                }
                appContext.setStorageDir(file);
                remoteSession.shareFile(file);
                playlist.clear();
            });
        });
        connectionManager.authenticate(deviceName);
    }

    /**
     * A null URI means the picker was closed without a choice. Otherwise the button is disabled
     * and the loading dialog shown until ImageSaver reports back.
     */
    private void onDocumentPicked(Uri uri) {
        if (uri == null) {
            return;
        }
        docsPickerButton.setEnabled(false);
        mainHandler.sendEmptyMessage(9);
        // ImageSaver copies the picked content into a local File. Both outcomes post 10 to restore
        // the button and close the dialog, and only a successful save goes on to send the file.
        ImageSaver.save(this, uri, new ImageSaver.SaveCallback() {
            @Override
            public void onError(Exception error) {
                Log.e("Rowan", "save file error=" + error.getMessage());
                mainHandler.sendEmptyMessage(10);
            }

            @Override
            public void onSaved(File file) {
                mainHandler.sendEmptyMessage(10);
                saveReceivedFile(file);
            }
        });
    }

    /**
     * Sends the whole folder as the playlist. There is no existence check and no remoteSession
     * sharing here, and ImageControl gets no position extra.
     */
    private void openImageFile(final File file) {
        connectionManager.setSocket(appContext.getSocket());
        connectionManager.setAuthCallback(() -> new AuthDialog(MainActivity.this).show(appContext.getServerIp(), () -> {
            appContext.setStorageDir(file);
            playlist.clear();
            for (ImageItem item : imageItems) {
                File f = item.getFile();
                playlist.add(f);
            }
            Intent intent = new Intent(MainActivity.this, ImageControl.class);
            intent.putExtra("hasmedia", true);
            startActivity(intent);
            Logger.debug("open it " + file.getAbsolutePath());
        }));
        connectionManager.authenticate(deviceName);
    }

    /**
     * Its only caller is the mode-5 grid tap, so the currentMode check passes unless the mode
     * changes while the auth dialog is open.
     */
    private void openVideoFile(int index, File file) {
        connectionManager.setSocket(appContext.getSocket());
        connectionManager.setAuthCallback(() -> {
            new AuthDialog(this).show(appContext.getServerIp(), () -> {
                if (!file.exists()) {
                    return;
                }
                appContext.setStorageDir(file);
                remoteSession.shareFile(file);
                playlist.clear();
                Intent intent = new Intent(this, VideoPlayerActivity.class);
                if (currentMode == 5) {
                    for (VideoItem item : videoItems) {
                        File f = item.getFile();
                        playlist.add(f);
                    }
                    intent.putExtra("hasmedia", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
                }
            });
        });
        connectionManager.authenticate(deviceName);
    }

    private void stopMirrorBroadcast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mirror components stop on this action; startScreenMirror sends the matching
            // start action.
            Intent intent = new Intent("com.belnenex.mirror.stopmirror");
            this.sendBroadcast(intent);
        }
    }

    /**
     * Explains the overlay permission before leaving for settings. forResult is false when called
     * after connecting and true for the return path through request code 101.
     */
    private void showOverlayPermissionDialog(final boolean forResult) {
        LayoutInflater inflater = this.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.belnenex_permission_request, null);
        permissionDialog = new AlertDialog.Builder(this).create();
        permissionDialog.setView(contentView, 0, 0, 0, 0);
        if (!isFinishing()) {
            permissionDialog.show();
        }
        int width = getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams lp = permissionDialog.getWindow().getAttributes();
        // The dialog is five sixths of the screen width; for example a 1080 px screen gives 1080 −
        // 180 = 900 px.
        lp.width = width - width / 6;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        permissionDialog.getWindow().setAttributes(lp);
        View okBtn = contentView.findViewById(R.id.eshar_tv_per_request_allow);
        okBtn.setOnClickListener(view -> {
            try {
                permissionDialog.dismiss();
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:com.belnenex.sharp"));
                // With forResult true, request code 101 brings the user back through onActivityResult
                // to recheck the overlay permission. Otherwise the package screen opens, falling
                // back to the general overlay settings if that launch throws.
                if (forResult) {
                    startActivityForResult(intent, 101);
                } else {
                    try {
                        startActivity(intent);

                    } catch (Exception e) {
                        // fall back to the general overlay settings screen
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                        startActivity(localIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Switches to mode 7 and replaces the rows with screenManager's APK listing, so screenManager
     * must exist.
     */
    private void showApkList() {
        currentMode = 7;
        currentFiles.clear();
        currentFiles.addAll(this.screenManager.listApks());
        this.mainHandler.sendEmptyMessage(7);
    }

    /**
     * The permission helpers below are package-private rather than private, so other classes in
     * this package can call them.
     */
    void showCameraRationale() {
        ToastUtil.makeNotice(this, this.getString(R.string.permission_camera_rationale)).show();
    }

    void showStorageRationale() {
        ToastUtil.makeNotice(this, this.getString(R.string.permission_storage_rationale)).show();
    }

    void showOverlayRationale() {
        ToastUtil.makeNotice(this, this.getString(R.string.permission_system_alert_rationale)).show();
    }

    /**
     * Allow lets the pending PermissionRequest continue and Deny cancels it.
     */
    void showPermissionDialog(final PermissionRequest callback, String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_allow, (dialog, which) -> callback.proceed())
                .setNegativeButton(R.string.button_deny, (dialog, which) -> callback.cancel())
                .show();
    }

    void showOverlayRequest(final PermissionRequest callback) {
        this.showPermissionDialog(callback, this.getString(R.string.permission_system_alert_rationale));
    }



    /**
     * Chooses the camera folder for the cache service. The first candidate is used when it exists
     * as a directory with non-zero length. Otherwise external_sd under external storage is used if
     * it passes the same test, and DCIM/Camera under external storage if not.
     */
    @SuppressLint("SdCardPath")
    void prepareCameraDir() {

        String path = "/storage/sdcard1/DCIM/Camera";
        File file = new File(path);
        if (!(file.exists() && file.isDirectory() && file.length() > 0)) {
            path = Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
            file = new File(path);
            if (file.exists() && file.isDirectory() && file.length() > 0) {
                path = Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
            } else {
                path = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
            }
        }

        Intent intent = new Intent(proDevice ? "com.zalletia.belnenex.intent.CACHE_1920X1080" : "com.zalletia.belnenex.intent.CACHE_480X320");
        intent.setPackage(getPackageName());
        // The path is lowercased before it is sent; for example "/storage/emulated/0/DCIM/Camera"
        // goes out as "/storage/emulated/0/dcim/camera".
        intent.putExtra("dir", path.toLowerCase());
        startService(intent);

        Log.e("Avery", "startService: MainActivity2 = " + path);
    }

    public void openEmyLive() {
        boolean windowProduct = prefs.getBoolean("device_feature_windows", false);
        Intent intent;
        // Pro or Windows receivers get the Pro camera-streaming screen; all others get the
        // standard one.
        if (prefs.getBoolean("device_feature_pro", false) || windowProduct) {
            intent = new Intent(this, EMyLiveProActivity.class);
        } else {
            intent = new Intent(this, EMyLiveActivity9.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    public void openDeviceSearch() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        // Opens the search with request code 10, so its result returns to onActivityResult as a
        // new connection or a cancellation.
        intent.putExtra("isResancontrol", true);
        intent.setAction("com.zalletia.IP_VIEW");
        startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * When mirroring is already running, only a start broadcast is sent and no new consent is
     * requested. Otherwise the system consent screen opens with code 100. Failures are only
     * logged.
     */
    public void startScreenMirror() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                projectionManager = (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mirrorManager = MirrorManager.getInstance();
                if (mirrorManager.isRunning()) {
                    Logger.debug("service already start");
                    Intent intent = new Intent("com.belnenex.mirror.startmirror");
                    this.sendBroadcast(intent);
                } else {
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
                }
            }
        } catch (Exception ex) {
            Log.d("Rowan", "start screen mirror error,msg=" + ex.getMessage());
        }
    }

    /**
     * Reached after the audio permission step on Q and later; it continues to the overlay-gated
     * start of mirroring.
     */
    public void onAudioPermissionQAction() {
        Log.d("Rowan", "audio permission above q...");
        PermissionHelper.startScreenMirrorWithPermissionCheck(this);
    }


    /**
     * Called after a successful connection. It shows the device name that ConnectTask has just
     * saved, and the storage permission check leads to refreshAll. The overlay request opens
     * without a result, so it does not return through code 101.
     */
    private void refreshDeviceName() {
        String configDeviceName = PreferenceManager.getDefaultSharedPreferences(this).getString("device_name", "");
        deviceNameView.setText(configDeviceName);
        PermissionHelper.refreshAllWithPermissionCheck(this);
        if (!NetworkUtil.hasOverlayPermission(this)) {
            showOverlayPermissionDialog(false);
        }
    }

    /**
     * Runs once storage permission is granted. screenManager must exist before the file and APK
     * modes run, and selectedFiles is loaded only the first time. ChromeOS opens on documents and
     * other devices on folders.
     */
    public void refreshAll() {
        prepareCameraDir();
        if (screenManager == null) {
            screenManager = ScreenManager.getInstance(this);
        }
        if (selectedFiles == null) {
            selectedFiles = screenManager.getRootDirs();
        }
        loadMedia();
        if (DeviceCapability.isChromeOS()) {
            showDocuments();
        } else {
            showFolders();
        }
        updateTabSelection();
    }

    /**
     * Scans the media lists again; each observer redraws its list once it arrives.
     */
    private void loadMedia() {
        mediaViewModel.loadFolders();
        mediaViewModel.loadAudios();
        mediaViewModel.loadVideos();
        if (isRestrictedDevice()) {
            mediaViewModel.loadDocuments();
        }
    }

    @Override
    public void finish() {
        // Cleanup is tied to finish, so it runs for the double-press exit and the cancelled
        // search. The mirror service and web server stop before the socket is closed.
        super.finish();
        Log.d("Rowan", "MainActivity finish...");
        stopScreenManager();
        stopMirrorService();
        unbindWebServer();
        destroySocket();
    }

    // Reloads the media lists and redraws the list for the current mode after the scanned media changed
    @Override
    public void onDataChanged() {
        // Modes 1 and 3 are not redrawn here. For the scanned modes, the show call redraws the
        // current lists at once, and the observers redraw again when the reload arrives.
        loadMedia();
        switch (currentMode) {
            case 2:
                showFolders();
                break;
            case 4:
                showAudioList();
                break;
            case 5:
                showVideos();
                break;
            case 6:
                showDocuments();
                break;
            case 7:
                showApkList();
                break;
        }
    }

    private void stopMirrorService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(this, AndroidMirrorScreenCaptureService.class);
            this.stopService(intent);
        }
    }

    private void stopScreenManager() {
        if (screenManager != null) {
            screenManager.release();
        }
    }

    /**
     * Connects to the receiver in the background and reports 1 on success and 0 on failure. The
     * socket, IP and port kept in its fields are handed to appContext and connectionManager in
     * onPostExecute.
     */
    class ConnectTask extends AsyncTask<Intent, Void, Integer> {
        private Socket socket;
        private boolean connected;
        private String ip;
        private int port;
        private int speakerPort;

        // Sends the auth request: storage root, local listen port and user name
        private void sendAuth(final Socket socket, final int port, final String deviceName) {
            if (socket != null) {
                try {
                    // Format: "auth", then a line holding the external storage path, the port and
                    // the name separated by spaces, ended by a blank line.
                    String req = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port + " " + deviceName + "\r\n\r\n";
                    socket.getOutputStream().write(req.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Integer doInBackground(final Intent... params) {
            this.port = params[0].getIntExtra("devicePort", 2012);
            // Writes the activity's deviceName, so later authenticate calls send the name of the
            // device being connected.
            deviceName = params[0].getStringExtra("deviceName");
            this.ip = params[0].getStringExtra("deviceIp");
            this.speakerPort = params[0].getIntExtra("speakerPort", 25123);
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            // Marked unconfigured before trying, so an attempt that fails or is interrupted does
            // not auto-connect on the next launch.
            edit.putBoolean("device_config", false).apply();
            connected = false;
            appContext = (ContextApp) getApplication();
            socket = appContext.getSocket();
            // The previous socket is closed piece by piece, each step ignoring its own error, so a
            // half-closed socket does not stop the reconnect.
            if (socket != null) {
                try {
                    socket.getOutputStream().close();
                } catch (Exception ex) {
                }
                try {
                    socket.getInputStream().close();
                } catch (Exception ex2) {
                }
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
            // Up to four attempts (retry 0 to 3). Each waits 1000 ms and then allows 1000 ms to
            // connect. Example: an unreachable receiver takes up to 4 × (1000 + 1000) = 8000 ms
            // before failing. An empty IP stops at once with no attempt.
            for (int retry = 0; retry <= 3 && !isCancelled(); retry++) {
                if (TextUtils.isEmpty(ip)) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 1000);
                    // Reads on the new socket time out after 500 ms.
                    socket.setSoTimeout(500);
                    appContext.setSessionId(speakerPort);
                    int listenPort;
                    if (serviceStub == null) {
                        listenPort = appContext.getListenPort();
                    } else {
                        // wait up to two seconds for the web server to report its port
                        try {
                            long nowTime = System.currentTimeMillis();
                            // Poll the bound web server until it reports a positive port or 2000
                            // ms have passed. If getPort() throws, this attempt's socket is closed
                            // and skipped.
                            do {
                                listenPort = serviceStub.getPort();
                            } while (listenPort <= 0 && System.currentTimeMillis() - nowTime < 2000);
                        } catch (Exception ex) {
                            socket.close();
                            continue;
                        }
                    }
                    appContext.setSessionId(speakerPort);
                    if (autoConnect) {
                        connectionManager.setSocket(socket);
                    }
                    // The auth request carries the web server's port and a fixed name string, not
                    // deviceName.
                    sendAuth(socket, listenPort, "onelong");
                    connected = true;
                    break;
                } catch (Exception ex3) {
                    Log.e("Nimbus", "the exception is:" + ex3.getMessage());
                }
            }
            // Connection details and the current Wi-Fi network ID are saved only on success.
            // connectSavedDevice compares that network ID on the next launch.
            if (connected) {
                edit.putString("device_name", deviceName).apply();
                edit.putString("device_ip", ip).apply();
                edit.putInt("device_port", port).apply();
                edit.putInt("device_speaker_port", speakerPort).apply();
                edit.putBoolean("device_config", true).apply();
                edit.putInt("device_network_ssid", currentWifiNetworkId()).apply();
            } else {
                edit.putBoolean("device_config", false).apply();
            }
            return connected ? 1 : 0;
        }

        @Override
        protected void onPostExecute(final Integer connect) {
            // Failure reopens the device search and shows a toast. Success shows the saved device
            // name, records the socket, IP, name and port in appContext, starts connectionManager
            // and clears "come_from_qr".
            if (connect == 0) {
                openDeviceSearch();
                ToastUtil.makeText(getApplicationContext(), getString(R.string.connect_err_try_again), Toast.LENGTH_SHORT).show();
            } else {
                Log.i("Nimbus", "this is sucessful connected");
                refreshDeviceName();
                appContext.connectWithName(socket, ip, deviceName, port);
                connectionManager.setSocket(socket);
                connectionManager.start();
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("come_from_qr", false).apply();
            }
            if (connectDialog != null && connectDialog.isShowing() && !isFinishing()) {
                connectDialog.dismiss();
                connectDialog = null;
            }
            super.onPostExecute(connect);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground. The dialog can be cancelled by the
            // user and is closed in onPostExecute whatever the result.
            connectDialog = new ProgressDialog(MainActivity.this);
            connectDialog.setTitle(MainActivity.this.getResources().getString(R.string.connecting));
            connectDialog.setMessage(MainActivity.this.getResources().getString(R.string.pleasewait));
            connectDialog.setCancelable(true);
            connectDialog.setIndeterminate(true);
            connectDialog.show();
            super.onPreExecute();
        }
    }
}
