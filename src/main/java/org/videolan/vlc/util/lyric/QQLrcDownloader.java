/*
 * Fetches lyrics from QQ Music on a background thread and saves them under /whistle/lyrics,
 * skipping all work when LrcLoader already finds the file. The search sends only the title.
 * parseLrcLinks keeps results whose singer appears inside the artist string and turns each lyric
 * id into an XML URL. Links are tried in order until one downloads; its XML is flattened to text
 * by parseLrcData and written out. Results reach the Handler as what 0 or 1 with index 1, title
 * and artist, matching BaiduLrcDownloader's message shape.
 */
package org.videolan.vlc.util.lyric;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.Utility;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class QQLrcDownloader implements LrcDownloader {
	private Handler mHandler;
	private int mIndex;

	public QQLrcDownloader() {
		// Fixed at 1 and sent as "index" so a handler can tell this source's results from Baidu's,
		// which use 0.
		this.mIndex = 1;
	}

	@Override
	public final void setHandler(final Handler handler) {
		this.mHandler = handler;
	}

	@Override
	public final void downloadByMusicInfo(final String title, final String artist) {
		// When the lyric file already exists, no thread starts and no message is sent.
		if (LrcLoader.getLrcFile(title, artist) != null) {
			return;
		}
		final Thread thread = new Thread(new Runnable() {
			@Override
			public final void run() {
				try {
					final String title_enc = URLEncoder.encode(title, "UTF-8");
					Log.i("QQLrcDownloader","starting QQLrcDownloader"+
							String.format("http://%s%s", "s.music.qq.com",String.format("/fcgi-bin/music_search_new_platform?t=0&n=5&aggr=1&cr=1&loginUin=0&format=json&inCharset=utf-8&outCharset=utf-8&notice=0&platform=jqminiframe.json&needNewCode=0&p=1&catZhida=0&remoteplace=sizer.newclient.next_song&w=%s",title_enc)));

					final byte[] searchResponse = Utility.httpGet(String.format("http://%s%s", "s.music.qq.com", String.format("/fcgi-bin/music_search_new_platform?t=0&n=5&aggr=1&cr=1&loginUin=0&format=json&inCharset=utf-8&outCharset=utf-8&notice=0&platform=jqminiframe.json&needNewCode=0&p=1&catZhida=0&remoteplace=sizer.newclient.next_song&w=%s", title_enc)));
					// Returning here skips the trailing failure block, so a null search response
					// sends no message.
					if (searchResponse == null) {
						return;
					}
					final List<String> link_list = QQLrcDownloader.parseLrcLinks(new String(searchResponse, "UTF-8"), artist);
					// Null comes only from a JSON error. An empty list, with no singer matching,
					// skips the loop and ends in the failure message at the bottom.
					if (link_list == null) {
						Log.w("QQLrcDownloader", "Failed to get lrcid");
						if (mHandler != null) {
							final Message msg = new Message();
							final Bundle data = new Bundle();
							data.putInt("index", mIndex);
							data.putString("title",title);
							data.putString("artist",artist);
							msg.what = 1;
							msg.setData(data);
							QQLrcDownloader.this.mHandler.sendMessage(msg);
						}
						return;
					}
					// Links returning null are skipped. The first link that returns bytes decides
					// the outcome, and later links are never tried even if parsing it fails.
					for (final String link : link_list) {
						final byte[] lrcTxt = Utility.httpGet(link);
						if (lrcTxt != null) {
							// The lyrics body is decoded as GB2312. A null result makes new
							// String(lrcText) throw before the file is made, which ends in the
							// failure message below.
							final String lrcText = QQLrcDownloader.parseLrcData(new String(lrcTxt, "GB2312"));
							final String lyrics = new String(lrcText);
							final String lrc_name = Utility.getLrcNameByInfo(title, artist);
							final File file = Utility.createFileIfAbsence("/whistle/lyrics", lrc_name);
							if (file == null) {
								Log.e("QQLrcDownloader", "CreateFileError! /whistle/lyrics"+lrc_name);
								if (mHandler != null) {
									final Message msg = new Message();
									final Bundle data = new Bundle();
									data.putInt("index", mIndex);
									data.putString("title", title);
									data.putString("artist", artist);
									msg.what = 1;
									msg.setData(data);
									QQLrcDownloader.this.mHandler.sendMessage(msg);
								}
								// This return and the one after the success message skip the
								// trailing failure block, so each request produces exactly one
								// message on these paths.
								return;
							}
							try (FileOutputStream fOut = new FileOutputStream(file)) {
								// The GB2312-decoded text is written back with the platform
								// default charset.
								fOut.write(lyrics.getBytes());
							}
							if (QQLrcDownloader.this.mHandler != null) {
								final Message msg = new Message();
								final Bundle data = new Bundle();
								data.putInt("index", QQLrcDownloader.this.mIndex);
								data.putString("title", title);
								data.putString("artist", artist);
								msg.what = 0;
								msg.setData(data);
								QQLrcDownloader.this.mHandler.sendMessage(msg);
							}
							return;
						}
					}
				} catch (Exception ex) {
					// After any exception, control falls through to the failure message below.
					ex.printStackTrace();
				}
				// Reached when every link returned null, the list was empty, or an exception was
				// caught.
				if (QQLrcDownloader.this.mHandler != null) {
					final Message msg = new Message();
					final Bundle data = new Bundle();
					data.putInt("index", QQLrcDownloader.this.mIndex);
					data.putString("title", title);
					data.putString("artist", artist);
					msg.what = 1;
					msg.setData(data);
					QQLrcDownloader.this.mHandler.sendMessage(msg);
				}
			}
		});
		Log.d("QQLrcDownloader", "QQ download by music info:" + title);
		thread.start();
	}

	private static List<String> parseLrcLinks(final String content, final String artist) {
		final List<String> list = new ArrayList<String>();
		try {
			final JSONArray jsonArray = new JSONObject(content).getJSONObject("data").getJSONObject("song").getJSONArray("list");
			for (int n = 0; n < jsonArray.length(); ++n) {
				final JSONObject jsonObject = jsonArray.getJSONObject(n);
				// The result's fsinger must be a case-sensitive substring of the requested artist.
				// For example, artist "A & B" matches fsinger "B".
				if(artist.indexOf(jsonObject.getString("fsinger"))!=-1) {
					// Only the text before the first "|" of the "f" field is taken as the lyric
					// id. Entries where it is not an integer are silently skipped.
					final String[] split = jsonObject.getString("f").split("\\|", 2);
					try {
						final int lrcid = Integer.parseInt(split[0]);
						// The id is placed under a folder named by its last two digits. For
						// example, 12345 gives /miniportal/static/lyric/45/12345.xml.
						list.add(String.format("http://%s%s", "music.qq.com", String.format("/miniportal/static/lyric/%d/%d.xml", lrcid % 100, lrcid)));
					} catch (Exception ignored) {}
				}
			}
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Concatenates every TEXT event in document order, including whitespace between tags, and
	 * drops tags and attributes. Returns null when no text is found or parsing fails.
	 */
	private static String parseLrcData(final String xmlContent) {
		try {
			final XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlPullParser.setInput(new StringReader(xmlContent));
			String text = "";
			int eventType = xmlPullParser.getEventType();
			// Not end tag(exit)
			boolean hasMoreEvents;
			if (eventType != XmlPullParser.END_DOCUMENT) hasMoreEvents = true;
			else hasMoreEvents = false;
			// Get xml content
			while (hasMoreEvents) {
				switch (eventType) {
				case XmlPullParser.TEXT:
					text += xmlPullParser.getText();
					break;
				}
				eventType = xmlPullParser.next();
				hasMoreEvents = false;
				// Not end tag(exit)
				if (eventType != XmlPullParser.END_DOCUMENT) hasMoreEvents = true;
			}
			// Empty text becomes null, which makes the caller's new String(lrcText) throw and
			// report failure.
			if (!text.isEmpty()) return text;
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
