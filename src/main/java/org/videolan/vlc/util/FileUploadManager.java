/*
 * Uploads a list of files one at a time, in list order, through WhistleRemotePlayback, and reports
 * progress as UploadEvent posts on the default EventBus. startUpload sets status 1 and calls
 * uploadFile. Each success or failure callback advances mCurrentIndex and calls uploadFile again,
 * so the chain continues until the index passes the end of the list (status 2, UploadEvent(1)) or
 * status has become 3 through cancelUpload. Paths of uploaded files are appended to the
 * "uploadedFiles" default preference, and failed files are collected in mFailedList.
 */
package org.videolan.vlc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fm.whistle.WhistleRemotePlayback;
import fm.whistle.event.UploadEvent;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public final class FileUploadManager {
    Context context;
    /**
     * Index of the file being uploaded. It starts at 0, and only the handler callbacks advance it,
     * once per finished request.
     */
    private int                            mCurrentIndex;
    /**
     * Status is 0 after construction, 1 after startUpload, 2 once the index has passed the last
     * file, and 3 after cancelUpload. uploadFile checks only for 3.
     */
    private int                            status;
    private ArrayList<File>                mUploadFileList;
    private ArrayList<File>                mFailedList;

    public FileUploadManager(Context context, ArrayList<File> fileList) {
        this.mFailedList = new ArrayList<File>();
        this.context = context;
        this.status = 0;
        this.mUploadFileList = fileList;
    }

    /**
     * With an empty list this sets status 2 and posts UploadEvent(1) at once.
     */
    public final void startUpload() {
        this.status = 1;
        uploadFile();
    }

    public final int currentIndex() {
        return this.mCurrentIndex;
    }

    public final int totalSize() {
        return this.mUploadFileList.size();
    }

    public final int status() {
        return this.status;
    }

    private void uploadFile() {
    	// Cancelling is seen only here. A request already handed to WhistleRemotePlayback still
    	// completes, and its callback still advances the index, but no further file is started.
    	if (this.status == 3) return;
    	if (this.mCurrentIndex >= this.mUploadFileList.size()) {
    		this.status = 2;
    		EventBus.getDefault().post(new UploadEvent(1));
    		return;
    	} else {
    		// One UploadEvent(0) is posted before each file, so a three-file list posts 0, 0, 0
    		// and then 1.
    		EventBus.getDefault().post(new UploadEvent(0));
    	}
        File file = this.mUploadFileList.get(this.mCurrentIndex);
        WhistleRemotePlayback.getInstance().uploadFile(file, new SingleFileUploadHandler());
    }

    public final void cancelUpload() {
    	this.status = 3;
        EventBus.getDefault().post(new UploadEvent(2));
    }

    private final class SingleFileUploadHandler extends AsyncHttpResponseHandler
    {
        @Override
        public final void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
            // A failed file is recorded and skipped, and the chain goes on. The logged index is
            // already the next one, so a failure on the first file logs 1.
            mFailedList.add(mUploadFileList.get(FileUploadManager.this.mCurrentIndex));
            ++mCurrentIndex;
            Log.e("FileUploadManager", "upload failed at index:" + mCurrentIndex);
            uploadFile();
        }

        @Override
        public final void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        	String uploadedFiles = sp.getString("uploadedFiles", "");
        	SharedPreferences.Editor ed = sp.edit();
        	// "*?" is written only between entries. Starting from "", uploading /a.mp3 stores
        	// "/a.mp3", and then uploading /b.mp3 stores "/a.mp3*?/b.mp3".
        	if (!uploadedFiles.equals("")) {
        		uploadedFiles += "*?";
        	}
        	uploadedFiles += mUploadFileList.get(FileUploadManager.this.mCurrentIndex).getPath();
        	ed.putString("uploadedFiles",uploadedFiles);
        	ed.commit();
            // The path is committed before the index moves on, so the stored entry names the file
            // this callback is about. The log below runs after the next upload has been started,
            // or after status 2 has been set.
            ++mCurrentIndex;
            uploadFile();
            Log.i("FileUploadManager", "upload ok at index:" + FileUploadManager.this.mCurrentIndex);
        }
    }
}
