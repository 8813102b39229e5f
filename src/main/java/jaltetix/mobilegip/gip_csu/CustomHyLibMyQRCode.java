/*
 * Shows a library-card fragment that can switch between the inherited card QR code and a second,
 * time-stamped QR code built here. The parent's onCreateView supplies the view tree; this class
 * finds the two image views and the segmented switch in it and toggles which image is shown.
 * refreshCard must run after onCreateView, because it uses the mainLayout and segmentedGroup
 * fields set there. It encodes the current time, the user id and a truncated MD5 digest into the
 * code. The bitmap is sized from the layout's current dimensions.
 */
package jaltetix.mobilegip.gip_csu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;

import com.google.zxing.BarcodeFormat;

import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.lbs.Md5Util;
import jaltetix.phone.targettype.hylib.LibraryCardFragment;
import jaltetix.phone.utils.QrCodeGenerator;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 我的QRCODE
 */
public class CustomHyLibMyQRCode extends LibraryCardFragment {
    private View rootView;
    private RelativeLayout mainLayout;
    private ImageView qrCodeImage;
    private ImageView customQrImage;
    private SegmentedGroup segmentedGroup;
    private boolean customModeEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views looked up below come from the layout that the parent inflates, so their ids
        // must exist in that layout.
        rootView = super.onCreateView(inflater, container, savedInstanceState);


        mainLayout = rootView.findViewById(R.id.mainLayout);
        qrCodeImage = rootView.findViewById(R.id.imageQRCode);
        customQrImage = rootView.findViewById(R.id.image_custom_QRCode);
        segmentedGroup = rootView.findViewById(R.id.segmented_switch_type);
        // The borrow choice shows the inherited QR image and the admission choice shows the custom
        // one; any other id leaves visibility unchanged.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId){
                    case R.id.rb_borrow:
                        qrCodeImage.setVisibility(View.VISIBLE);
                        customQrImage.setVisibility(View.GONE);
                        break;
                    case R.id.rb_admission:
                        qrCodeImage.setVisibility(View.GONE);
                        customQrImage.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        return rootView;
    }

    @Override
    public final void refreshCard() {
        super.refreshCard();

        segmentedGroup.setVisibility(View.VISIBLE);

        // The 14-digit timestamp feeds both the visible payload and the hashed string, so both
        // carry the same instant.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date datetime = Calendar.getInstance().getTime();
        String date = simpleDateFormat.format(datetime);

        String qrBase = "HYAPP" + date + userInfo.userId;
        String qrContent;
        // The hashed input is the hash_header string resource followed by the same date and user
        // id, so a reader that knows that resource can recompute the check digits.
        String needhash = getActivity().getResources().getString(R.string.hash_header) + date + userInfo.userId;
        // An 8-character user id gets a "#" prefix and any other length gets "@". The prefix is
        // followed by "HYAPP", the timestamp, the id and the first 8 hex digits of the MD5.
        if(userInfo.userId.length()==8){
            qrContent = "#" + qrBase + Md5Util.toMd5Hex(needhash.getBytes()).substring(0, 8);
        }else{
            qrContent = "@" + qrBase + Md5Util.toMd5Hex(needhash.getBytes()).substring(0, 8);
        }
        String CONTENTS = qrContent;
        int centerX = mainLayout.getWidth();
        int centerY = mainLayout.getHeight();
        // The side length is the smaller layout dimension times 3/4; for example, width 400 and
        // height 600 give 400, then 300. Before layout both are 0, which yields a 0-size bitmap
        // request.
        if (centerX < centerY) {
            centerY = centerX;
        }
        centerY *= 3;
        centerY /= 4;

        new QrCodeGenerator(CONTENTS, "TEXT_TYPE", centerY);
// 或直接產生QR Code, 無Logo.
        Bitmap bitmap = encodeBitmap(CONTENTS, BarcodeFormat.QR_CODE, centerY, centerY);
        customQrImage.setImageBitmap(bitmap);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity-wide QR-showing flag when this fragment is destroyed.
        MainTabActivity.setQrCodeShowing(false);
    }
}
