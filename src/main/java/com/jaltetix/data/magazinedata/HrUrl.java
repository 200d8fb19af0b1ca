/*
 * Holds the pieces read from an hr_url element: a base string and five suffix strings for the
 * full, block, page, fixed-block and medium-page variants. Every element is optional, so any field
 * can be null, and the class only stores the values without joining them.
 */
package com.jaltetix.data.magazinedata;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "hr_url", strict = false)
public class HrUrl {

    /**
     * With no name given, Simple XML uses the field name, so this reads a child tag named base.
     */
    @Element(required = false)
    private String base;
    /**
     * The remaining tags are named explicitly, so renaming a field here does not change which XML
     * element it reads.
     */
    @Element(name = "full_suffix", required = false)
    private String fullSuffix;
    @Element(name = "block_suffix", required = false)
    private String blockSuffix;
    @Element(name = "page_suffix", required = false)
    private String pageSuffix;
    @Element(name = "block_suffix_fixed", required = false)
    private String blockSuffixFixed;
    @Element(name = "page_suffix_medium", required = false)
    private String pageSuffixMedium;

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getFullSuffix() {
        return fullSuffix;
    }

    public void setFullSuffix(String fullSuffix) {
        this.fullSuffix = fullSuffix;
    }

    public String getBlockSuffix() {
        return blockSuffix;
    }

    public void setBlockSuffix(String blockSuffix) {
        this.blockSuffix = blockSuffix;
    }

    public String getPageSuffix() {
        return pageSuffix;
    }

    public void setPageSuffix(String pageSuffix) {
        this.pageSuffix = pageSuffix;
    }

    public String getBlockSuffixFixed() {
        return blockSuffixFixed;
    }

    public void setBlockSuffixFixed(String blockSuffixFixed) {
        this.blockSuffixFixed = blockSuffixFixed;
    }

    public String getPageSuffixMedium() {
        return pageSuffixMedium;
    }

    public void setPageSuffixMedium(String pageSuffixMedium) {
        this.pageSuffixMedium = pageSuffixMedium;
    }
}
