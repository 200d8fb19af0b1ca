package com.jaltetix.data.category;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One publication type ({@code <type>}; explore shows type 1): its top categories and the
 * addresses of their images.
 */
@Root(name = "type", strict = false)
public class TypesWithCategory {

    @Element(name = "ID", required = false)
    private int mId;
    @Element(name = "category_images", required = false)
    private CategoryImages mCategoryImages;
    @ElementList(name = "top_categories", entry = "top_category", required = false)
    private ArrayList<TopCategory> mTopCategories;

    public int getId() {
        return mId;
    }

    public CategoryImages getCategoryImages() {
        return mCategoryImages;
    }

    public ArrayList<TopCategory> getTopCategories() {
        return mTopCategories;
    }
}
