/*
 * Shows one page of a start guide as a single full image. The page number selects a drawable
 * resource by name, which is looked up when the view is created and placed in the layout's image
 * view. Callers set the public context and pageNumber fields before the view is created.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import jaltetix.phone.app.ResourceIds;

public final class GuidePageFragment extends Fragment {
    public Context context = null;
    /**
     * Defaults to 1, which makes the lookup use start_guide_01.
     */
    public int pageNumber = 1;
    private ViewGroup pageView = null;
    
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	pageView = (ViewGroup) inflater.inflate(ResourceIds.LayoutRes.single_image_layout, container, false);
        
        // Page numbers below 10 are zero-padded to two digits
        String drawableName = "drawable/start_guide_" + (pageNumber>=10 ? pageNumber : ("0" + pageNumber));
        // getIdentifier returns 0 when no drawable has that name, so page 3 looks for
        // start_guide_03 and, if it is absent, the page is shown with an empty image view instead
        // of failing.
        int drawableId = getResources().getIdentifier(drawableName, null, context.getPackageName());
        
        if(drawableId != 0) {
        	Drawable drawable = getResources().getDrawable(drawableId);
        	ImageView image = (ImageView) pageView.findViewById(ResourceIds.IdRes2.img_guide_page);
        	image.setImageDrawable(drawable);
        }      	
    return pageView;
    }
}
