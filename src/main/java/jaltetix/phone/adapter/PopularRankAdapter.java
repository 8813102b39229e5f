/*
 * Feeds a RecyclerView with image-only rows whose pictures Glide loads from each item's "imgUrl"
 * value. Row clicks go through one adapter-wide OnClickListener: onBindViewHolder stores the bound
 * position in the row's tag, and onClick reads it back and passes it to the optional
 * ItemClickListener. The caller assigns items and listener after construction; getItemCount
 * reports zero while items is null.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.app.ResourceIds;

public final class PopularRankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    public List<Map<String, Object>> items;
    private Context context;
    public ItemClickListener listener = null;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the view itself; passing the parent
        // still gives the row the parent's layout params.
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(ResourceIds.LayoutRes.adapter_popular_lend_rank, viewGroup, false);
        PopularViewHolder myViewHolder = new PopularViewHolder(v);
        v.setOnClickListener(this);
        return myViewHolder;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final PopularViewHolder viewHolder = (PopularViewHolder) holder;
        // Boxed Integer read back by onClick; it holds the position from the last bind of this
        // view.
        holder.itemView.setTag(position);
        // A missing "imgUrl" key makes get return null, and toString then throws
        // NullPointerException.
        final String imgUrl = items.get(position).get("imgUrl").toString();
        com.bumptech.glide.Glide.with(context)
                .load(imgUrl)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform())
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    // Returning false lets Glide go on to put the loaded image into the target.
                    @Override
                    public final boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        viewHolder.imageView.setVisibility(View.VISIBLE);
                        return false;
                    }

                    // Returning false leaves Glide's own failure handling in place; the view is
                    // still made visible.
                    @Override
                    public final boolean onLoadFailed(@Nullable com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                        new StringBuilder("Glide Exception:").append(e.toString());
                        viewHolder.imageView.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(((PopularViewHolder) holder).imageView);
    }

    @Override
    public final int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public final class PopularViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public PopularViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(ResourceIds.IdRes2.image_book);

        }
    }

    public PopularRankAdapter(Context context) {
        this.context = context;

    }

    @Override
    public final void onClick(View view) {
        // Clicks are ignored while no listener is set.
        if (listener != null)
            listener.onItemClick((int) view.getTag());
    }
}
