/*
 * Shows the e-resource page: three tabs (database, resource unit and e-book) and two type panels
 * that choose which set of node IDs the tabs open. Tapping a panel records the choice in
 * secondTypeSelected and swaps the selected and unselected backgrounds. Tapping a tab builds a
 * GIPInfoModel LP request for that tab's node and opens it in a TargetListFragment in the tab
 * content area. Each tab carries its first-type node ID as its view tag, and the second type uses
 * that ID plus one.
 */
package jaltetix.phone.targettype.hylib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.R;

public class EResourceFragment extends Fragment {
    
    /** 圖書館ID */
    private String libraryId;
    private String pageName;    
    /** 資源類型 */
    private String resourceType;
    
    private View rootView;
    private LinearLayout firstTypeLayout;
    private LinearLayout secondTypeLayout;
    
    /**
     * 第1種類型(資料庫:1,資源單元:3,電子書:5)
     * 第2種類型的nodeID各加1
     */
    private boolean secondTypeSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Arguments must be set before this fragment is created, because they are read without a
        // null check.
        Bundle bundle = getArguments();
        this.libraryId = bundle.getString( AppConfig.moduleAttr);
        this.pageName = bundle.getString( AppConfig.methodAttr);
        this.resourceType = bundle.getString( AppConfig.logoImageAttr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // set up header        
        AppConfig.setTitleAndResetIcon(getActivity(), "電子資源");
        rootView = inflater.inflate(R.layout.hylib_e_resource, container, false);
        
        ImageView logoImage = (ImageView) rootView.findViewById(R.id.logoImageView);
        logoImage.setBackgroundResource(R.drawable.logo_name);
        
        dbTab = (TextView) rootView.findViewById(R.id.dbTextView);
        // The tags hold the first-type node IDs 1, 3 and 5; tabClickListener reads them back as
        // Integer.
        dbTab.setTag(1);
        volumeTab = (TextView) rootView.findViewById(R.id.volumnTextView);
        volumeTab.setTag(3);
        ebookTab = (TextView) rootView.findViewById(R.id.ebookTextView);
        ebookTab.setTag(5);
        
        dbTab.setOnClickListener(tabClickListener);
        volumeTab.setOnClickListener(tabClickListener);
        ebookTab.setOnClickListener(tabClickListener);
    
        firstTypeLayout = (LinearLayout)rootView.findViewById(R.id.typeLayout1);
        firstTypeLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only the flag and the two backgrounds change; the choice is applied when a tab
                // is tapped next.
                secondTypeSelected = false;                
                // set background 
                firstTypeLayout.setBackgroundDrawable(
                    AppConfig.getDrawableById(getActivity(), 
                        R.drawable.e_resource_selected));                
                secondTypeLayout.setBackgroundDrawable(
                    AppConfig.getDrawableById(getActivity(), 
                        R.drawable.e_resource_unselected));
            }
        });
        
        secondTypeLayout = (LinearLayout)rootView.findViewById(R.id.typeLayout2);              
        secondTypeLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                secondTypeSelected = true;                
                // set background 
                secondTypeLayout.setBackgroundDrawable(
                    AppConfig.getDrawableById(getActivity(), 
                        R.drawable.e_resource_selected));                
                firstTypeLayout.setBackgroundDrawable(
                    AppConfig.getDrawableById(getActivity(), 
                        R.drawable.e_resource_unselected));
            }
        });
        
        // Restores the second-panel highlight when the view is rebuilt while that choice is still
        // set; otherwise neither background is changed here.
        if (secondTypeSelected)
            secondTypeLayout.performClick();

        return rootView;
    }
    
    private TextView dbTab;
    private TextView volumeTab; 
    private TextView ebookTab;
    
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            TextView tab = (TextView) v;
            // The cast relies on each tab having been given an Integer tag in onCreateView.
            int tagId = (Integer) tab.getTag();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("method", "LP");
            bundle.putString("module", "GIPInfoModel");
            
            // For example, the database tab under the second type sends "&parameter=nodeID:2".
            if(secondTypeSelected)
                bundle.putString("tmpParams", "&parameter=nodeID:"+(tagId+1));
            else
                bundle.putString("tmpParams", "&parameter=nodeID:"+tagId);
            // The tab's visible label is passed on to the list page under "text".
            bundle.putString("text", tab.getText().toString());
            
            // The icon is chosen from the tag alone, which is always 1, 3 or 5 here, so the panel
            // choice never changes it.
            if(tagId == 1 || tagId == 2)
                bundle.putInt("image", R.drawable.e_resource_db_icon);
            else if (tagId == 3 || tagId == 4)
                bundle.putInt("image", R.drawable.e_resource_volumn_icon);
            else if (tagId == 5 || tagId == 5)
                bundle.putInt("image", R.drawable.e_resource_ebook_icon);

            // The list page replaces this one and goes on the back stack so Back returns here;
            // transition 0 means no animation.
            Fragment fragment = new TargetListFragment();            
            fragment.setArguments(bundle);
            transaction.replace(R.id.realtabcontent, fragment);
            transaction.setTransition(0);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };
}
