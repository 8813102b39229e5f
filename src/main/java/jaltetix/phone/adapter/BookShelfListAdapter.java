/*
 * Lays out a shelf grid for a list view in one of two modes. When shelfItems is set, each row is
 * one category with its name, a more icon and its images; otherwise books are cut into rows of
 * columnCount covers. getView asks getTitle and getImagePaths about a row and rebuilds one
 * vertical cell per column, each holding an ImageView and a caption. Each image is filled either
 * from a cached file decoded on a background thread or through an ImageLoadTask. Cell sizes are
 * fixed once in the constructor from the screen width, and the click listener given there goes on
 * every cell, with the image path as the cell's tag.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.gip.model.CategoryItem;
import jaltetix.phone.task.ImageLoadTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.FileUtils;
import jaltetix.phone.utils.TargetItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class BookShelfListAdapter extends ActionListAdapter {
    public Context context;
    public List<CategoryItem> shelfItems;
    public List<TargetItem> books;
    public int padding;
    public int cellWidth;
    public int cellHeight;
    /**
     * Number of cells built per row in getView, and the divisor that turns the books list into
     * rows.
     */
    private int columnCount = 3;
    private LayoutInflater inflater;
    private View.OnClickListener onItemClickListener;

    public BookShelfListAdapter(Context context, int columnCount, View.OnClickListener onItemClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.columnCount = columnCount;
        // Worked sizing for a 1080 px wide screen: padding = 1080/100*6 = 64.8, truncated to 64;
        // cellWidth = 1080/3 - 64 = 296; cellHeight = 296/3*4 = 394.67, truncated to 394, a 3:4
        // portrait cell. The width uses a fixed third of the screen whatever columnCount is.
        double screenWidth = this.context.getResources().getDisplayMetrics().widthPixels * 1d;
        padding = (int) (screenWidth / 100 * 6);
        cellWidth = (int) (screenWidth / 3) - padding;
        cellHeight = (int) (((double)cellWidth * 1d / 3) * 4);
        this.onItemClickListener = onItemClickListener;

    }

    @Override
    public final int getCount() {
        // shelfItems takes precedence when both lists are set. In book mode the count is rows, not
        // books: 7 books at 3 columns give ceil(7/3) = 3 rows.
        if( shelfItems != null )
            return shelfItems.size();

        if( books != null )
            return (int) Math.ceil(books.size() * 1d / columnCount);

        return 0;
    }

    @Override
    public final Object getItem(int position) {
        // Same precedence as getCount. In book mode a row index is looked up in books, so within
        // this class the result is used as a type test by getImagePaths and getTitle, and
        // getImagePaths also calls this with real book indices.
        if( shelfItems != null )
            return shelfItems.get(position);

        if( books != null )
            return books.get(position);

        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position,
                              View convertView,
                              ViewGroup parent) {
        ViewHolder viewHolder;

        // A newly inflated row has its three child views found once and kept in a ViewHolder on
        // the tag, so recycled rows skip the lookups.
        if (convertView == null) {
            convertView = this.inflater.inflate(
                    ResourceIds.LayoutRes.lp_template_book_reader, null);
            viewHolder = new ViewHolder(
                    (LinearLayout) convertView.findViewById(
                            ResourceIds.IdRes2.imageLayout),
                    (TextView) convertView.findViewById(
                            ResourceIds.IdRes2.title),
                    (ImageView) convertView.findViewById(
                            ResourceIds.IdRes2.more_icon)
            );
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Book rows get "" from getTitle, so the header title and the more icon are hidden;
        // category rows show both.
        if (getTitle(position).isEmpty()) {
            viewHolder.title.setVisibility(View.GONE);
            viewHolder.moreIcon.setVisibility(View.GONE);
        } else {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.moreIcon.setVisibility(View.VISIBLE);
        }

        viewHolder.title.setText(getTitle(position));

        // Cells are rebuilt on every call, so a recycled row never keeps the cells of its former
        // position. An image load started by an earlier call finishes into an ImageView that is no
        // longer in the row.
        viewHolder.imageLayout.removeAllViews();

        // Paths are compacted: books with a null or empty image are skipped, so slot i holds the
        // i-th book in the row that has an image. Slots from filledCount on get "" and show no
        // image.
        int filledCount = getImagePaths(position).size();

        for (int i = 0; i < this.columnCount; i++) {
            final ImageView imageView = new ImageView(this.context);
            imageView.setPadding(this.padding/2, 0, this.padding/2, 0);
            imageView.setLayoutParams(
                new ViewGroup.LayoutParams(
                            this.cellWidth,
                            this.cellHeight));

            String imagePath;
            if (i < filledCount)
                imagePath = getImagePaths(position).get(i);
            else
                imagePath = "";

            // Only paths containing "/" are loaded. For example "covers/b12.jpg" maps to the data
            // dir path plus "/b12.jpg", because the substring starts at the last slash and keeps
            // it.
            if (imagePath.length() > 0 && imagePath.indexOf("/") >= 0) {
                // Cached copy is named after the last path segment of the image URL
                final String filePath = FileUtils.getDataDirPath(this.context) + imagePath.substring(imagePath.lastIndexOf("/"));
                final File file = new File(filePath);
                if (file.exists()) {

                    // Cached files are decoded off the UI thread, and the start is staggered by
                    // position: position 13 waits 13 % 10 * 50 = 150 ms, so positions ending in 0
                    // start at once and those ending in 9 wait 450 ms.
                    new Thread() {
                        public void run() {
                            long delay = position % 10 * 50;
                            try {
                                sleep(delay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // The file is checked again because it may be gone after the sleep. A
                            // null bitmap from an undecodable file leaves the cell empty.
                            if (file.exists()) {
                                final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                if (bitmap != null) {
                                    // The bitmap is posted to the main looper because views may
                                    // only be changed on the UI thread.
                                    new Handler(BookShelfListAdapter.this.context.getMainLooper()).post(new Runnable() {

                                        public void run() {
                                            imageView.setImageBitmap(bitmap);
                                        }

                                    });
                                }
                            }
                        }
                    }.start();
                } else {
                    // With no cached copy, the task gets the cache path computed above. The
                    // listener sets the bitmap when the task finishes, and only if one was
                    // produced.
                    final ImageLoadTask loader = new ImageLoadTask(this.context, imagePath);
                    loader.cacheFile = file;
                    TaskListener l = new TaskListener() {

                        @Override
                        public void onFinished() {
                            if (loader.bitmap != null) {
                                imageView.setImageBitmap(loader.bitmap);
                            }
                        }
                    };

                    loader.listeners.add(l);

                    // executeOnExecutor exists only from API 11. The thread pool lets several
                    // cover loads run at once instead of one after another on the default serial
                    // executor.
                    if (Build.VERSION.SDK_INT < 11) {
                        loader.execute();
                    } else {
                        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            TextView title = new TextView(this.context);
            title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The caption is the title of the first book whose image equals this path. Category
            // rows and unmatched paths get null.
            title.setText(findTitle(imagePath));

            LinearLayout mLinear = new LinearLayout(this.context);
            mLinear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mLinear.setOrientation(LinearLayout.VERTICAL);

            mLinear.addView(imageView, 0);
            mLinear.addView(title, 1);

            // All cells share the one listener. The tag carries the image path ("" for an empty
            // slot) so the listener can tell which cover was tapped.
            if (this.onItemClickListener != null) {
                mLinear.setOnClickListener(this.onItemClickListener);

                mLinear.setTag(imagePath);
            }

            // Weight 1 spreads the cells evenly over the row, and gravity TOP keeps them
            // top-aligned when captions differ in height.
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(this.cellWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparam.weight = 1f;

            lparam.gravity = Gravity.TOP;
            viewHolder.imageLayout.addView(mLinear, i, lparam);
        }

        return convertView;
    }

    /**
     * Linear scan of books for every cell drawn. When two books share an image path, the first one
     * wins.
     */
    private String findTitle(String imagePath) {
        if( books == null )
            return null;

        for( TargetItem t : books ) {
            if( t.image != null && t.image.equals(imagePath) )
                return t.title;
        }
        return null;
    }

    /**
     * A category row returns the item's own images list as is. A book row collects covers from
     * index row*columnCount up to the next row's start, capped at books.size(). For example, row 2
     * of 7 books at 3 columns covers indices 6 to 8 but stops after 6.
     */
    private List<String> getImagePaths(int position) {
        List<String> imagePaths = new ArrayList<>();
        Object item = getItem(position);

        if( item instanceof CategoryItem ) {
            return ((CategoryItem) item).images;
        }

        if( item instanceof TargetItem ) {

            for (int i = position * columnCount;    i < (position + 1) * columnCount && i < books.size() ;    i++) {
                TargetItem bookItem = (TargetItem) getItem(i);
                if( bookItem.image != null && !bookItem.image.isEmpty() )
                    imagePaths.add(bookItem.image);
            }
        }

        return imagePaths;
    }

    /**
     * Only categories have a header title. Anything else yields "" rather than null, which
     * getView's isEmpty() call depends on.
     */
    private String getTitle(int position) {
        Object item = getItem(position);

        if( item instanceof CategoryItem ) {
            return ((CategoryItem) item).name;
        }

        return "";
    }

    public final class ViewHolder {
        LinearLayout imageLayout;
        TextView title;
        ImageView moreIcon;

        public ViewHolder(LinearLayout imageLayout,
                          TextView title,
                          ImageView moreIcon) {
            this.imageLayout = imageLayout;
            this.title = title;
            this.moreIcon = moreIcon;
        }
    }
}
