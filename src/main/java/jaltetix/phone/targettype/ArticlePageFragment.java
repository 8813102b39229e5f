/*
 * Fragment that shows one catalog article as a page: title, subtitle, an optional background image
 * loaded from a URL, and a button that opens the article's target. The article field is
 * package-visible and is read in onCreateView, so it must be assigned before the view is created.
 * setArguments is overridden to do nothing, so a Bundle cannot supply it. onDestroy detaches the
 * loaded bitmap from the image view before the fragment goes away.
 */
package jaltetix.phone.targettype;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.targettype.kaohsiungbus.CatalogParser;

import java.util.Map;

public final class ArticlePageFragment extends Fragment {

    private ViewGroup container;
    private ImageView backgroundImage;
    /**
     * Passed to setTextSize, which treats the numbers as scaled pixels.
     */
    private int titleTextSize = 15;
    private int subtitleTextSize = 12;
    CatalogParser.Article article;
    int width;
    int height;

    @Override public final void onDestroy() {

        AppConfig.logDebug("recycleImageMemory()");

        // 清除一些 image memory
        if ( (backgroundImage != null) && (backgroundImage.getDrawable() != null) ) {

            // A drawable that is not a BitmapDrawable fails the cast; the exception is swallowed,
            // so super.onDestroy still runs.
            try {
                Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                if ((bitmap != null) && !bitmap.isRecycled()) {
                    AppConfig.logDebug("clear imageview bitmap");
                    // Only the view's reference is dropped; the bitmap itself is not recycled
                    // here.
                    backgroundImage.setImageDrawable(null);
                }
            } catch (Exception e) { /*nothing */ }
        }

        super.onDestroy();
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedLessonState) {

        // inflate the main layout for the fragment
        this.container = (ViewGroup) inflater.inflate(ResourceIds.LayoutRes.article_page_segment, container, false);

        // Without an article the page shows only its static layout: the spinner and the text
        // background are hidden, and no click listener is set.
        if(article == null) {
            ((ProgressBar)this.container.findViewById(ResourceIds.IdRes2.progress_bar)).setVisibility(View.GONE);
            ((ImageView) this.container.findViewById(ResourceIds.IdRes2.img_text_bg)).setVisibility(View.GONE);
            return this.container;
        }

        // 有資料
        TextView txtTitle = (TextView) this.container.findViewById(ResourceIds.IdRes2.txt_title);

        TextView txtSubtitle = (TextView) this.container.findViewById(ResourceIds.IdRes2.txt_subtitle);
        // Text and size change only when the value exists, so a missing title keeps the layout's
        // default text and size.
        if (article.childValues.get("title") != null) {
            txtTitle.setText(article.childValues.get("title"));
            txtTitle.setTextSize(titleTextSize);
        }
        if (article.childValues.get("subtitle") != null) {
            txtSubtitle.setText(article.childValues.get("subtitle"));
            txtSubtitle.setTextSize(subtitleTextSize);
        }

        String url = article.childValues.get("image");
        // Only URLs starting with "http" are loaded. Otherwise backgroundImage stays null and
        // onDestroy skips clearing it.
        if (url != null && url.startsWith("http")) {

            backgroundImage = (ImageView) this.container.findViewById(ResourceIds.IdRes2.img_article_background);

            final ProgressBar progressBar = (ProgressBar) this.container.findViewById(ResourceIds.IdRes2.progress_bar);
            // The spinner is shown before the load starts and is handed to loadImageWithGlide
            // together with the target view.
            progressBar.setVisibility(View.VISIBLE);

            AppConfig.logDebug("width = " + width + ", height = " + height);
            AppConfig.loadImageWithGlide(getActivity(), url, backgroundImage, progressBar);
        }

        final String targetId = article.targetId;
        Button gotoTargetBtn = (Button) this.container.findViewById(ResourceIds.IdRes2.btn_goto_target);
        gotoTargetBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Bundle args = new Bundle();
                args.putString("targetType", "cp");
                args.putString("targetId", targetId);

                // Entries are copied after targetType and targetId, so a childValues key named
                // "targetId" overwrites the article's id. For example, {title: A} yields
                // targetType=cp, targetId and title=A.
                for (Map.Entry entry : article.childValues.entrySet()) {
                    args.putString(entry.getKey().toString(), entry.getValue().toString());
                }
                AppConfig.openTargetFragment(getActivity(), args);
            }
        });

        return this.container;
    }

    @Override public final void setArguments(Bundle args) {}
}
