/*
 * Shows the start guide as a swipeable pager. onCreate first counts the bundled guide images by
 * probing drawable names in order, then passes that count and the application context to
 * GuidePagerAdapter. The adapter builds one GuidePageFragment per image, each with a 1-based page
 * number. The skip button can leave for MainTabActivity, carrying the launching intent's extras
 * and action along.
 */
package jaltetix.phone.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jaltetix.phone.adapter.GuidePageFragment;

/**
 * Activity that shows the start guide pages
 */
public class Guide extends AppCompatActivity {

	// tag identifying this class
	private final String TAG = "Guide";
	private GuidePagerAdapter pagerAdapter;
	private ViewPager pager;
	private int guideImageCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppConfig.logDebug("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.guide_activity);

		// Probes start_guide_01 up to start_guide_99, zero-padding one-digit numbers: i=7 gives
		// "drawable/start_guide_07" and i=12 gives "drawable/start_guide_12". The first gap ends
		// the scan, so with 01, 02 and 03 present and 04 missing the count is 3, even if 05
		// exists.
		for (int i = 1; i < 100; i++) {
			String imageResourceName = String.format("drawable/start_guide_%s",
					(i >= 10 ? String.valueOf(i) : "0" + i));
			try {
				int imageResourceId = getResources().getIdentifier(imageResourceName, null,
						getPackageName());

				AppConfig.logDebug("imageResourceId = " + imageResourceId);
				
				// getIdentifier returns 0 for a missing name. Loading the drawable means a
				// resource that cannot be loaded also ends the scan, through the catch, without
				// being counted.
				if (0 != imageResourceId) {
					getResources().getDrawable(imageResourceId);
					guideImageCount = i;
				} else {
					break;
				}
			} catch (Exception e) {
				break;
			}

		}
		AppConfig.logDebug("guideImageCount = " + guideImageCount);

		final ImageButton skipButton = (ImageButton) findViewById(ResourceIds.IdRes2.btn_skip);
		skipButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Skip only leaves when StartActivity is "MainTabActivity", and all extras and the
				// action (a notification's) are forwarded. Otherwise the button does nothing.
				Bundle extras = getIntent().getExtras();
				if (null != extras.getString("StartActivity") 
					&& extras.getString("StartActivity").equals("MainTabActivity")) 
				{
	    			Intent intent = new Intent();
		            intent.putExtras(extras);
		            intent.setAction(getIntent().getAction());
	            
		            intent.setClass(Guide.this, MainTabActivity.class);
		            startActivity(intent);
	            
					finish();
				}
			}
		});

		pager = (ViewPager) findViewById(ResourceIds.IdRes2.main_pager);
		pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
			
		// Both fields are set before setAdapter because the pager asks getCount while attaching; a
		// count of 0 shows an empty pager.
		pagerAdapter.context = getApplicationContext();
		pagerAdapter.count = guideImageCount;
		pager.setAdapter(pagerAdapter);
	}

	/*===================================================
	    FragmentStatePagerAdapter
	===================================================*/
	
	final class GuidePagerAdapter extends FragmentStatePagerAdapter {

		/*===================================================
		Members
		===================================================*/
		Context context;
		int count = 0;

		/*===================================================
		Constructors
		===================================================*/

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override public final Fragment getItem(int position) {
			GuidePageFragment frag = new GuidePageFragment();
			frag.context = context;
			// Offset by one so page numbers match the 1-based image suffixes counted in onCreate.
			frag.pageNumber = position + 1;
			return frag;
		}

		@Override public final int getCount() {
			return count;
		}

		// pages are always recreated when the data set changes
		@Override public final int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		AppConfig.logDebug("onOptionsItemSelected");

		AppConfig.logDebug(item.getItemId() + "");

		// The home button closes the guide, and the item is still passed to the superclass
		// afterwards.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
