/*
 * Runs the mobile self-borrow entry page. It reads its title and login flag from the fragment
 * arguments, then shows either a login screen or the scan button, and starts a background request
 * for the text shown above the button. A barcode comes either from a manual-entry dialog, when a
 * resource flag disables the camera, or from an external zxing scanner app whose result returns
 * through onActivityResult. Each accepted barcode ends in lendByBarcode, which replaces this page
 * with a BookDetailFragment that queries the book. onDestroy cancels the text request if it is
 * still running.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.task.BookHoldTask;

/**
 * 網路行動借書
 *
 * 掃描或輸入館藏條碼後，以
 * ReaderOperationsModel:GetBookAndCheckCanLendUsingBarcode&parameter=barcode:條碼
 * 查詢該書籍。
 */
public class BorrowScannerFragment extends PagedListFragment {

    protected String title;    
    protected String ownerId;
    protected String pageName;    
    /**
     * Read from the needLoginAttr argument; only the exact string "true" makes onCreateView
     * require a signed-in session.
     */
    protected String openQrcodeFlag;
    
    protected UserSession session;
    protected RelativeLayout mainLayout;
    /** 掃描條碼按鈕 */
    protected Button scannerButton;
    
    /**
     * Created anew in each onCreateView; BookTxtCallback reads its result, and onDestroy cancels
     * it if unfinished.
     */
    BookHoldTask txtApiTask;
    /** 置頂的行動借書文字 */
    TextView contentText;

    /**
     * 是否停用相機掃描 (改為手動輸入條碼)
     */
    private boolean cameraDisabled;    
    private ImageView logoView;

    private TextView userNameText;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Arguments must be set before this fragment is created, because every field below is read
        // from them with no null check.
        Bundle bundle = getArguments();
        this.title = bundle.getString(AppConfig.textAttr);
        this.ownerId = bundle.getString(AppConfig.moduleAttr);
        this.pageName = bundle.getString(AppConfig.methodAttr);        
        this.openQrcodeFlag = bundle.getString(AppConfig.needLoginAttr);
        session = UserSession.getInstance();
        
        Resources r = getResources();

        // Read once per instance from resources, so the resource values decide whether the button
        // opens the typing dialog or the scanner app.
        cameraDisabled = r.getBoolean(R.bool.disableCamera);                
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // set up header
        MainTabActivity.setTitleText(title);                   
        AppConfig.setTitleAndResetIcon(getActivity(), title);
        
        // Empties the container before this page's layout is inflated; the view is not attached
        // here and is returned for the framework to attach.
        container.removeAllViews();        
        contentView = inflater.inflate(R.layout.hylib_borrow_entry, container, false);

        mainLayout = (RelativeLayout) contentView.findViewById(R.id.mainLayout);
        
        contentText = (TextView) 
                contentView.findViewById(R.id.txt_borrow_scanner_content);
        logoView = (ImageView) contentView.findViewById(R.id.logo);
        
        if (getResources().getBoolean(R.bool.showMobileBorrowLogo)) 
            logoView.setVisibility(View.VISIBLE);
               
        // Any value other than "true", including null, skips the session check and wires the
        // button at once.
        boolean needLogin = openQrcodeFlag != null && openQrcodeFlag.equals("true");
        
        if (!needLogin) {
            cancelAction();
        }
        else {
            // A session missing either the user id or the token counts as signed out.
            // LoginFragment then replaces this page in the tab content area and goes on the back
            // stack, so Back returns here.
            if (session == null || session.userId == null || session.tokenId == null) {
                // 進入登入畫面，該按鈕需要登入但未登入。
                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                Bundle loginBundle = getArguments();
                // The login page receives this page's arguments plus a marker naming the page it
                // was opened from.
                loginBundle.putString("PREVIOUS_PAGE", "TargetTypeHyLibQrcodeOption");
                LoginFragment login = new LoginFragment();
                login.setArguments(loginBundle);
                
                transaction.replace(R.id.realtabcontent, login);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            else {
                cancelAction();
            }
        }

        // request the borrow text from the server
        String action = 
                getActivity().getResources().getString(R.string.borrow_book_txt_api);
        // The text request starts in every branch above, including when the login screen has just
        // been queued; null is passed as the second argument and the action name comes from string
        // resources.
        txtApiTask = new BookHoldTask(getActivity(), null, action);
        txtApiTask.addListener(new BookTxtCallback(this));
        txtApiTask.execute();

        return contentView;
    }    

