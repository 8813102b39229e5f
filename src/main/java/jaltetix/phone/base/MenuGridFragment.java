/*
 * Shows the children of one menu XML node as a three-column grid of icon buttons with text labels,
 * placed by hand through RelativeLayout margins computed from the screen width. Tapping an icon
 * either opens another fragment built from the element's attributes or, for a phone target, stores
 * the number and asks for confirmation. On confirmation, Android M and later request CALL_PHONE,
 * and dial() runs either at once or later from onRequestPermissionsResult; older versions dial
 * straight away. The node must be passed to the one-argument constructor, since onCreateView reads
 * it.
 */
package jaltetix.phone.base;

import static jaltetix.phone.app.AppConfig.screenWidth;
import static jaltetix.phone.app.AppConfig.targetTelAttr;
import static jaltetix.phone.app.AppConfig.targetTypeAttr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.R;
import jaltetix.phone.utils.PermissionsChecker;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("ValidFragment")
public final class MenuGridFragment extends Fragment {
	/**
	 * Number of the last tapped phone item; the click handler sets it before the dialog shows, and
	 * dial() reads it afterwards, possibly after a permission round trip.
	 */
	private String dialNumber;
	/**
	 * Shared by both dialog buttons; it acts only on the positive one.
	 */
	private DialogInterface.OnClickListener confirmListener;
	/**
	 * Created on each positive confirmation and kept so that onRequestPermissionsResult checks the
	 * grant result with the same checker.
	 */
	private PermissionsChecker permissionRequester;

	private Node menuNode = null;
	private int menuIndex = 0;

	public MenuGridFragment() {
	}

