/*
 * Shows one of two lists in the same grid, chosen by whether a top category is set: the top
 * categories, or that category's sub-categories. Each bind builds an image URL by filling the
 * matching template with the category keys and the fixed type and size, and shows no image while
 * that template is unknown. Clicks report the adapter position within whichever list is showing,
 * and every setter except the size and listener ones redraws the whole grid.
 */
package com.jaltetix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.data.category.Category;
import com.jaltetix.data.category.TopCategory;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide;
import com.jaltetix.utils.UrlParserUtils;

import java.util.List;

/**
 * Category tiles: the top categories, or, once a top category is set, its sub-categories. Each
 * tile shows the category image built from the URL templates, and its name.
 */
public class TypesWithCategoryAdapter extends RecyclerView.Adapter<TypesWithCategoryAdapter.CategoryViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    // The image variant and size the category screens ask for.
    private static final String IMAGE_TYPE = "R";
    private static final String IMAGE_SIZE = "2";

    /**
     * Width and height for square tiles, in pixels; zero or less keeps the layout's own size.
     */
    private int mItemDimen;
    private OnItemClickListener mOnItemClickListener;
    private List<TopCategory> mTopCategories;
    /**
     * When set, it takes precedence over mTopCategories in both the count and binding.
     */
    private TopCategory mTopCategory;
    private String mTopCategoryUrl;
    private String mSubCategoryUrl;

    public void setItemDimen(int itemDimen) {
        mItemDimen = itemDimen;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setTopCategories(List<TopCategory> topCategories) {
        mTopCategories = topCategories;
        notifyDataSetChanged();
    }

    public void setCategoryUrls(String topCategoryUrl, String subCategoryUrl) {
        mTopCategoryUrl = topCategoryUrl;
        mSubCategoryUrl = subCategoryUrl;
        notifyDataSetChanged();
    }

    /**
     * With a top category the tiles are its sub-categories; null lists the top categories.
     */
    public void setTopCategory(TopCategory topCategory) {
        mTopCategory = topCategory;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A top category without a sub-category list shows no tiles; it does not fall back to the
        // top list.
        if (mTopCategory != null) {
            return mTopCategory.getCategories() == null ? 0 : mTopCategory.getCategories().size();
        }
        return mTopCategories == null ? 0 : mTopCategories.size();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, parent, false);
        // The size is applied only when a holder is created, so a later setItemDimen affects new
        // holders only.
        if (mItemDimen > 0) {
            view.getLayoutParams().width = mItemDimen;
            view.getLayoutParams().height = mItemDimen;
        }
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        String name;
        // Stays null while the matching URL template is missing, for example before
        // setCategoryUrls.
        String url = null;
        if (mTopCategory != null) {
            Category category = mTopCategory.getCategories().get(position);
            name = category.getName();
            if (mSubCategoryUrl != null) {
                // A sub-category URL needs two keys: the parent's key and the sub-category's own.
                url = UrlParserUtils.subCategoryUrlParser(mSubCategoryUrl, mTopCategory.getKey(), category.getKey(),
                        IMAGE_TYPE, IMAGE_SIZE);
            }
        } else {
            TopCategory topCategory = mTopCategories.get(position);
            name = topCategory.getName();
            if (mTopCategoryUrl != null) {
                url = UrlParserUtils.topCategoryUrlParser(mTopCategoryUrl, topCategory.getKey(), IMAGE_TYPE, IMAGE_SIZE);
            }
        }
        holder.tvName.setText(name);
        if (url != null) {
            Glide.with(JaltetixApplication.getContext(), 1)
                    .load(new GlideImage(url))
                    .dontAnimate()
                    .into(holder.ivImage);
        } else {
            // Clearing matters for recycled tiles, which would otherwise keep the previous
            // category's picture.
            holder.ivImage.setImageDrawable(null);
        }
    }

    final class CategoryViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivImage;
        final TextView tvName;

        CategoryViewHolder(View itemView) {
            super(itemView);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_category);
            tvName = (TextView) itemView.findViewById(R.id.tv_category_name);
            itemView.setOnClickListener(v -> {
                // Read at click time so the position matches the list now shown; NO_POSITION and a
                // missing listener are ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(position);
                }
            });
        }
    }
}
