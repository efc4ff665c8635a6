/*
 * Checks and downloads a list of game data files, answering each request through PluginUtils
 * result callbacks and reporting progress as events on the Cocos2d-x GL thread. A command with
 * rtype 1 records the target directory and file list, then CheckerTask hashes each file on a
 * background thread and marks missing or mismatched ones for download. A later rtype 2 command
 * sends the marked .obb files to the Google expansion downloader and the rest to
 * SelfDownloadService. Each downloader, when done, triggers a recheck that restarts it, waits for
 * the other, or returns the verified files. curRequestCode stays set while a request runs, so only
 * one command is served at a time.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.coz2.DownloadService.DownloaderFile;
import com.velverel.plugin.coz2.DownloadService.GpDownloaderService;
import com.velverel.plugin.coz2.DownloadService.SelfDownloadService;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the IDownloaderClient whose callbacks the stub made in startGoogleService
 * delivers.
 */
public class PluginFileDownloader implements InterfacePlugin, IDownloaderClient {

	private static final String TAG_FILE_DOWNLOADER = "PluginFileDownloader";
	/**
	 * Created on the first start of SelfDownloadService; after that, onLifeCycle registers it on
	 * Start and unregisters it on Stop.
	 */
	private SelfServiceReceiver mReceiver;

	/**
	 * Turns progress and error broadcasts from SelfDownloadService into game events, a recheck or
	 * a failed result.
	 */
	private class SelfServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS)) {
				int dtotal = intent.getIntExtra("total", 0);
				int dfinish = intent.getIntExtra("finish",0);
				// Bytes outside the service's own total count as already finished. Example:
				// totalDownloadSize 1000, broadcast total 600 and finish 200 give 1000 - 600 + 200
				// = 600.
				finishDownloadSize = totalDownloadSize - dtotal + dfinish;
				
				// The event carries the combined totals of both downloaders, so one progress value
				// covers the Google and the self download together.
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						JSONObject json = new JSONObject();
						try {
							json.put("total", totalDownloadSize + totalGoogleSize);
							json.put("finish", finishDownloadSize + finishGoogleSize);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						VelverelActivity.sendEvent(5, 4, json.toString());
					}
				});

				// service end
				if (finishDownloadSize == totalDownloadSize) {
					// Once the computed finish reaches the total, the service is stopped and only
					// the non-.obb files are verified; any restart is left to the recheck.
					Intent fileIntent = new Intent();
					String packageName = mContext.getPackageName();
					String className = SelfDownloadService.class.getName();
					fileIntent.setClassName(packageName, className);
					mContext.stopService(fileIntent);
					recheckDownloadResults(false);
				}
			} else if (intent.getAction().equals(SelfDownloadService.ACTION_DOWNLOAD_ERROR)) {
				// An error ends the request as failed and clears the started flag so a later
				// request can start the service again; the receiver stays registered.
				PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, intent.getStringExtra("reason"));
				selfServiceStarted = false;
				curRequestCode = -1;
			}
		
		}
	}

	/**
	 * Files of the current request, rebuilt by each rtype 1 command; CheckerTask appends
	 * configured and found package files, and checks and rechecks move each file's state.
	 */
	private ArrayList<DownloaderFile> _allDownloadFiles = new ArrayList<DownloaderFile>();
	/**
	 * Files given through changeConfigs; they join each check unless the request already names the
	 * same file.
	 */
	private ArrayList<DownloaderFile> _innerDownloadFiles = new ArrayList<DownloaderFile>();

	/**
	 * Request being served, or -1 when idle; sendCommand refuses new commands while it is zero or
	 * above.
	 */
	private int curRequestCode = -1;

	private Activity mContext = null;
	/**
	 * Target directory from the last rtype 1 command, always ending in a separator; plain file
	 * names resolve against it.
	 */
	private String _myFilePath;

	/**
	 * Takes the main activity held by PluginUtils, which then serves as context for services,
	 * receivers and path lookups.
	 */
	public PluginFileDownloader() {
		mContext = PluginUtils.getInstance().getMainActivity();
	}

	@Override
	public int getPluginFunc() {
		return 16;
	}

	@Override
	public String getPluginInfo() {
		return "Our download plugin; code by robin.";
	}

	/**
	 * Each "files" entry is a four-element array whose first item is the file name, as with the
	 * entries CheckerTask builds; entries are appended, never replaced. A "secret" string goes to
	 * the Google downloader service as its public key.
	 */
	@Override
	public void changeConfigs(JSONObject params) {
		if (params.has("files")) {
			JSONArray files = params.optJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				JSONArray df = files.optJSONArray(i);
				DownloaderFile newDf = new DownloaderFile(df.optString(0), df.optString(1), df.optString(2), df.optInt(3));
				_innerDownloadFiles.add(newDf);
			}
		}
		if (params.has("secret")) {
			GpDownloaderService.setBase64PublicKey(params.optString("secret"));
		}
	}

	@Override
	public void setDebugMode(boolean debug) {
	}

	/**
	 * A busy plugin answers the new request code with result 2 at once and leaves the running
	 * request alone. Only func 4 is served.
	 */
	@Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		if (curRequestCode >= 0) {
			// busy
			PluginUtils.onPluginResultAsync(requestCode, 2, null);
			return;
		}
		if (func == 4) {
			// Claimed before the work starts, so an overlapping command is refused until a result
			// clears it.
			curRequestCode = requestCode;
			int rtype = params.optInt("rtype");
			if (rtype == 1) {
				_myFilePath = params.optString("path");
				if (!_myFilePath.endsWith(File.separator)) {
					_myFilePath = _myFilePath + File.separator;
				}
				JSONArray toDownloadFiles = params.optJSONArray("files");
				// The list is rebuilt for each check, so states from an earlier request are
				// dropped; configured files are added back by CheckerTask.
				_allDownloadFiles.clear();
				for (int i = 0; i < toDownloadFiles.length(); i++) {
					JSONArray df = toDownloadFiles.optJSONArray(i);
					DownloaderFile newDf = new DownloaderFile(df.optString(0), df.optString(1), df.optString(2), df.optInt(3));
					_allDownloadFiles.add(newDf);
				}

				// The check runs off the calling thread and posts the result itself.
				new CheckerTask().execute();
			} else if (rtype == 2) {
				// This branch works on the states left by the last check, so it needs a preceding
				// rtype 1 command.
				boolean needGoogleDownload = false;
				boolean needOurDownload = false;
				for (DownloaderFile f : _allDownloadFiles) {
					// State 1 marks a file to fetch: .obb files go to the Google downloader, all
					// others to SelfDownloadService. State -1 files are deleted where they would
					// be saved.
					if (f.getState() == 1) {
						if (f.getFileName().endsWith(".obb")) {
							needGoogleDownload = true;
						} else {
							needOurDownload = true;
						}
					} else if (f.getState() == -1) {
						String filePath = getFilePath(f.getFileName());
						File fileForNewFile = new File(filePath);
						if (fileForNewFile.exists()) {
							fileForNewFile.delete();
						}
					}
				}

				if (needGoogleDownload) {
					startGoogleService();
				}
				if (needOurDownload) {
					startOurService();
				}

				// With nothing to fetch the verified files are returned at once; otherwise event
				// 5,3 with "0" is sent and progress events follow.
				if (!needGoogleDownload && !needOurDownload) {
					returnOkFiles();
				} else {
					VelverelActivity.sendEvent(5, 3, "0");
				}
			}
		}
	}

	/**
	 * Called when one downloader reports it is done, with isGoogle telling which. Each state-1
	 * file of that downloader is hashed again and set to 0 when it matches; a missing or bad one
	 * calls for a restart, and a file of the other downloader keeps the request open. Example:
	 * with a pending .obb and data2.pkg, a Google report verifies the .obb but waits; the later
	 * self-service report verifies data2.pkg and, with nothing left, returns the files.
	 */
	private void recheckDownloadResults(boolean isGoogle) {
		boolean notAllOk = false;
		boolean needRestart = false;
		for (DownloaderFile f : _allDownloadFiles) {
			if (f.getState() == 1) {
				String filePath = getFilePath(f.getFileName());
				if (f.getFileName().endsWith(".obb") == isGoogle) {
					File fileForNewFile = new File(filePath);
					if (fileForNewFile.exists()) {
						if (DownloaderFile.md5sum(filePath).equals(f.getMd5())) {
							f.setState(0);
						} else {
							notAllOk = true;
							needRestart = true;
						}
					} else {
						notAllOk = true;
						needRestart = true;
					}
				} else {
					// still pending in the other downloader
					notAllOk = true;
				}
			}
		}
		// The downloader that reported is done, so its started flag is cleared (before a restart,
		// too), because the start methods do nothing while the flag is set.
		if (needRestart && isGoogle && !googleServiceStarted) {
			// The Google service was not started, as it found nothing to fetch: starting it again
			// would only find the same, so the request fails.
			PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, "Error");
			curRequestCode = -1;
		} else if (needRestart) {
			// missing or broken files: download them again
			if (isGoogle) {
				googleServiceStarted = false;
				startGoogleService();
			} else {
				selfServiceStarted = false;
				startOurService();
			}
		} else if (isGoogle) {
			googleServiceStarted = false;
		} else {
			selfServiceStarted = false;
		}
		// Results go out only when no file is left in state 1 for either downloader.
		if (!notAllOk) {
			returnOkFiles();
		}
	}

	/**
	 * Sends every state-0 file as a success and ends the request. .obb and patch*.pkg files are
	 * given as full paths, as they live in the expansion folder; other files by bare name. A JSON
	 * error ends the request as failed instead.
	 */
	private void returnOkFiles() {
		try {
			JSONObject result = new JSONObject();
			JSONArray okFiles = new JSONArray();
			for (DownloaderFile f : _allDownloadFiles) {
				if (f.getState() == 0)
				{
					String fname = f.getFileName();
					if (fname.endsWith(".obb") || (fname.startsWith("patch") && fname.endsWith(".pkg"))) {
						okFiles.put(getFilePath(fname));
					} else {
						okFiles.put(fname);
					}
				}
			}
			result.put("okFiles", okFiles);
			PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, result.toString());
			curRequestCode = -1;
		} catch (JSONException e) {
			e.printStackTrace();
			PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, null);
			curRequestCode = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
		switch (lifeCycle) {
		case Start:
			// The stub is only reconnected if its download was started, so Start and Stop stay
			// paired with the same flag; the receiver, once made, is registered while the activity
			// is started, since its flag can clear in between.
			if (googleServiceStarted && mDownloaderClientStub != null) {
				mDownloaderClientStub.connect(mContext);
			}
			if (mReceiver != null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS);
				filter.addAction(SelfDownloadService.ACTION_DOWNLOAD_ERROR);
				mContext.registerReceiver(mReceiver, filter);
			}
			break;
		case Stop:
			if (googleServiceStarted && mDownloaderClientStub != null) {
				mDownloaderClientStub.disconnect(mContext);
			}
			if (mReceiver != null) {
				mContext.unregisterReceiver(mReceiver);
			}
			break;
		case Destroy:
			// A stub left bound after its flag cleared (a finished or failed download) is
			// released here.
			if (mDownloaderClientStub != null) {
				mDownloaderClientStub.disconnect(mContext);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Set while the matching downloader runs; the start methods do nothing while it is set, and
	 * rechecks and error paths clear it.
	 */
	private boolean googleServiceStarted = false;
	private boolean selfServiceStarted = false;

	// Get Google store file path, if outer file return current. 
	private String getFilePath(String fileName) {
		// An .obb name is split on dots: a first part of "main" picks the main expansion file, any
		// other the patch file, and the second part must parse as the version. Example:
		// "main.12.com.game.obb" gives main, version 12, and the file name the library builds in
		// its save folder. A name without a numeric second part throws NumberFormatException.
		if (fileName.endsWith(".obb")) {
			String[] seqs = fileName.split("\\.");
			boolean isMain = seqs[0].equals("main");
			int version = Integer.parseInt(seqs[1]);
			String ret = Helpers.getExpansionAPKFileName(mContext, isMain, version);
			return Helpers.generateSaveFileName(mContext, ret);
		} else if (fileName.startsWith("patch") && fileName.endsWith(".pkg")) {
			// patch*.pkg files sit in the expansion save folder beside the .obb files.
			return Helpers.getSaveFilePath(mContext)+File.separator+fileName;
		} else {
			// Other files depend on _myFilePath having been set by an rtype 1 command.
			return _myFilePath + fileName;
		}
	}

	/**
	 * Runs on the UI thread and does nothing while the Google service counts as started. The
	 * notification intent reopens this activity with the launch intent's action and categories.
	 */
	private void startGoogleService() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!googleServiceStarted) {
					try {
						Intent launchIntent = mContext.getIntent();
						Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
						intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
						if (launchIntent.getCategories() != null) {
							for (String category : launchIntent.getCategories()) {
								intentToLaunchThisActivityFromNotification.addCategory(category);
							}
						}

						// Build PendingIntent used to open this activity from
						// Notification
						PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
								intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
						// Request to start the download
						int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext,
								pendingIntent, GpDownloaderService.class);

						// A result of zero means no download is needed, so the service does not
						// count as started and the files are checked at once rather than waiting
						// for progress callbacks; otherwise it counts as started until a recheck
						// or error clears it.
						if (startResult != 0) {
							googleServiceStarted = true;
							// The stub is made and connected once; later starts reuse it, and
							// onLifeCycle reconnects or releases it.
							if (mDownloaderClientStub == null) {
								mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(PluginFileDownloader.this,
										GpDownloaderService.class);
								mDownloaderClientStub.connect(mContext);
							}
						} else {
							recheckDownloadResults(true);
						}
					} catch (PackageManager.NameNotFoundException e) {
						// A lookup failure is only printed, leaving the started flag clear.
						e.printStackTrace();
					}
				}
			}
		});

	}

	/** google download, Used to bind to the service after creating the stub. */
	private IStub mDownloaderClientStub = null;
	/**
	 * Used in google download to communicate with service. Set to null if we
	 * are not bound to the Service.
	 */
	private IDownloaderService mRemoteService = null;

	/**
	 * Called once the stub binds; the proxy is handed the stub's messenger so the service can send
	 * state and progress callbacks to this object.
	 */
	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	/**
	 * State 5 verifies the .obb files through the Google recheck; states 15 to 19 fail the request
	 * and clear the flag. Other states are ignored.
	 */
	@Override
	public void onDownloadStateChanged(int newState) {
		switch (newState) {
		case 5:
			recheckDownloadResults(true);
			break;
		case 19:
		case 18:
		case 17:
		case 16:
		case 15:
			PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultFail, "Error");
			curRequestCode = -1;
			googleServiceStarted = false;
			break;
		}
	}

	/**
	 * Byte totals set by CheckerTask from the state-1 files, split by downloader; progress
	 * callbacks update the finish values, and all four feed the combined progress event.
	 */
	private int totalDownloadSize = 0;
	private int totalGoogleSize = 0;
	private int finishDownloadSize = 0;
	private int finishGoogleSize = 0;

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// As with the self service, bytes outside the service's total count as done. Example:
		// totalGoogleSize 500, service total 300 and progress 100 give 100 + 200 = 300.
		int serviceTotal = (int) progress.mOverallTotal;
		finishGoogleSize = (int) progress.mOverallProgress + (totalGoogleSize - serviceTotal);

		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("total", totalDownloadSize + totalGoogleSize);
					json.put("finish", finishDownloadSize + finishGoogleSize);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				VelverelActivity.sendEvent(5, 4, json.toString());
			}
		});
	}

	/**
	 * Runs on the UI thread and does nothing while the self service counts as started. Each
	 * state-1 non-.obb file goes to the service as a JSON array of resolved path, download URL,
	 * MD5 and size.
	 */
	private void startOurService() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!selfServiceStarted) {
					Intent launchIntent = mContext.getIntent();
					Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
					intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
					if (launchIntent.getCategories() != null) {
						for (String category : launchIntent.getCategories()) {
							intentToLaunchThisActivityFromNotification.addCategory(category);
						}
					}

					// Build PendingIntent used to open this activity from
					// Notification
					PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
							intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
					
					Intent fileIntent = new Intent();
					String packageName = mContext.getPackageName();
					String className = SelfDownloadService.class.getName();
					
					fileIntent.setClassName(packageName, className);
					fileIntent.putExtra(SelfDownloadService.EXTRA_PENDING_INTENT, pendingIntent);
					JSONArray farray = new JSONArray();
					for (DownloaderFile f : _allDownloadFiles) {
						if (f.getState() == 1 && !f.getFileName().endsWith(".obb")) {
							JSONArray fitem = new JSONArray();
							fitem.put(getFilePath(f.getFileName()));
							fitem.put(f.getDownloadUrl());
							fitem.put(f.getMd5());
							fitem.put(f.getFileSize());
							farray.put(fitem);
						}
					}
					fileIntent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_FILES, farray.toString());
					fileIntent.setAction(SelfDownloadService.ACTION_DOWNLOAD_UPDATE);
					// A null component is only logged; the flag is still set, so later starts are
					// skipped until a broadcast or recheck clears it.
					ComponentName c = mContext.startService(fileIntent);
					if (c == null) {
						MoYuLog.i("start service error!");
					}
					selfServiceStarted = true;
					// The receiver is made and registered once here; lifecycle Start and Stop
					// handle it after that.
					if (mReceiver == null) {
						mReceiver = new SelfServiceReceiver();
						IntentFilter filter = new IntentFilter();
						filter.addAction(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS);
						filter.addAction(SelfDownloadService.ACTION_DOWNLOAD_ERROR);
						mContext.registerReceiver(mReceiver, filter);
					}
				}
			}
		});
	}

	/**
	 * Hashes the files in doInBackground and posts percent progress through onProgressUpdate.
	 */
	private class CheckerTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			int checkedSize = 0;
			// One step per listed file plus one for the package scan. Example: 3 request files and
			// 1 configured file give 5 steps, so the first file publishes 1 * 100 / 5 = 20.
			int totalSize = _allDownloadFiles.size() + _innerDownloadFiles.size() + 1;
			// Maps names seen so far to 1 for a match, 3 for a file to fetch and 2 for a found
			// package, so later lists skip names already checked.
			HashMap<String, Integer> fileState = new HashMap<String, Integer>();
			
			for (DownloaderFile f : _allDownloadFiles) {
                String filePath = getFilePath(f.getFileName());
                File fileForNewFile = new File(filePath);
                if (fileForNewFile.exists()) {
                    if (DownloaderFile.md5sum(filePath).equals(f.getMd5())) {
                    	fileState.put(f.getFileName(), 1);
                    } else {
                    	fileState.put(f.getFileName(), 3);
                    	f.setState(1);
                    }
                } else {
                	fileState.put(f.getFileName(), 3);
                	f.setState(1);
                }
				checkedSize++;
				publishProgress((checkedSize * 100 / totalSize));
			}
			for (DownloaderFile f : _innerDownloadFiles) {
                // A configured file the request already names is skipped but still counts as a
                // step.
                if (!fileState.containsKey(f.getFileName())){
                    String filePath = getFilePath(f.getFileName());
                    File fileForNewFile = new File(filePath);
                    if (fileForNewFile.exists()) {
                        if (DownloaderFile.md5sum(filePath).equals(f.getMd5())) {
                        	fileState.put(f.getFileName(), 1);
                        } else {
                        	fileState.put(f.getFileName(), 3);
                            f.setState(1);
                        }
                    } else {
                    	fileState.put(f.getFileName(), 3);
                        f.setState(1);
                    }
                    _allDownloadFiles.add(f);
                }
				checkedSize++;
				publishProgress((checkedSize * 100 / totalSize));
            }
			//data*.pkg
			for ( int i = 6; i <= 50; i++ ) {
				String pkgName = String.format(Locale.US, "data%d.pkg", i);
				if (!fileState.containsKey(pkgName)){
                    String filePath = getFilePath(pkgName);
                    File fileForNewFile = new File(filePath);
                    if ( fileForNewFile.exists() ) {
						fileState.put(pkgName, 2);
						// Existing data6.pkg to data50.pkg files not named so far are added with
						// null URL and MD5 and size 0, so they show up in the result.
						DownloaderFile newDf = new DownloaderFile(pkgName, null, null, 0);
						_allDownloadFiles.add(newDf);
                    }
                }
			}
			checkedSize++;
			publishProgress(100);
			JSONObject result = new JSONObject();
			try {
				JSONArray files = new JSONArray();
				JSONArray okFiles = new JSONArray();
				// Totals are rebuilt here from the state-1 files and later give the progress
				// events their base.
				totalDownloadSize = 0;
				totalGoogleSize = 0;
				for (DownloaderFile f : _allDownloadFiles) {
					String fname = f.getFileName();
					if (f.getState() != 0) {
						files.put(fname);
					}
					else {
						if (fname.endsWith(".obb") || (fname.startsWith("patch") && fname.endsWith(".pkg"))) {
							okFiles.put(getFilePath(fname));
						} else {
							okFiles.put(fname);
						}
					}
					
					if (f.getState() == 1) {
						if (f.getFileName().endsWith(".obb")) {
							totalGoogleSize += f.getFileSize();
						} else {
							totalDownloadSize += f.getFileSize();
						}
					}
					
				}
				// If anything is pending, the reply lists the names of files not in state 0;
				// otherwise it lists the ok files in the same form returnOkFiles uses.
				if (totalDownloadSize + totalGoogleSize > 0 || files.length() > 0) {
					result.put("downloadSize", totalDownloadSize + totalGoogleSize);
					result.put("files", files);
				} else {
					result.put("downloadSize", 0);
					result.put("okFiles", okFiles);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The result is sent from the background thread and frees the plugin for the next
			// command; a JSON error still reports success with whatever was filled in.
			PluginUtils.onPluginResultAsync(curRequestCode, ResultType.eResultSuccess, result.toString());
			curRequestCode = -1;

			return null;
		}

		/**
		 * Runs on the UI thread and forwards each percent to the game as event 5,3 on the GL
		 * thread.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			final Integer progress = values[0];

			Cocos2dxHelper.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					VelverelActivity.sendEvent(5, 3, progress.toString());
				}

			});

		}
	}

	 
}