	@SuppressLint("ValidFragment")
	public MenuGridFragment(Node menuNode) {
		this.menuNode = menuNode;
		setRetainInstance(false);

		confirmListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {

					// Runtime permissions exist only from Android M, so older versions dial
					// without asking.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						permissionRequester = new PermissionsChecker(null,
								MenuGridFragment.this);
						String[] permissions = { Manifest.permission.CALL_PHONE };
						// A false result leads straight to dial(); otherwise dialling waits for
						// onRequestPermissionsResult.
						if (!permissionRequester
								.requestMissingPermissions(permissions)) {
							dial();
						}
					} else {
						dial();
					}
				}
			}
		};
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String icon;
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.mp_frame_container, container, false);
		NodeList nodes = menuNode.getChildNodes();

		int top;
		int width, height;
		// Each cell is one third of the screen width; for example, a 1080-pixel width gives
		// 360-pixel cells and a 72-pixel top padding.
		int gridLength = screenWidth / 3;
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (gridLength / 5d);

		// render children nodes
		RelativeLayout container2 = (RelativeLayout) rootView.findViewById(R.id.menuItemContainer);

		// index counts element children only, so index % 3 gives the column whatever text nodes
		// lie between them, and row advances on every third element.
		int index = 0, row = 0;
		for (int i = 0; i < nodes.getLength(); i++) {
			// Type 1 is an element node; text and comment nodes are skipped.
			if (nodes.item(i).getNodeType() == 1) {
				// add image view

				if (index > 0 && (index % 3 == 0)) {
					row += 1;
				}

				Element subMenuElement = (Element) nodes.item(i);
				String text = subMenuElement.getAttribute("text");
				icon = subMenuElement.getAttribute("icon");

				// With 360-pixel cells, row 0 starts at 72 and row 1 at 432.
				top = padding + row * gridLength;

				if (icon.length() > 0) {
					ImageButton btnMenuImage = new ImageButton(getActivity());
					Drawable drawable;

					try {
						drawable = AppConfig.loadDrawable(getActivity(), icon);

						// A drawable that is not a BitmapDrawable throws here and, through the
						// catch below, leaves the item without an icon.
						Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
						width = bitmap.getWidth();
						height = ((BitmapDrawable) drawable).getBitmap().getHeight();
						btnMenuImage.setBackgroundDrawable(drawable);
						ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						double dWidth = (double) width;
						// The bitmap width in dp picks the size. Wider than 70% of a cell, it is
						// shrunk to 70%; narrower than 40%, it is enlarged to 60%; both keep the
						// aspect ratio. In between, the natural pixel size is kept. With 360-pixel
						// cells and density 3, a 900-pixel bitmap (300 dp) becomes 252 wide and a
						// 300-pixel one (100 dp) becomes 216.
						if ((double) dWidth / density > gridLength * 0.70) {
							double dHeight = (double) height;
							double percent = ((double) gridLength * 0.7)/ (double) dWidth;
							width = (int) (gridLength * 0.7);
							height = (int) (dHeight * percent);
							((RelativeLayout.LayoutParams) lp).width = width;
							((RelativeLayout.LayoutParams) lp).height = height;
						} else if ((double) dWidth / density < gridLength * 0.4) {

							double dHeight = (double) height;
							double percent = ((double) gridLength * 0.6)/ (double) dWidth;
							width = (int) (gridLength * 0.6);
							((RelativeLayout.LayoutParams) lp).width = width;
							height = (int) (dHeight * percent);
							((RelativeLayout.LayoutParams) lp).height = height;
						} else {
							((RelativeLayout.LayoutParams) lp).width = width;
							((RelativeLayout.LayoutParams) lp).height = height;
						}
						((RelativeLayout.LayoutParams) lp).leftMargin = ((gridLength - width) / 2) + (index % 3 * gridLength);
						((RelativeLayout.LayoutParams) lp).topMargin = top;
						// The left margin centres the icon in its column: a 252-pixel icon in
						// column 2 gets (360-252)/2 + 720 = 774.
						btnMenuImage.setLayoutParams(lp);
						btnMenuImage.setScaleType(ImageView.ScaleType.FIT_XY);

						// The element rides on the view tag so that one handler reads the
						// attributes of whichever button was tapped.
						btnMenuImage.setTag(subMenuElement);
						btnMenuImage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Element target = (Element) v.getTag();
								// Phone targets need confirmation: the message asks whether to
								// call the number, and the yes and no buttons both go to
								// confirmListener.
								if (target.getAttribute(targetTypeAttr) != null
										&& target.getAttribute(targetTypeAttr).equalsIgnoreCase("tel")) {
									if (target.getAttribute(targetTelAttr) != null) {
										dialNumber = target.getAttribute(targetTelAttr);
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setMessage("確定要撥打電話到"+ dialNumber + "嗎？")
												.setPositiveButton("是",confirmListener).setNegativeButton("否",confirmListener).show();
									}
								} else {
									// Any other target type is opened through AppConfig, with the
									// element's attributes copied into a bundle.
									Bundle bundle = AppConfig.fillBundleFromElement(new Bundle(), target);
									AppConfig.openTargetFragment(getActivity(), bundle);
								}
							}
						});
						container2.addView(btnMenuImage);
						// Moves the label 10 pixels below the icon; when no icon was added, the
						// label takes the icon's top position.
						top += 10;
						top += height;
					} catch (Exception excep) {
						// the icon is left out; the label below is still added
					}
				}

				// The label spans 90% of the cell, starting 5% in: with 360-pixel cells, column 1
				// gives a left margin of 378 and a width of 324.
				TextView txtMenuText = new TextView(getActivity());
				txtMenuText.setMaxLines(2);
				txtMenuText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				((RelativeLayout.LayoutParams) lp).topMargin = top;
				((RelativeLayout.LayoutParams) lp).leftMargin = (int) ((gridLength * (index % 3)) + (gridLength * 0.05d));
				((RelativeLayout.LayoutParams) lp).width = (int) (gridLength * 0.9d);
				txtMenuText.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
				txtMenuText.setLayoutParams(lp);
				txtMenuText.setText(text);
				container2.addView(txtMenuText);
				index++;
			}
		}

		return rootView;
	}

	private void dial() {
		// '#' becomes ',' and '-' is dropped, so 02-1234#56 becomes tel:021234,56. ACTION_CALL
		// places the call directly, which is why CALL_PHONE is needed.
		String number = "tel:"+ dialNumber.replace("#", ",").replace("-", "");
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
		getActivity().startActivity(callIntent);

	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Only request code 1 is handled; results for any other code are ignored.
		if (requestCode == 1) {
			// Dials only when the checker finds nothing ungranted; otherwise a notice says
			// permission is needed before calling, and its button only dismisses it.
			if (!permissionRequester.hasUngrantedPermissions(permissions,
					grantResults)) {
				dial();
			} else {
				// Just notice
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				builder
						.setMessage("請先提供權限才能撥打電話")
						.setPositiveButton(R.string.common_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		}
	}
}