    @Override
    protected final void loadPage() {               
        // A page load here only re-runs cancelAction, which rewires the scan button and the
        // greeting; no list data is fetched.
        cancelAction();        
    }    
    
    /**
     * Binds the scan button's click handler and fills the greeting line. contentView must already
     * be inflated, because both views are looked up in it.
     */
    private void cancelAction() {
        // This program uses zxing bar code
        scannerButton = (Button) contentView.findViewById(R.id.btn_scanner);        
        scannerButton.setOnClickListener(new View.OnClickListener() {            
            public final void onClick(View v) {
                if (cameraDisabled) { // 停用相機，改為手動輸入條碼
                    LayoutInflater layoutInflater
                        = LayoutInflater.from(getActivity());
                    final View promptView
                        = layoutInflater.inflate(R.layout.barcode_input_dialog, null);
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    // The dialog title asks for the collection barcode; the field inside the
                    // inflated barcode_input_dialog layout supplies the value.
                    alertDialog.setTitle("請輸入館藏條碼");
                    final EditText barcodeInput = (EditText)promptView.findViewById(R.id.edit_barcode);
                    alertDialog.setView(promptView);                    

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "確認", new DialogInterface.OnClickListener() {
                       public final void onClick(DialogInterface dialog, int which) {
                           String barcode = barcodeInput.getText().toString();                           
                           // An empty entry shows a "please enter a barcode" toast, and the dialog
                           // closes without a lookup.
                           if (!TextUtils.isEmpty(barcode)) {
                               lendByBarcode(barcode);                               
                           }
                           else
                               Toast.makeText(getActivity(), "請輸入條碼", Toast.LENGTH_SHORT).show();
                           // 輸入完畢後，將鍵盤收起
                           InputMethodManager imm = 
                               (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
                           // The keyboard is hidden on both outcomes, using the dialog window's
                           // token because the input field lives in that window.
                           imm.hideSoftInputFromWindow(alertDialog.getWindow().getDecorView().getWindowToken(), 0);
                       }
                    });

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                       public final void onClick(DialogInterface dialog, int which) {
                           // 收起鍵盤
                           InputMethodManager imm = 
                               (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
                           // Cancel does nothing but hide the keyboard; the dialog closes by
                           // itself.
                           imm.hideSoftInputFromWindow(alertDialog.getWindow().getDecorView().getWindowToken(), 0);
                       }
                    });

                    alertDialog.show();                    
                }
                else {
                    // The scanner is launched only when some installed activity answers the zxing
                    // SCAN action with the default category; otherwise the user is offered the
                    // store page.
                    boolean isInstalled = false;
                    PackageManager packageManager = getActivity().getPackageManager();
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");                
                    List<ResolveInfo> list =
                      packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);            
                    if((list == null)||(list.size() <= 0))
                        isInstalled = false;
                    else
                        isInstalled = true;

                    if(!isInstalled)
                        showMarketDialog("尚未下載掃描App","請上Google Play下載條碼掃描器程式",true);
                    else {
                        Intent intentScanner = 
                            new Intent("com.google.zxing.client.android.SCAN");
                        // The scan result comes back through onActivityResult under
                        // AppConfig.requestCode.
                        startActivityForResult(intentScanner, AppConfig.requestCode);                    
                    }                                
                }
            }
                
        });        
           
        userNameText = (TextView) contentView.findViewById(R.id.text_user_name);        
        // The nickname is preferred; a null or empty nickname falls back to readerName, and the
        // greeting suffix is then appended. For example, an empty nickname and readerName "Reader"
        // give "Reader 您好".
        String name = !TextUtils.isEmpty(UserSession.getInstance().nickname)
                ? UserSession.getInstance().nickname : UserSession.getInstance().readerName;
        name += " 您好";
        userNameText.setText(name);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Only results carrying this page's request code and RESULT_OK are handled, so a cancelled
      // scan does nothing.
      if (requestCode == AppConfig.requestCode) {            
        if (resultCode == getActivity().RESULT_OK) {
          String contents = intent.getStringExtra("SCAN_RESULT");
          String format = intent.getStringExtra("SCAN_RESULT_FORMAT");  
          
          // Only CODE_39 and CODE_128, compared without regard to case, go on to the lookup. Any
          // other format shows a notice that names the format, without the store link.
          if (format.equalsIgnoreCase("CODE_39")) {
              lendByBarcode(contents);                            
          }else if (format.equalsIgnoreCase("CODE_128")) {
              lendByBarcode(contents);                
          }
          else {
              showMarketDialog(
                  "讀取條碼號成功", "但格式"+format+"不支援", false);                
          }          
        }
      }
    }
    
    /**
     * 以條碼掃描結果來向server查詢該書籍  
     * @param barcode 館藏條碼
     */
    public final void lendByBarcode(String barcode) {
        // Replaces the current page in the tab content area with the book detail page and puts it
        // on the back stack, so Back returns to the scanner.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        // The book page gets the module and method separately and also joined into one action
        // string. For example, barcode "A123" gives
        // "ReaderOperationsModel:GetBookAndCheckCanLendUsingBarcode&parameter=barcode:A123".
        Bundle bundle = new Bundle();
        bundle.putString("text", title);
        bundle.putString("module", "ReaderOperationsModel");
        bundle.putString("method", "GetBookAndCheckCanLendUsingBarcode");
        bundle.putString("barcode", barcode);
        // This flag is always true on this path, for both typed and scanned barcodes.
        bundle.putBoolean("forBorrowDIY", true);
        bundle.putString("action", 
                "ReaderOperationsModel:GetBookAndCheckCanLendUsingBarcode"
                + "&parameter="
                + "barcode:" + barcode);
        
        Fragment fragment = new BookDetailFragment();            
        fragment.setArguments(bundle);
        transaction.replace(R.id.realtabcontent, fragment);
        // Transition 0 requests no animation for the page switch.
        transaction.setTransition(0);
        transaction.addToBackStack(null);
        transaction.commit();
    }
    
    /**
     * Shows a notice with a single confirm button. Only when isGoToMarket is true does confirming
     * open the scanner app's store page: first through the market: URI and, if no activity handles
     * that, through the web URL.
     */
    private void showMarketDialog(String errStr1 , String errStr2 , final boolean isGoToMarket)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle (errStr1);
        builder.setMessage (errStr2);
        builder.setPositiveButton("確認", new DialogInterface.OnClickListener() { 
             public void onClick(DialogInterface dialog, int which) { 
                 if(isGoToMarket)
                 {
                     String packageName = "com.google.zxing.client.android";
                     String url = "market://details?id=" + packageName;
                     String url2 = "http://play.google.com/store/apps/details?id=" + packageName;
                     Intent intentMarket = new Intent();
                     try{
                         intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                         startActivity(intentMarket);
                     }catch(ActivityNotFoundException e){
                         Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                         startActivity(web_intent);
                     }
                 }
             }
        });
        builder.show();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // A request that has not finished is cancelled with interruption allowed when the fragment
        // is destroyed; a finished one is left alone.
        if (txtApiTask != null && txtApiTask.getStatus() != AsyncTask.Status.FINISHED) {
            txtApiTask.cancel(true);
        }
    }

}
