/*
 * Shows the logged-in reader's library card as a CODE_128 barcode or a QR code sized to the
 * screen, with an optional countdown that closes the card when time runs out. onCreate reads the
 * arguments and resource flags. onCreateView inflates the layout and waits for the first layout
 * pass before calling refreshCard, because refreshCard needs mainLayout's measured size.
 * refreshCard sends a server request, builds the code content from UserSession, draws it through
 * encodeBitmap, starts the countdown and raises window brightness. onDestroy undoes the
 * brightness, timer, screen lock and pending task, while onResume and onStop toggle the paused
 * flag that the countdown checks.
 */
package jaltetix.phone.targettype.hylib;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds.BoolRes;
import jaltetix.phone.app.ResourceIds.IdRes2;
import jaltetix.phone.app.ResourceIds.IntegerRes;
import jaltetix.phone.app.ResourceIds.LayoutRes;
import jaltetix.phone.app.ResourceIds.StringRes;
import jaltetix.phone.model2.StatusXmlParser;
import jaltetix.phone.task.SimpleTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.lbs.Md5Util;
import jaltetix.phone.utils.QrCodeGenerator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class LibraryCardFragment extends Fragment {
	protected UserSession userInfo;
	private Timer countDownTimer;
	private Handler countDownHandler;
	private TimerTask countDownTask;
	private Date startTime;
	protected String cardId;
	private String title;
	private RelativeLayout mainLayout;
	/**
	 * Chooses the QR content: true gives the timestamp-plus-hash format, false gives
	 * encodeWithChecksum.
	 */
	private boolean useHyLibAlgorithm = false;
	/**
	 * When true, the barcode, QR label and login text use the reader code instead of userId.
	 */
	boolean useReaderCode = false;
	private TextView countDownText;
	/**
	 * Countdown length in seconds; 0 from the arguments hides the countdown, though refreshCard
	 * may replace it with a resource value.
	 */
	private int timeLimitInSecond = 0;
	protected SimpleTask digitalCardTask;
	private ImageView logoView ;
	private int originalBrightness;
	/**
	 * True between onStop and onResume; while true, an expired countdown neither cancels the timer
	 * nor pops the fragment.
	 */
	private boolean paused = false;
	private View rootView;
	/**
	 * Only the exact value "barcode" selects CODE_128; any other value, including null, selects a
	 * QR code.
	 */
	private String barcodeType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// getArguments() must be non-null here; the title falls back to the plain "title" key when
		// textAttr is absent.
		cardId = bundle.getString(AppConfig.needLoginAttr);
		title = bundle.getString(AppConfig.textAttr);
		if (title == null)
			title = bundle.getString("title");
		userInfo = UserSession.getInstance();
		useHyLibAlgorithm = getActivity().getResources().getBoolean(BoolRes.useHyLibAlgorithmForLibraryCard);
		useReaderCode = getActivity().getResources().getBoolean(BoolRes.useReaderCodeToEncode);
		// Missing key yields 0, meaning no countdown from the arguments.
		timeLimitInSecond = bundle.getInt("timeLimitInSecond", 0);
		barcodeType = bundle.getString(AppConfig.libraryCardFormatAttr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppConfig.setTitleAndResetIcon(getActivity(), title);
		// Clears the container's previous views before inflating; attachToRoot is false because
		// the fragment manager adds rootView itself.
		container.removeAllViews();
		rootView = inflater.inflate(LayoutRes.hylib_my_qrcode, container, false);
		mainLayout = (RelativeLayout)rootView.findViewById(IdRes2.mainLayout);
		countDownText = (TextView)rootView.findViewById(IdRes2.txt_count_down);
		if (timeLimitInSecond == 0) {
			countDownText.setVisibility(View.GONE);
		}
		logoView = (ImageView)rootView.findViewById(IdRes2.logoIV);
		if (getResources().getBoolean(BoolRes.showBarcodeLogo)) {
			logoView.setVisibility(View.VISIBLE);
		}
		// Before the first layout pass, getWidth and getHeight return 0, so drawing waits for this
		// callback; the listener removes itself so refreshCard runs only once per created view.
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						refreshCard();
						mainLayout.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
		return rootView;
	}

	/**
	 * Builds "uid~~yyyy/MM/dd HH:mm:ss;;NNNN", where NNNN is a weighted sum of the Base64 bytes of
	 * the part before ";;". Bytes are multiplied by the ten primes in turn, cycling by index mod
	 * 10, and the sum is kept mod 10000. For example, two bytes 65 and 66 give 65*13 + 66*17 =
	 * 1967.
	 */
	private static String encodeWithChecksum(String uid)
	{
		Date currentTime = new Date();
		String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(currentTime);
		
		String a = uid + "~~" + timeStamp;
		byte[] b = Base64.encode(a.getBytes(), Base64.DEFAULT);
		// 乘數陣列
		int[] n = new int[] {13, 17, 19, 23, 29, 31, 37, 41, 43, 47};

		int checksum = 0;
		// Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so only bytes
		// before the first '\n' are weighted.
		for (int i = 0; i < b.length && b[i] != '\n'; i++)
		{
			checksum += b[i] * n[i % 10];
			new StringBuilder().append("n[陣列]：").append(n[i % 10]);
		}
		checksum %= 10000;
		String checksumStr = String.valueOf(checksum);
		// Left-pads to four digits, e.g. 734 becomes "0734".
		while (checksumStr.length() < 4)
			checksumStr = "0" + checksumStr;
		return new StringBuilder().append(a).append(";;").append(checksumStr).toString();
	}
	
	protected void refreshCard()
	{
		// 不鎖定螢幕
		MainTabActivity.setScreenLockEnabled(false);
		// This request runs asynchronously; the drawing below does not wait for it, and its
		// listener does not change the display.
		String action = "ReaderOperationsModel:openDigitalLibraryCard&id="+UserSession.getInstance().readerId;
		digitalCardTask = new SimpleTask(getActivity(), action);
		digitalCardTask.addListener(new TaskListener() {
			
			@Override
			public void onFinished() {

				/* 取得伺服器回傳資料 */
				if (digitalCardTask.getHandler()!=null&&digitalCardTask.isSucceeded()) {
					StatusXmlParser statusParser = (StatusXmlParser) digitalCardTask.getHandler();
					new StringBuilder().append("getStatus:").append(statusParser.status).append(",getMsg:").append(statusParser.message);

				}
			}
		});
		digitalCardTask.execute();
		// Reduces the layout to its smaller side as a square, e.g. 1080x1500 becomes 1080x1080.
		int width = mainLayout.getWidth();
		int height = mainLayout.getHeight();
		if (width < height) {
			height = width;
		} else
			width = height;

		TextView txtLoggedInUser = (TextView) rootView.findViewById(IdRes2.txtLoggedInUser);
		String d = !TextUtils.isEmpty(UserSession.getInstance().maskReaderName) ? UserSession.getInstance().maskReaderName : UserSession.getInstance().readerName;
		// The label reads "code(name)": the masked reader code or reader code when useReaderCode
		// is set, otherwise userId, followed by the masked name or, when that is empty,
		// readerName.
		txtLoggedInUser.setText(new StringBuilder((useReaderCode ? (!TextUtils.isEmpty(UserSession.getInstance().maskReaderCode)?UserSession.getInstance().maskReaderCode:UserSession.getInstance().readerCode) : UserSession.getInstance().userId)).append("(").append(d).append(")").toString());
		if ("barcode".equals(barcodeType)) {
			String barcodeStr = "";
			if (useReaderCode) {
				barcodeStr = userInfo.readerCode;
			} else {
				barcodeStr = userInfo.userId;
			}
			if (!TextUtils.isEmpty(barcodeStr)) {
				// The barcode is full square width and half as tall, e.g. 1080x540; an empty code
				// skips drawing and leaves the image view as laid out.
				Bitmap bitmap = encodeBitmap(barcodeStr, com.google.zxing.BarcodeFormat.CODE_128, width, width/2);
				ImageView imageCode = (ImageView) rootView.findViewById(IdRes2.image_barcode);
				imageCode.setImageBitmap(bitmap);
				imageCode.setVisibility(View.VISIBLE);
			}
		} else {
			String encodedText = "";
			if (useHyLibAlgorithm) {
				// HyLib 演算法：HYAPP + 時間 + 帳號 + 雜湊值前 8 碼
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				DateFormat df = SimpleDateFormat.getDateInstance();
				Calendar calendar = Calendar.getInstance();
				String date = formatter.format(calendar.getTime());
				encodedText = "HYAPP" + date + userInfo.userId;
				String hash_header = getActivity().getResources().getString(StringRes.hash_header);
				String hostpass = hash_header + date + userInfo.userId;
				encodedText += Md5Util.toMd5Hex(hostpass.getBytes()).substring(0,8);
				new StringBuilder().append("hash_header = ").append(getActivity().getResources().getString(StringRes.hash_header));
			} else {
				// 帳號加時間戳記與檢查碼
				encodedText =
						encodeWithChecksum(userInfo.userId);
			}
			new StringBuilder().append("encodedText = ").append(encodedText).append("@1");
			
			if (!TextUtils.isEmpty(encodedText)) {
				// The QR code's side is three quarters of the square, e.g. 1080 gives 810.
				int smallerDimension = width * 3 / 4;
				QrCodeGenerator qrCodeEncoder = new QrCodeGenerator(encodedText,
						"TEXT_TYPE", smallerDimension);

				Bitmap bitmap = encodeBitmap(encodedText, com.google.zxing.BarcodeFormat.QR_CODE, smallerDimension, smallerDimension);
				ImageView imageQR = (ImageView) rootView.findViewById(IdRes2.imageQRCode);
				imageQR.setImageBitmap(bitmap);
				imageQR.setVisibility(View.VISIBLE);
			}
		}
		// Hiding the countdown via resource wins over everything; otherwise a non-zero
		// timeLimitDynamicInSecond resource overrides the argument, and only then is a positive
		// argument used. For example, resource 0 and argument 60 give a 60-second countdown.
		boolean notShowCountDown = getActivity().getResources().getBoolean(BoolRes.txtCountDownNotShow);
		int countTime = getActivity().getResources().getInteger(IntegerRes.timeLimitDynamicInSecond);
		if (!notShowCountDown) {
			if (countTime != 0) {
				timeLimitInSecond = countTime;
				countDownText.setVisibility(View.VISIBLE);
				startCountDown();
			} else if (timeLimitInSecond>0) {	
				countDownText.setVisibility(View.VISIBLE);
				startCountDown();
			} else {
				countDownText.setVisibility(View.GONE);
			}
		} else {
			countDownText.setVisibility(View.GONE);
		}
		new StringBuilder().append("timeLimitInSecond:").append(timeLimitInSecond).append(",timeLimitDynamicInSecond:").append(countTime);
		//將螢幕亮度調成最高
		setScreenBrightness(255);
	}
	
	/**
	 * Renders with ZXing, then copies the BitMatrix into an ARGB_8888 bitmap of the matrix's own
	 * size, with set bits opaque black and unset bits opaque white.
	 */
	protected static Bitmap encodeBitmap(String contents,
			com.google.zxing.BarcodeFormat format, int img_width, int img_height) {
		com.google.zxing.MultiFormatWriter writer = new com.google.zxing.MultiFormatWriter();
		com.google.zxing.common.BitMatrix bm = null;
		try {
			bm = writer.encode(contents, format, img_width, img_height);
		} catch (com.google.zxing.WriterException e) {
			e.printStackTrace();
		}
		int width = bm.getWidth();
		int height = bm.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Row-major layout: pixel (x, y) is stored at y*width + x, matching the stride passed
			// to setPixels.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = bm.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Pads to two digits for the clock display, e.g. 5 gives "05" and 12 gives "12".
	 */
	private static String padTwoDigits(long num) {
		if (num < 10)
			return "0" + num;
		else
			return String.valueOf(num);
	}

	private void startCountDown() {
		startTime = new Date();
		// The no-argument Handler binds to the calling thread's Looper, so ticks from the Timer
		// thread update the TextView on the UI thread.
		countDownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 計算從開始計時到目前為止所經過的時間
				long delta = new Date().getTime() - startTime.getTime();
				// 經過的秒數
				long elapsedSec = TimeUnit.MILLISECONDS.toSeconds(delta);
				// While paused, the timer keeps ticking, so the first tick after onResume closes
				// the card.
				if (elapsedSec >= timeLimitInSecond) {
					// 如果已超過時限秒數，則執行「關閉動作」
					if (null != countDownTimer && !paused) {
						// 停止計時器
						countDownTimer.cancel();
						// 彈出画面
						if (getFragmentManager().getBackStackEntryCount() > 0)
							getFragmentManager().popBackStackImmediate();
					}
				} else {
					long countDown = timeLimitInSecond - elapsedSec;
                    String countDownString = "";
                    long hour = 0;
                    // For example, 3725 seconds gives hour 1, then remaining 125 gives "02"
                    // minutes and "05" seconds, shown as "1:02:05"; under an hour no hour part
                    // appears.
                    if (countDown >= 3600) {
                    	hour = Math.round(Math.floor(countDown / 3600.0));
                    	countDownString += (hour + ":");
                    }
                    long remaining = countDown - 3600*hour;
                    long min = Math.round(Math.floor(remaining / 60.0));
                    countDownString += padTwoDigits(min) + ":";
                    long sec = remaining % 60;
                    countDownString += padTwoDigits(sec);
                    countDownText.setText("剩餘可用時間 " + countDownString);
				}
			}
		};
		countDownTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				countDownHandler.sendMessage(message);
			}
		};
		countDownTimer = new Timer();
		// The first tick fires immediately, then one every 200 ms.
		countDownTimer.schedule(countDownTask, 0, 200);
	}
	/**
	 * Changes only this window's brightness, not the system setting. If reading the system value
	 * throws, the window is left unchanged because the assignment comes after the read. A value of
	 * 255 maps to 1.0f.
	 */
	private void setScreenBrightness(int value) {
		try {
			originalBrightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			new StringBuilder().append("目前亮度:").append(originalBrightness);
            // Brightness values are in the range of 0-255.
            value = Math.max(Math.min(value, 255), 0);
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = value / 255.0f;
            window.setAttributes(layoutParams);
		}catch(Exception e){
		       e.getMessage();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// BRIGHTNESS_OVERRIDE_NONE hands the window back to the system brightness; the timer,
		// screen lock and unfinished request are also cleaned up here.
		Window window = getActivity().getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		window.setAttributes(layoutParams);
		if (null != countDownTimer)
			countDownTimer.cancel();
		//恢復螢幕鎖定
		MainTabActivity.setScreenLockEnabled(true);
		if (null!=digitalCardTask && digitalCardTask.getStatus() != AsyncTask.Status.FINISHED) {
			digitalCardTask.cancel(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is saved, so a recreated fragment rebuilds everything from its arguments.
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		paused = true;
	}
}
