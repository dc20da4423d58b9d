/*
 * Builds the list to step through once in onCreate: the playlist when asked for, with ContextApp's
 * storage dir file put first unless already present, and starts at that file. Each show wraps the
 * index, updates the name and preview, and shares the file through RemoteSession, so every step
 * also sends it to the receiver.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.belnenex.tvremote.RemoteSession;
import com.belnenex.sharp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows an image on the receiver and steps through MainActivity.playlist with previous and next.
 * Without the extra "hasmedia" only the file in ContextApp's storage dir is shown.
 */
public class ImageControl extends Activity implements View.OnClickListener {
    private final List<File> images = new ArrayList<>();
    private int index;
    private RemoteSession remoteSession;
    private ImageView imageView;
    private TextView nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_control);
        imageView = findViewById(R.id.image_preview);
        nameView = findViewById(R.id.image_name);
        findViewById(R.id.image_prev).setOnClickListener(this);
        findViewById(R.id.image_next).setOnClickListener(this);
        ContextApp app = (ContextApp) getApplication();
        remoteSession = new RemoteSession(app);
        File current = app.getStorageDir();
        if (getIntent().getBooleanExtra("hasmedia", false)) {
            images.addAll(MainActivity.playlist);
        }
        // File.equals compares paths, so a playlist entry with the same path is not added a second
        // time.
        if (!images.contains(current)) {
            images.add(0, current);
        }
        show(images.indexOf(current));
    }

    private void show(int position) {
        // Adding the size keeps the result non-negative: with three images, -1 gives 2 and 3 gives
        // 0.
        index = (position + images.size()) % images.size();
        File file = images.get(index);
        nameView.setText(file.getName());
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        remoteSession.shareFile(file);
    }

    @Override
    public void onClick(View view) {
        show(view.getId() == R.id.image_next ? index + 1 : index - 1);
    }
}
