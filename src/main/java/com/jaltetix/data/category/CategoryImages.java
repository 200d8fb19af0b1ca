package com.jaltetix.data.category;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Address templates of the category images ({@code <category_images>}), with the placeholders
 * %top_key%, %sub_key%, %type% and %size% that UrlParserUtils fills in.
 */
@Root(name = "category_images", strict = false)
public class CategoryImages {

    @Element(name = "top_category", required = false)
    private String mTopCategory;
    @Element(name = "sub_category", required = false)
    private String mSubCategory;

    public String getTopCategory() {
        return mTopCategory;
    }

    public String getSubCategory() {
        return mSubCategory;
    }
}
