/*
 * Lists audio found by a media library scan in a multi-select list and uploads the files the user
 * picks. onCreate builds the list, starts a scan and registers mHandler with MediaLibrary; when
 * the scan reports MEDIA_ITEMS_UPDATED, the handler stores the audio items in mAudioList and adds
 * them to the adapter. The upload button maps each selected position back to mAudioList, builds
 * File objects from the item locations, shows an UploadDialogFragment and starts a
 * FileUploadManager. onDestroy unregisters the handler, and cancelUpload stops the latest manager.
 */
package fm.whistle;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import fm.whistle.dialog.UploadDialogFragment;
import fm.whistle.remote.R;
import fm.whistle.view.MultiSelectListView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.videolan.vlc.gui.audio.AudioBrowserListAdapter;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.FileUploadManager;
import org.videolan.vlc.util.WeakHandler;

public class UploadActivity extends AppCompatActivity {

    /**
     * Registered with MediaLibrary in onCreate and removed in onDestroy.
     */
    private Handler mHandler = new AudioBrowserHandler(this);
    public ArrayList<File> fileList = new ArrayList<>();
    private ArrayList<MediaWrapper> mAudioList = new ArrayList<>();
    private Button closeButton;
    private Button uploadButton;
    /**
     * Created on each upload click; cancelUpload calls into it without a null check, so it must
     * follow at least one upload click.
     */
    private FileUploadManager mFileUploadManager;

    /**
     * Set by onCreate. The handler adds scan results through mListAdapter.
     */
    private MultiSelectListView mListView;
    private AudioBrowserListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Only an enter animation is given, with 0 for the outgoing one.
        overridePendingTransition(R.anim.anim_enter_bottom, 0);
        this.setContentView(R.layout.activity_upload);

        mListView = (MultiSelectListView) findViewById(R.id.upload_list);
        Button selectButton = (Button)findViewById(R.id.toolbar_select);
        closeButton = (Button)findViewById(R.id.toolbar_cancel);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Toolbar toolbar = (Toolbar)findViewById(R.id.upload_toolbar);
        Toolbar titlebar = (Toolbar)findViewById(R.id.upload_titlebar);
        TextView titleText = (TextView)findViewById(R.id.toolbar_title);

        mListAdapter = new AudioBrowserListAdapter(this, 0, "Songs");
        mListView.init(titlebar, toolbar, mListAdapter, titleText, selectButton, null, null);
        mListView.setEditing(true);

        MultiSelectListView.OnMultiItemClickListener listener = mListView.new OnMultiItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                super.onItemClick(parent, view, position, id);
                Log.i("UploadActivity", "item clicked at position:" + position);
            }
        };
        mListView.setOnItemClickListener(listener);

        uploadButton = (Button) findViewById(R.id.toolbar_upload_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh list per click, so files from an earlier click are not uploaded again.
                ArrayList<File> uploadList = new ArrayList<>();
                Iterator<Map.Entry<Integer, Boolean>> iter = mListView.selectedItems().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, Boolean> pair = iter.next();
                    int position = pair.getKey();
                    // Positions index mAudioList, which is filled only when scan message
                    // MEDIA_ITEMS_UPDATED arrives and is the same list given to the adapter.
                    MediaWrapper media = mAudioList.get(position);
                    File file = new File(URI.create(media.getLocation()));
                    uploadList.add(file);
                    Log.i("UploadActivity", "add postion:" + position + ", url:" + media.getLocation());
                }

                // show upload dialog
                UploadDialogFragment dialog = new UploadDialogFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The dialog is shown before the upload starts, under the tag "df".
                dialog.show(ft, "df");

                // Each click replaces the previous manager reference, so cancelUpload reaches only
                // the most recent upload.
                mFileUploadManager = new FileUploadManager(getApplicationContext(), uploadList);
                mFileUploadManager.startUpload();
            }
        });

        MediaLibrary mediaLibrary = MediaLibrary.getInstance();
        mediaLibrary.scanMediaItems();
        // From here the handler receives library updates until onDestroy removes it.
        mediaLibrary.addUpdateHandler(mHandler);
    }

    @Override
    protected void onDestroy() {
        // the library outlives this screen: it no longer hands scans to it
        MediaLibrary.getInstance().removeUpdateHandler(mHandler);
        super.onDestroy();
    }

    /**
     * Stops the upload held in mFileUploadManager, which is null until the first upload click.
     */
    public final void cancelUpload() {
        mFileUploadManager.cancelUpload();
    }

    private final class AudioBrowserHandler extends WeakHandler<UploadActivity> {
        public AudioBrowserHandler(UploadActivity owner) {
            super(owner);
        }

        /**
         * Message MEDIA_ITEMS_UPDATED marks the end of a library scan.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // media library scan finished
                case MediaLibrary.MEDIA_ITEMS_UPDATED:
                    // Replacing the list keeps later upload clicks indexing the same items the
                    // adapter was just given.
                    mAudioList = MediaLibrary.getInstance().getAudioItems();
                    mListAdapter.addAll(mAudioList, 2);
                    Log.i("UploadActivity", "scan completed, list:" + mAudioList.size());
                    break;
            }
        }
    }

    public void finish() {
        super.finish();
        // The closing transition plays the leave animation, mirroring the enter animation set in
        // onCreate.
        overridePendingTransition(R.anim.anim_leave_bottom, 0);
    }
}
