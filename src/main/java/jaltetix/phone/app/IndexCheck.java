/*
 * Runs at app start. On API 23 and up it requests storage and location permissions first;
 * otherwise it goes straight to an update check, and the check's callbacks lead to initApp.
 * initApp reads saved preferences, positions the progress widgets and starts copyThread. That
 * thread subscribes to push topics and copies the bundled asset folder into app storage when a
 * copy is needed, then posts numbered messages to the main-thread handler: 1 background image, 2
 * progress tick, 3 show bar, 4 hide spinner, 5 copy failure, 6 done. On message 6 the handler
 * opens the next screen after 500 ms.
 */
package jaltetix.phone.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.gcm.ServerUtilities;
import jaltetix.phone.lbs.KeepSiteSyncTask;
import jaltetix.phone.utils.FileUtils;
import jaltetix.phone.utils.PermissionsChecker;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IndexCheck extends Activity {
	private ProgressBar progressBar;
	private ProgressBar circleProgressBar;
	/**
	 * Denominator for the progress percentage, taken from AppConfig.assetsFileCount in
	 * loadSettings before the copy starts.
	 */
	private int totalFiles;
	/**
	 * Incremented only on the main thread, once per message 2, and each message 2 is one copied
	 * file.
	 */
	private int copiedCount = 0;
	/**
	 * Cleared by copyFile on any failure. Once false, copyAssets skips every remaining file, and
	 * the thread saves COPY_FILE_STATE as true so the next start copies again.
	 */
	private boolean copySucceeded = true;
	/**
	 * Whether the asset copy should run. It is read from prefs (defaulting to true), and the copy
	 * thread can force it to true.
	 */
	private boolean copyFileState;
	private SharedPreferences prefs;
	private String stateKey = "COPY_STATE";
	/**
	 * Version code saved after the last copy decision. It is 0 when nothing is saved, so any
	 * positive version code forces a copy.
	 */
	private int savedAppVersion = 0;
	private Context context;
	/**
	 * Ends up holding the id of the first element child of the last Menu element in the menu
	 * document.
	 */
	String menuId;

	private com.a.a.a.b_2 updateChecker;
	private com.a.a.a.a_2 updateDialog;
	private boolean updatePending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");

		setContentView(R.layout.index_check);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		// 進入app執行項目
		if (Build.VERSION.SDK_INT >= 23) {
			permissionHelper = new PermissionsChecker(this,null);
			String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
			};
			// When this returns true, the update check is left to onRequestPermissionsResult,
			// which runs it only once every requested permission is granted.
			if (!permissionHelper.requestMissingPermissions(PERMISSIONS)) {
				checkUpdate();
			}
		}else {
			checkUpdate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// updatePending is set when the update dialog is shown, and is cleared by its listener or
		// here: the check below sets it again if the update is still offered, and otherwise runs
		// initApp, which must run only once. On each return to this screen, the old check and
		// dialogs are torn down before checking again, so dialogs do not pile up.
		if (updatePending) {
			updatePending = false;
			if (updateChecker.d_3 != null && !updateChecker.d_3.isCancelled()) {
				updateChecker.d_3.cancel(true);
			}
			if (updateDialog.u != null && updateDialog.u.isShowing()) {
				updateDialog.u.dismiss();
			}
			if (updateDialog.v != null && updateDialog.v.isShown()) {
				updateDialog.v.dismiss();
			}
			checkUpdate();
		}
	}

	private void checkUpdate() {
		// Each call replaces the previous checker and its listener, which is why onResume can
		// start a fresh check.
		updateChecker = new com.a.a.a.b_2(IndexCheck.this);
		updateChecker.b = new com.a.a.a.b_2.b_3() {
			@Override
			public void a(com.a.a.a.c.b_2 update, Boolean isUpdateAvailable) {
				new StringBuilder("Latest Version:").append(update.a);
				new StringBuilder("Latest Version Code:").append(String.valueOf(update.b));
				new StringBuilder("Release notes:").append(update.c);
				new StringBuilder("URL:").append(String.valueOf(update.d));
				new StringBuilder("Is update available?").append(Boolean.toString(isUpdateAvailable));
				// While the dialog is up, updatePending stays true, so returning to this screen
				// repeats the check instead of proceeding. The listener set below runs initApp and
				// clears the flag.
				if (isUpdateAvailable) {
					updatePending = true;
					updateDialog = new com.a.a.a.a_2(IndexCheck.this);
					updateDialog.c = com.a.a.a.a.b_2.a;
					updateDialog.j = "新版本更新";
					updateDialog.k_2 = "已有最新版本(" + update.a + ")，建議立即進行更新以確保服務正常運作";
					updateDialog.m = "更新";
					updateDialog.l_2 = "不更新";
					updateDialog.s = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							initApp();
							updatePending = false;
						}
					};
					updateDialog.n = null;
					updateDialog.w = Boolean.FALSE;
					updateDialog.show();
				}else{
					// 進入app執行項目
					initApp();
				}
			}

			// This callback also continues to initApp, so the start does not stall on the update
			// result.
			@Override
			public void a() {
				// 進入app執行項目
				initApp();
			}
		};
		updateChecker.a();
	}

	protected final void initApp(){
		// read CopyFileState
		prefs = this.getSharedPreferences("USER_SETTING", MODE_PRIVATE);
		copyFileState = prefs.getBoolean("COPY_FILE_STATE", true);
		AppConfig.logDebug("recordCopyFileState:" + copyFileState);
		copyFileState = prefs.getBoolean("COPY_FILE_STATE", true);
		// On a failed package lookup AppConfig.appVersion keeps whatever value it had.
		try {
			AppConfig.appVersion = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String assets =getApplicationContext().getString(R.string.assets_folder);
		// Widget placement is adjusted only for the gip_sef asset folder; other folders keep the
		// layout as inflated.
		if (assets.equalsIgnoreCase("gip_sef")) {
			DisplayMetrics mDisplayMetrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
			int screenHeight = mDisplayMetrics.heightPixels;
			int screenWidth = mDisplayMetrics.widthPixels;
			// For a 1920-pixel-high screen, 1920 / 2.77 = 693.1, which rounds to a 693-pixel top
			// margin.
			int marginTop = (int) Math.round(screenHeight / 2.77);

			// A pending copy places the bar and hides the spinner; otherwise the spinner sits 20
			// pixels higher with the text below it. The thread can still force a copy later, and
			// messages 3 and 4 then show the bar and hide the spinner anyway.
			if (copyFileState) {
				// a.2 進度條動畫
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
				layoutParams.setMargins(0, marginTop, 0, 0);
				progressBar.setLayoutParams(layoutParams);
				// 隱藏載入
				ProgressBar loading_spinner = (ProgressBar) findViewById(R.id.progress_circle_bar);
				loading_spinner.setVisibility(View.INVISIBLE);
			} else {
				// b.1 loading slide
				ProgressBar loading_spinner = (ProgressBar) findViewById(R.id.progress_circle_bar);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loading_spinner.getLayoutParams();
				layoutParams.setMargins(0, marginTop - 20, 0, 0);
				loading_spinner.setLayoutParams(layoutParams);

				// b.2 客戶敘述
				TextView tv_showText = (TextView) findViewById(R.id.progress_bar_text);
				RelativeLayout.LayoutParams tv_RLayoutParams = (RelativeLayout.LayoutParams) tv_showText.getLayoutParams();
				tv_RLayoutParams.addRule(RelativeLayout.BELOW, R.id.progress_circle_bar);
				tv_showText.setLayoutParams(tv_RLayoutParams);
			}
		}

		// Read here on the main thread before copyThread starts, because the thread compares it
		// against the current version code.
		savedAppVersion = prefs.getInt("APP_VERSION", 0);
		AppConfig.logDebug("version:" + savedAppVersion);

		// The background thread and the handler both use this field, so it must be set before
		// copyThread starts.
		context = this;

		// Fills totalFiles and AppConfig before the thread can send any progress ticks.
		loadSettings();

		AppConfig.logDebug("" + AppConfig.screenHeight);
		AppConfig.logDebug("" + AppConfig.screenWidth);
		// copy assets folder in background

		copyThread.start();

		// 更新keepSite
		if (AppConfig.isNetworkAvailable(this) && getResources().getString(R.string.isOpenLBS).equalsIgnoreCase("true")) {
			// Kept in a field because KeepSiteSyncListener reads status and branches from
			// activity.keepSiteLoader when the task finishes.
			keepSiteLoader = new KeepSiteSyncTask(IndexCheck.this);
			keepSiteLoader.listeners.add(new KeepSiteSyncListener(this));
			keepSiteLoader.execute();
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			me.leolin.shortcutbadger.ShortcutBadger.removeCount(IndexCheck.this);
		}

		// logAPPLogin促活
		GipApplication.getInstance().logAPPLogin();

		// 推播設定
		GipApplication.getInstance().setBookPickup();
	}

	/**
	 * Runs once in initApp and again on message 6, so AppConfig and totalFiles are read again
	 * after the files are in place.
	 */
	private void loadSettings() {
		// Screen size is stored before AppConfig.initialize runs.
		saveScreenSize();
		AppConfig.initialize(this);
		totalFiles = AppConfig.assetsFileCount;
	}

	/**
	 * A single Thread created with the activity can be started only once, which is one reason
	 * initApp must not run twice on the same instance.
	 */
	private Thread copyThread = new Thread(new Runnable() {
		public void run() {
			try {
				// Views can only be touched on the main thread, so this thread asks the handler to
				// set the background image.
				Message showBgMsg = new Message();
				showBgMsg.what = 1;
				handler.sendMessage(showBgMsg);
				//google推播訂閱、訂閱主題
				if(AppConfig.openFcm){
					String all_devices_channel = getString(R.string.all_devices_channel);
					FirebaseMessaging.getInstance().subscribeToTopic(all_devices_channel);
					new StringBuilder("FCM Channel:").append(all_devices_channel).append(",token: ").append(FirebaseInstanceId.getInstance().e());
					// keeps the token under gcmTokenId and registers it with the push server
					ServerUtilities.register(context, FirebaseInstanceId.getInstance().e());
				}

				SystemClock.sleep(1000);

				// Without mounted storage nothing is copied and COPY_FILE_STATE is left unchanged,
				// but message 6 is still sent so the start moves on.
				if (AppConfig.isSdCardMounted()) {
					// sdcard exists
					AppConfig.logDebug("start");

					AppConfig.logDebug("" + totalFiles);
					String dataDirPath = FileUtils.getDataDirPath(context);
					File www = new File(dataDirPath);

					// The spinner is hidden before the copy decision, whichever way that decision
					// goes.
					Message hideCircleMsg = new Message();
					hideCircleMsg.what = 4;
					handler.sendMessage(hideCircleMsg);

					// 沒有資料夾時新複製
					if (!www.isDirectory()) {
						copyFileState = true;
					}

					// 版本不一樣檔案重新複製
					if (savedAppVersion < AppConfig.getVersionCode(context)) {
						copyFileState = true;
						prefs
								.edit()
								.putInt("APP_VERSION",
										AppConfig.getVersionCode(context))
								.commit();
					}

					// 刪除資料夾
					if (getString(R.string.delete_folder).equals("true")) {
						if (www.isDirectory()) {
							boolean result = FileUtils.deleteRecursively(www);
							AppConfig.logDebug(String.valueOf(result));
						}
						copyFileState = true;
					}

					// 複製程續
					if (copyFileState) {
						Message startCopyMsg = new Message();
						startCopyMsg.what = 3;
						handler.sendMessage(startCopyMsg);

						copyAssets(AppConfig.appFolderName);
						if (context.getResources().getBoolean(R.bool.should_display_guide))
							AppConfig.showGuide = true;
					}
					// copySucceeded is still true when no copy ran, so in that case the saved flag
					// also becomes false.
					if (copySucceeded) {
						prefs.edit().putBoolean("COPY_FILE_STATE", false).commit();
					} else {
						prefs.edit().putBoolean("COPY_FILE_STATE", true).commit();
					}
					AppConfig.logDebug("end");
					String filename = dataDirPath + "/" + ".Nomedia";
					FileOutputStream outputStream2 = new FileOutputStream(
							filename);
					byte[] dataa = new byte[]{(byte) 32};
					outputStream2.write(dataa, 0, dataa.length);
					outputStream2.flush();
					outputStream2.close();
				}
				Message doneMsg = new Message();
				doneMsg.what = 6;
				handler.sendMessage(doneMsg);
			} catch (Exception e) {
				e.printStackTrace();
				Message doneMsg = new Message();
				doneMsg.what = 6;
				handler.sendMessage(doneMsg);
			}
		}
	});

	/**
	 * Created during field initialization on the main thread, so messages from copyThread are
	 * handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					((ImageView) findViewById(R.id.bg)).setImageDrawable(AppConfig
							.loadDrawable(context, "images/bg01.png"));
					break;
				case 2:
					copiedCount++;
					int countLeft = totalFiles;
					// Example: with 250 files and 50 copied, 50 * 100 / 250 = 20 percent.
					int percentage = (copiedCount * 100) / countLeft;
					progressBar.setProgress(percentage);
					AppConfig.logDebug(copiedCount + "," + percentage);
					break;
				case 3:
					// a.2 進度條動畫
					progressBar = (ProgressBar) findViewById(R.id.progress_bar);
					progressBar.setVisibility(View.VISIBLE);
					// copiedCount is a raw count, not a percentage. It is normally 0 here because
					// no tick comes before message 3.
					progressBar.setProgress(copiedCount);
					break;
				case 4:
					// b.1 loading drawable
					circleProgressBar = (ProgressBar) findViewById(R.id.progress_circle_bar);
					circleProgressBar.setVisibility(View.INVISIBLE);
					break;
				// Sent once for each failed file. It saves the flag as true at once, so a retry
				// happens even if the process ends before the thread finishes.
				case 5:
					AppConfig.logDebug("!false");
					prefs.edit().putBoolean("COPY_FILE_STATE", true).commit();
					AppConfig.showToast(context, getString(R.string.sdcard_no_space));
					break;
				case 6:
					loadSettings();

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							// Back during the start finishes this screen: nothing opens then.
							if (isFinishing()) return;
							MenuXmlLoader loader = MenuXmlLoader.getInstance();
							Element doc = loader.loadDocument(getApplicationContext());

							AppConfig2 config2 = AppConfig2.getInstance();
							AppConfig.logDebug(config2.indexFirst + "");
							// indexFirst chooses between IndexPage and the menu path that leads to
							// MainTabActivity or Guide.
							if (config2.indexFirst == false) {
								AppConfig.logDebug("false");

								menuId = null;
								NodeList menuList = doc.getElementsByTagName("Menu");
								for (int i = 0; i < menuList.getLength(); i++) {
									Node menu = menuList.item(i);
									NodeList menuElements = menu.getChildNodes();
									// Only the first element child of each Menu is taken; text and
									// comment nodes are skipped. For children text, Item id="a",
									// Item id="b", the result is "a".
									for (int j = 0; j < menuElements.getLength(); j++) {
										Node element = menuElements.item(j);
										if (element.getNodeType() == Node.ELEMENT_NODE) {
											Element el = (Element) element;
											menuId = el.getAttribute("id");
											break;
										}
									}
								}
								String id = menuId;
								Intent intent;
								// A start with the "notification" action forwards TARGET_ID,
								// TARGET_TYPE and MESSAGE under the NOTIFICATION action. Otherwise
								// a plain intent is used.
								if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("notification")) {
									intent = new Intent("NOTIFICATION");
									intent.putExtra("TARGET_ID", getIntent().getStringExtra("TARGET_ID"));
									intent.putExtra("TARGET_TYPE", getIntent().getStringExtra("TARGET_TYPE"));
									intent.putExtra("MESSAGE", getIntent().getStringExtra("MESSAGE"));
								} else {
									intent = new Intent();
								}

								Bundle extras = new Bundle();
								extras.putString("id", id);
								extras.putInt("position", 0);
								try {
									// showGuide is set by the copy thread only when a copy ran and
									// should_display_guide is true. Guide then receives the name
									// of the screen to open next.
									if (AppConfig.showGuide) {
										extras.putString("StartActivity",
												"MainTabActivity");
										intent.putExtras(extras);
										intent.setClass(IndexCheck.this,
												Guide.class);
										startActivity(intent);
										finish();
									} else {
										intent.putExtras(extras);
										intent.setClass(IndexCheck.this,
												MainTabActivity.class);
										startActivity(intent);
										finish();
									}
								} catch (Exception e) {
									new StringBuilder("exception @ gotoMainActivity:").append(e.getLocalizedMessage());
								}
							} else {
								AppConfig.logDebug("true");
								Intent intent = new Intent();
								intent.setClass(IndexCheck.this, IndexPage.class);
								startActivity(intent);
								finish();
							}
						}
					}, 500);
					break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppConfig.logDebug("onDestroy");
		cancelCopyTask();
	}

	/**
	 * Stores the display size in pixels in AppConfig for later screens.
	 */
	private void saveScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppConfig.screenHeight = metrics.heightPixels;// 高度 - 物理像素
		AppConfig.screenWidth = metrics.widthPixels;// 寬度 - 物理像素
	}

	/**
	 * Walks the asset tree recursively. A path whose listing is empty is treated as a file and
	 * copied; any other path becomes a folder that gets its children and a .nomedia marker, which
	 * tells the media scanner to skip it. Paths are appended to getFilesDirPath with no separator,
	 * so that path must end in one.
	 */
	private void copyAssets(String path) {
		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		try {

			assets = assetManager.list(path);
			if (assets.length == 0) {
				AppConfig.logDebug(path);
				File dir = new File(FileUtils.getFilesDirPath(IndexCheck.this) + path);
				// After the first failure no further file is written.
				if (copySucceeded) {
					if (dir.isFile()) {
						dir.delete();
					}
					copyFile(path);
				}
			} else {
				String fullPath = FileUtils.getFilesDirPath(IndexCheck.this) + path;

				File dir = new File(fullPath);
				if (!dir.exists())
					dir.mkdir();
				for (int i = 0; i < assets.length; ++i) {
					if (copySucceeded) {
						copyAssets(path + "/" + assets[i]);
					}
				}
				try {
					String filename = fullPath + "/" + ".nomedia";
					FileOutputStream outputStream2 = new FileOutputStream(
							filename);
					byte[] data = new byte[]{(byte) 32};
					outputStream2.write(data, 0, data.length);
					outputStream2.flush();
					outputStream2.close();
				} catch (Exception e1) {
					new StringBuilder("write nomedia file error:").append(e1.getLocalizedMessage());
				}

				File myFile = this.getFileStreamPath("test.txt");

				if (!myFile.exists()) {

					myFile.createNewFile();

				}
			}
		} catch (IOException ex) {
			// List and folder errors show the message and return without clearing copySucceeded.
			AppConfig.showToast(context, ex.getMessage());
			AppConfig.logDebug("I/O Exception:" + ex);
		}

	}

	/**
	 * Streams one asset in 1 KB chunks to the same relative path under the files folder. Success
	 * sends one progress tick; any failure clears copySucceeded and sends message 5.
	 */
	private void copyFile(String filename) {
		AssetManager assetManager = this.getAssets();

		InputStream in = null;
		OutputStream out = null;

		try {
			in = assetManager.open(filename);

			String newFileName = FileUtils.getFilesDirPath(IndexCheck.this) + filename;
			// Creates the missing parent folders so that opening the output file does not fail.
			new File(newFileName).getParentFile().mkdirs();

			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			// write the output file

			out.flush();
			out.close();
			out = null;

			Message progressMsg = new Message();
			progressMsg.what = 2;
			handler.sendMessage(progressMsg);

		} catch (Exception ex) {

			copySucceeded = false;
			Message errorMsg = new Message();
			errorMsg.what = 5;
			handler.sendMessage(errorMsg);
			AppConfig.logDebug("Exception:" + ex.getMessage());
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				AppConfig.logDebug("onKeyDown");
				finish();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		AppConfig.logDebug("finish");
		super.finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelCopyTask();
	}

	private void cancelCopyTask() {
		handler.removeCallbacks(copyThread);
	}

	/**
	 * Package-private so that KeepSiteSyncListener can read the task's results.
	 */
	KeepSiteSyncTask keepSiteLoader;
	private PermissionsChecker permissionHelper;


	// 被拒絕顯示訊息
	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		// request code used by PermissionsChecker
		if (requestCode == 1) {
			// When every requested permission was granted, the start continues with the update
			// check.
			if(!permissionHelper.hasUngrantedPermissions(permissions,grantResults)){
				checkUpdate();
				return;
			}
			// Otherwise a message is shown whose only button ends the whole process, so the app
			// never runs without these permissions.
			new AlertDialog.Builder(IndexCheck.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage("請先提供權限才能使用App完整功能").setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					android.os.Process.killProcess(android.os.Process.myPid());   //獲取PID
				}
			}).show();
		}
	}

}
