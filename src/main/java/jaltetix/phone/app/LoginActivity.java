/*
 * Login screen. It reads the server path from the launching intent's extras and prefills the
 * account and password fields when an encrypted saved file exists in the app's files directory. On
 * submit it runs a LoginSynchronizeTask against AppConfig.dataSource plus that path. When the task
 * finishes logged in, it opens IndexPage, first showing a greeting dialog if the session holds an
 * alert message, and finishes itself. The task is cancelled when the activity stops or is
 * destroyed.
 */
package jaltetix.phone.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.task.LoginSynchronizeTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.FileCrypto;

import java.io.File;

public class LoginActivity extends Activity {
	private CheckBox keepLoginBox;
	private String savedFileName = "tmp.data";
	private String savedFilePath;
	private LoginSynchronizeTask loginTask;
	private String serverPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// The launching intent must carry extras, since b is used without a null check.
		serverPath = (String) b.get(AppConfig.actionAttr);
		// 載入login page
		setContentView(R.layout.login);
		savedFilePath = getApplicationContext().getFilesDir().getAbsolutePath()
				+ "/" + savedFileName;
		keepLoginBox = (CheckBox) findViewById(R.id.keepCb);
		// 設定背景圖案
		LinearLayout outLy = (LinearLayout) findViewById(R.id.outly);
		Drawable bg;
		// Errors are caught as well as exceptions, so a background that cannot be loaded leaves
		// the layout's default background.
		try {
			bg = AppConfig.loadDrawable(this, "images/bg02.png");
			outLy.setBackgroundDrawable(bg);
		} catch (Exception e) {
			AppConfig.logDebug(e.toString());
		} catch (Error e) {
			AppConfig.logDebug(e.toString());
		}
		// The decrypted text is split on commas: the first part fills the account field, the
		// second the password field, and the keep-login box is checked. Any failure is only
		// printed and stops the prefilling at that point.
		File savedFile = new File(savedFilePath);
		if (savedFile.exists()) {
			byte[] crypto = FileCrypto.readFileBytes(savedFile);
			try {
				byte[] accountBytes = FileCrypto.decrypt(crypto);
				String accountInfo = (new String(accountBytes));
				String infos[] = accountInfo.split(",");
				EditText accountEt = (EditText) findViewById(R.id.account);
				EditText pwEt = (EditText) findViewById(R.id.pw);
				accountEt.setText(infos[0]);
				pwEt.setText(infos[1]);
				keepLoginBox.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onSubmit(View v) {
		EditText userNameEt = (EditText) findViewById(R.id.account);
		EditText passwordEt = (EditText) findViewById(R.id.pw);
		String userName = userNameEt.getText().toString();
		String Password = passwordEt.getText().toString();
		String act = serverPath;
		loginTask = new LoginSynchronizeTask(this, userName, Password, AppConfig.dataSource
				+ act, false, keepLoginBox.isChecked());
		loginTask.addListener(new TaskListener() {
			@Override
			public void onFinished() {
				// Nothing happens here when the login did not succeed.
				if (loginTask.loggedIn) {
					AppConfig.logDebug("Hello ~ " + UserSession.getInstance().readerName);
					// Final so that both the dialog's click handler and the direct branch can
					// start it.
					final Intent intent = new Intent();
					intent.setClass(LoginActivity.this, IndexPage.class);
					if (UserSession.getInstance().alertMsg != null) {
						AlertDialog.Builder ab = new AlertDialog.Builder(
								LoginActivity.this);
						ab.setMessage(
								"Hello ~ " + UserSession.getInstance().readerName + "\n"
										+ UserSession.getInstance().alertMsg)
								.setPositiveButton(
										R.string.common_confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												startActivity(intent);
												LoginActivity.this.finish();
											}
										}).show();
					} else {
						startActivity(intent);
						LoginActivity.this.finish();
					}
				}
			}
		});
		loginTask.execute();
	}

	// 偵測使用者按下 BACK 鍵並且執行監聽
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As on the index page, BACK ends the whole process instead of returning to an earlier
		// screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Cancels only a task that has not finished, and does nothing before the first submit, when
	 * loginTask is null.
	 */
	private void cancelLoginTask() {
		if ((loginTask != null)
				&& (loginTask.getStatus() != AsyncTask.Status.FINISHED))
			loginTask.cancel(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelLoginTask();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelLoginTask();
	}
}
