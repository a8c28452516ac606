package org.videolan.vlc.gui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.whistle.PlaybackService;
import fm.whistle.remote.R;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jcifs.context.SingletonContext;
import jcifs.smb.SmbFile;

import org.videolan.vlc.media.MediaWrapper;

/**
 * Browses an SMB server: its shares, their folders and audio files. The server address is kept in
 * the preferences, and nothing is contacted before one is given. A tap opens a folder, ".." goes
 * back up, and a tapped audio file plays together with the audio files after it in that folder.
 */
public final class NetworkFragment extends Fragment {
    private static final String PREF_SERVER = "smb_server";
    private static final String PARENT = "..";
    private static final String AUDIO = "(?i).*\\.(mp3|flac|ogg|oga|opus|wav|m4a|aac|wma|ape)";

    private EditText mAddress;
    private TextView mPath;
    private ArrayAdapter<String> mAdapter;
    private final Handler mHandler = new Handler();
    /**
     * The folder shown, as "smb://host/share/dir/" ("smb://host/" lists the shares), and its
     * entries in the order shown, after the ".." row.
     */
    private String mFolder;
    private final List<SmbFile> mEntries = new ArrayList<>();

    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_network, container, false);
        ((AudioPlayerContainerActivity)getActivity()).setTitle(this.getString(R.string.samba));
        mAddress = (EditText) v.findViewById(R.id.server_address);
        mPath = (TextView) v.findViewById(R.id.current_path);
        ListView list = (ListView) v.findViewById(R.id.file_list);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String saved = preferences.getString(PREF_SERVER, "");
        mAddress.setText(saved);
        v.findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String address = mAddress.getText().toString().trim();
                if (address.isEmpty()) return;
                preferences.edit().putString(PREF_SERVER, address).apply();
                browse("smb://" + address + "/");
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - (mAdapter.getCount() - mEntries.size());
                if (index < 0) {
                    // "smb://host/share/dir/" goes up to "smb://host/share/".
                    browse(mFolder.substring(0, mFolder.lastIndexOf('/', mFolder.length() - 2) + 1));
                } else if (mEntries.get(index).getName().endsWith("/")) {
                    browse(mEntries.get(index).getPath());
                } else {
                    play(index);
                }
            }
        });
        // A server given before is listed again right away.
        if (!saved.isEmpty()) browse("smb://" + saved + "/");
        return v;
    }

    /**
     * Lists a folder off the main thread, keeping folders and audio files but no hidden entries
     * (such as IPC$), sorted by name. On failure the list empties and the path line says why.
     */
    private void browse(final String folder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<SmbFile> entries = new ArrayList<>();
                String error = null;
                try {
                    for (SmbFile f : new SmbFile(folder, SingletonContext.getInstance()).listFiles()) {
                        if (!f.isHidden() && (f.isDirectory() || f.getName().matches(AUDIO))) entries.add(f);
                    }
                } catch (IOException | RuntimeException e) {
                    error = e.getMessage();
                }
                Collections.sort(entries, new Comparator<SmbFile>() {
                    @Override
                    public int compare(SmbFile a, SmbFile b) {
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                });
                final String message = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(folder, entries, message);
                    }
                });
            }
        }).start();
    }

    private void show(String folder, List<SmbFile> entries, String error) {
        if (!isAdded()) return;
        mFolder = folder;
        mEntries.clear();
        mEntries.addAll(entries);
        mAdapter.clear();
        // Below the server's root ("smb://host/") a ".." row leads back up.
        if (folder.indexOf('/', "smb://".length()) < folder.length() - 1) mAdapter.add(PARENT);
        for (SmbFile f : entries) mAdapter.add(f.getName());
        mPath.setText(error == null ? folder : getString(R.string.smb_failed, folder, error));
    }

    /**
     * Plays the audio file at index in mEntries and the audio files after it. The player is handed
     * smb:// locations (encoded, so names with spaces stay whole).
     */
    private void play(int index) {
        ArrayList<MediaWrapper> medias = new ArrayList<>();
        for (SmbFile f : mEntries.subList(index, mEntries.size())) {
            if (f.getName().endsWith("/")) continue;
            URL url = f.getURL();
            medias.add(new MediaWrapper(new Uri.Builder().scheme("smb")
                    .encodedAuthority(url.getAuthority()).path(url.getPath()).build()));
        }
        PlaybackService service = PlaybackService.getService();
        if (service != null) {
            service.load(medias, 0);
            service.play();
        }
    }
}
