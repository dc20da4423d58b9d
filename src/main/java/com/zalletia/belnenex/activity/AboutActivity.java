/*
 * Shows the about screen: a version line made of a fixed version tag, the device model and the
 * Android release, optional privacy and terms links, and, in the full edition, a tappable name
 * that opens a bundled PDF. onCreate registers with EventBus, copies the PDF from the assets to
 * shared storage when it is missing, then calls initViews before updateViews, because updateViews
 * needs the views that initViews looks up. A FinishActivityEvent of the default type closes the
 * screen, and onDestroy unregisters.
 */
package com.zalletia.belnenex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import c4.DeviceFeatures;
import c4.StoragePaths;

import com.zalletia.belnenex.bean.EventCollections;
import com.belnenex.sharp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AboutActivity extends Activity implements View.OnClickListener {
    /**
     * Absolute target of the asset copy, under StoragePaths.rootPath. copyPdfFromAssets writes to
     * it and the click handler in updateViews opens it, so both always refer to the same file.
     */
    public static final String pdfPath = StoragePaths.rootPath + "/BelneNex/imago.pdf";

    /**
     * Any exception counts as the file being absent, so onCreate then tries the copy. Examples are
     * a NullPointerException from a null path or a SecurityException from exists().
     */
    private boolean fileExists(String filePath) {
        boolean result;
        try {
            result = new File(filePath).exists();
        } catch (Exception ex) {
            return false;
        }
        return result;
    }

    public static Intent createPdfIntent(String filePath) {
        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        return intent;
    }

    /**
     * Yields two lines: the version tag, a space and the model on the first, then "Android " plus
     * the release on the second.
     */
    private String getVersionInfo() {
        return String.format("%s %s\nAndroid %s", "v7.5.1113", Build.MODEL, Build.VERSION.RELEASE);
    }

    public void initViews() {
        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.setting_about);
        versionText = findViewById(R.id.tv_version);
        updateButton = (Button) findViewById(R.id.btn_about_app_update);
        updateButton.setOnClickListener(this);
        privacyLayout = (LinearLayout) findViewById(R.id.ll_privacy);
        copyNameText = (TextView) findViewById(R.id.tv_copy_name);
        privacyText = (TextView) findViewById(R.id.tv_about_privacy);
        termsText = (TextView) findViewById(R.id.tv_about_terms);
        // The links are built only when DeviceFeatures allows them; otherwise these TextViews get
        // no text here. LinkMovementMethod is what makes the anchor span from Html.fromHtml
        // respond to taps and open its target.
        if (DeviceFeatures.showsLegalLinks()) {
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
            String privacyContent = "<a href='https://docs.example/policy.html'>" + this.getString(R.string.settings_about_privacy) + "</a>";
            privacyText.setText(Html.fromHtml(privacyContent));

            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            String termsContent = "<a href='https://docs.example/license.html'>" + this.getString(R.string.settings_about_service_terms) + "</a>";
            termsText.setText(Html.fromHtml(termsContent));
        }
    }

    /**
     * Needs initViews to have run, since every field it touches is assigned there. The privacy row
     * is always shown and the update button always hidden.
     */
    public void updateViews() {
        versionText.setText(getVersionInfo());
        privacyLayout.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.GONE);
        if (DeviceFeatures.hidesCopyName()) {
            this.copyNameText.setVisibility(View.GONE);
        }
        if (DeviceFeatures.usesAccentLinkColor()) {
            this.copyNameText.setLinkTextColor(Color.parseColor("#335AFB"));
        }
        // Editions that are not full stop here, so the name stays untappable and no PDF is
        // offered.
        if (!DeviceFeatures.isFullEdition()) {
            return;
        }
        copyNameText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                File file = new File(pdfPath);
                if (Build.VERSION.SDK_INT < 24) {
                    Intent intent = createPdfIntent(file.getPath());
                    startActivity(intent);
                    return;
                }
                file = new File(file.getPath());
                Uri uri = FileProvider.getUriForFile(AboutActivity.this, "com.belnenex.sharp.fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                // The grant flags let the external viewer read the content Uri. NO_HISTORY keeps
                // the viewer out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });
    }

    /**
     * Streams imago.pdf from assets to pdfPath in 2048-byte chunks. A read of -1 marks end of
     * stream. Any failure is printed and swallowed, and the partial copy is deleted so that the
     * next start copies it again.
     */
    public void copyPdfFromAssets() {
        try {
            InputStream is = this.getResources().getAssets().open("imago.pdf");
            // Creates the BelneNex directory first, because FileOutputStream fails when the parent
            // directory is missing.
            new File(pdfPath).getParentFile().mkdirs();
            BufferedInputStream bis = new BufferedInputStream(is);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(this.pdfPath));
            byte[] buffer = new byte[2048];
            while (true) {
                int bytesRead = bis.read(buffer, 0, 2048);
                if (bytesRead == -1) {
                    break;
                }
                System.out.println(new String(buffer, 0, bytesRead, "GBK"));
                bos.write(buffer, 0, bytesRead);
            }
            bos.flush();
            bis.close();
            bos.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            new File(pdfPath).delete();
            return;
        }
    }

    /**
     * Only FINISH_DEFAULT events close this screen; other types are ignored.
     */
    @Subscribe
    public void finishSelf(EventCollections.FinishActivityEvent finishActivityEvent) {
        if (finishActivityEvent.getType() == EventCollections.FinishActivityEvent.FINISH_DEFAULT)
            this.finish();
    }

    /**
     * Only the back arrow is handled. The update button also routes here but has no case, and
     * updateViews hides it anyway.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.ivLeft)
            this.onBackPressed();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_about);
        // Paired with unregister in onDestroy. EventBus needs the @Subscribe method finishSelf to
        // exist for register to succeed.
        EventBus.getDefault().register(this);
        // The copy runs synchronously on the main thread before the views are set up. It runs only
        // for the full edition, the only edition whose name link opens the file.
        if ((!this.fileExists(this.pdfPath)) && DeviceFeatures.isFullEdition())
            this.copyPdfFromAssets();
        this.initViews();
        this.updateViews();
    }

    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Assigned in initViews and read in updateViews.
     */
    private TextView versionText;
    private Button updateButton;
    private LinearLayout privacyLayout;
    private TextView copyNameText;
    private TextView privacyText;
    private TextView termsText;
}
