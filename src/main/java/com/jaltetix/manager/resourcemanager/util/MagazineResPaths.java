/*
 * Builds the download URL lists for one magazine issue: page thumbnails, page blocks, zoom-layer
 * tiles and active-data images. The constructor sets preview mode once, based on whether
 * MagazineUtils.isIssuePayable reports the issue payable given the bought ids. loadMagazineResURLs
 * chooses the pages, fills the shared fields mPages, mLayoutType and mThumbnailPaths that the
 * private helpers read, moves the first two thumbnail and block URLs into the high-priority list,
 * and returns the rest. loadHighPriorityResUrls only returns what the last loadMagazineResURLs
 * call built, so it must come after it; getMagazineResTotalCount repeats the whole build.
 */
package com.jaltetix.manager.resourcemanager.util;

import com.jaltetix.constants.ActiveDataType;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.Page;
import com.jaltetix.data.magazinedata.activedata.ActiveData;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.data.magazinedata.activedata.GalleryActiveData;
import com.jaltetix.data.magazinedata.activedata.GalleryImageData;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.qozix.tileview.detail.DetailLevelPatternParserDefault;
import com.jaltetix.utils.MagazineUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MagazineResPaths {
    private MagazineMobileFull mMagazineMobileFull;
    private DetailLevelPatternParserDefault mParser = new DetailLevelPatternParserDefault();
    /**
     * Set only in the constructor and never cleared, so one instance stays in preview mode for its
     * whole life.
     */
    private boolean isPreview;
    /**
     * Reassigned on each loadMagazineResURLs call; the helpers loop over it, so they are only
     * valid after it is set there.
     */
    private List<Page> mPages;
    private String mLayoutType;


    /**
     * Recreated on each load; loadThumbnailUrls appends to this list and returns it.
     */
    private ArrayList<String> mThumbnailPaths;
    /**
     * Null until loadMagazineResURLs has run.
     */
    private ArrayList<String> mHighPriorityResUrls;

    /**
     * In preview mode, the entry at index 1 and the last entry are read, so at least two entries
     * are needed.
     */
    private List<Integer> mPreviewPagePositions;

    /**
     * Sum of the returned list and the high-priority list from the latest build; duplicate URLs
     * are counted each time.
     */
    private int mMagazineTotalResCount;


    public MagazineResPaths(MagazineMobileFull magazine) {
        mMagazineMobileFull = magazine;
        Magazine currentMagazine = mMagazineMobileFull.getMagazine();
        mPreviewPagePositions = MagazineUtils.getPreviewPagePositions(currentMagazine.getPreviewPages());
        Set<String> boughtMagazineIds = MagazineResInfo.getInstance().getBoughtIds();
         if(MagazineUtils.isIssuePayable(currentMagazine, boughtMagazineIds)) {
                isPreview = true;
         }
    }

    /*
   * Magazine Resources
   * **/

    public ArrayList<String> loadMagazineResURLs() {
//        1. single page
//            highPrioraty (url-must be loaded first)
        ArrayList<String> magazineResURLs = new ArrayList<>();
        ArrayList<String> singlePageTumbnailGeneratedURLs = new ArrayList<>();
        ArrayList<String> singlePageBlockResURLs = new ArrayList<>();
        mHighPriorityResUrls = new ArrayList<>();



        // The preview subset is page 0 plus the contiguous range from the position at index 1 to
        // the last position, inclusive. For positions [0, 4, 5, 6] this gives pages 0, 4, 5 and 6,
        // and pages 1 to 3 are skipped.
        if (isPreview && mPreviewPagePositions != null) {
            int previewLastPagePos = mPreviewPagePositions.size() - 1;
            mPages = new ArrayList<>();
            mPages.add(mMagazineMobileFull.getPages().get(0));
            // The end of subList is exclusive, hence the +1; the preview list is a copy, so the
            // issue's own page list is not modified.
            mPages.addAll(mMagazineMobileFull.getPages().subList(mPreviewPagePositions.get(1), mPreviewPagePositions.get(previewLastPagePos) + 1));
        } else {
            mPages = mMagazineMobileFull.getPages();
        }


        Magazine magazine = mMagazineMobileFull.getMagazine();
        long lastModified = magazine.getLastModified();
        mLayoutType = magazine.getLayoutType();
        String baseUrl = magazine.getHrUrl().getBase();
        String blockSuffixFixed = magazine.getHrUrl().getBlockSuffixFixed();
        String blockSuffixFixedUrl = baseUrl + blockSuffixFixed;

        mThumbnailPaths = new ArrayList<>();
        if (isPreview) {
            // In preview the loop runs over the issue's page positions up to the last preview one;
            // loadThumbnailUrls adds the cover URL on its own.
            singlePageTumbnailGeneratedURLs.addAll(loadThumbnailUrls(magazine.getId(), mPreviewPagePositions != null
                    ? mPreviewPagePositions.get(mPreviewPagePositions.size() - 1) + 1 : mPages.size() - 1));
        } else {
            // Outside preview, every second page index from 0 up to the page count is requested.
            // For 5 pages the start values are 0, 2 and 4.
            singlePageTumbnailGeneratedURLs.addAll(loadThumbnailUrls(magazine.getId(), mPages.size()));
        }

        String pageSuffex;


        // Tablets get the medium page suffix; both branches then get the base URL as a prefix.
        if (DeviceMetricsUtils.isTablet()) {
            pageSuffex = magazine.getHrUrl().getPageSuffixMedium();
        } else {
            pageSuffex = magazine.getHrUrl().getPageSuffix();
        }
        pageSuffex = baseUrl + pageSuffex;
        int magazineHeight = magazine.getHeight();
        singlePageBlockResURLs.addAll(loadSinglePageBlockUrls(pageSuffex, lastModified, magazineHeight));


//        2.   scrollpages

        List<String> scrollPageTumbnailGeneratedURLs = new ArrayList<>();
        List<String> blockPageResURLs = new ArrayList<>();


        List<String> singlePageTHighPTumbnailGeneratedURLs = new ArrayList<>();
        List<String> singlePageBlockHighPResURLs = new ArrayList<>();


//        highPriority
        if (singlePageTumbnailGeneratedURLs.size() > 2) {
            // The first two thumbnail URLs go to the high-priority list and the rest to the
            // regular list. Both subList results are views of the source list. With two or fewer
            // URLs, all of them are high priority and the scroll list stays empty.
            singlePageTHighPTumbnailGeneratedURLs = singlePageTumbnailGeneratedURLs.subList(0, 2);
            scrollPageTumbnailGeneratedURLs = singlePageTumbnailGeneratedURLs.subList(2, singlePageTumbnailGeneratedURLs.size());
        } else {
            singlePageTHighPTumbnailGeneratedURLs.addAll(singlePageTumbnailGeneratedURLs);
        }

        List<String> scrollPageBlockResURLs = new ArrayList<>();

        // Same split for block URLs: blocks 0 and 1 (for example both blocks of a tall first page)
        // load first.
        if (singlePageBlockResURLs.size() > 2) {
            singlePageBlockHighPResURLs = singlePageBlockResURLs.subList(0, 2);
            scrollPageBlockResURLs = singlePageBlockResURLs.subList(2, singlePageBlockResURLs.size());
        } else {
            singlePageBlockHighPResURLs.addAll(singlePageBlockResURLs);
        }

        // High-priority order is blocks, then thumbnails. The regular list holds the remaining
        // blocks, then thumbnails, then active-data images, then zoom tiles.
        mHighPriorityResUrls.addAll(singlePageBlockHighPResURLs);
        mHighPriorityResUrls.addAll(singlePageTHighPTumbnailGeneratedURLs);
        magazineResURLs.addAll(scrollPageBlockResURLs);
        magazineResURLs.addAll(scrollPageTumbnailGeneratedURLs);
        magazineResURLs.addAll(loadCurrentPageActiveDataResURL());

        magazineResURLs.addAll(loadZoomLayerTileUrls(blockSuffixFixedUrl, lastModified, magazine.getHeight(),
                magazine.getZ2TileWidth(), magazine.getZ2TileHeight()));
        mMagazineTotalResCount = magazineResURLs.size() + mHighPriorityResUrls.size();

        return magazineResURLs;
    }

    public ArrayList<String> loadHighPriorityResUrls() {
        return this.mHighPriorityResUrls;
    }

    /**
     * Height 400 and num 1 are fixed, so each URL asks for one thumbnail. In preview, the cover
     * (start 0) is added first and the loop starts at the second preview position. For positions
     * [0, 4, 5, 6] and a pageSize of 7, the starts are 0, 4 and 6.
     */
    private List<String> loadThumbnailUrls(String magId, int pageSize) {
        int start = 0;
        int num = 1;
        int heightForBitmap = 400;

        if (isPreview && mPreviewPagePositions != null) {
            start = mPreviewPagePositions.get(1);
            String cover = "https://www.magazine-service.example/Frontend/WebService/pageThumbnailList.php?mID=" + magId + "&height=" + heightForBitmap + "&start=" + 0 + "&num=" + num;
            mThumbnailPaths.add(cover);
        }
        // every second page position is requested
        for (int i = start; i < pageSize; i = i + 2) {
            String url = "https://www.magazine-service.example/Frontend/WebService/pageThumbnailList.php?mID=" + magId + "&height=" + heightForBitmap + "&start=" + i + "&num=" + num;
            mThumbnailPaths.add(url);
        }

        return mThumbnailPaths;

    }

    /**
     * Produces one URL per page of the given list from its L2 type, using the index within that
     * list, not the issue position.
     */
    private ArrayList<String> loadPageFullUrls(String url, long lastModified, List<Page> pages) {
        ArrayList<String> pageUrls = new ArrayList<String>();
        for (int i = 0; i < pages.size(); i++) {
            String pageTypeSuffix = mParser.pagefullSuffix(url, i, pages.get(i).getL2Type(), lastModified);
            pageUrls.add(pageTypeSuffix);
        }
        return pageUrls;
    }

    /**
     * Each page needs ceil(pageHeight / magHeight) blocks, and a page height of 0 falls back to
     * the magazine height, which gives one block. Example: 2500 / 1000 = 2.5, so blocks 0, 1 and
     * 2. The page number is the page's position in the issue, also in preview.
     */
    private List<String> loadSinglePageBlockUrls(String url, long lastModified, int magHeight) {
        ArrayList<String> singlePageMagazineResURLs = new ArrayList<>();
        for (int i = 0; i < mPages.size(); i++) {
            Page page = mPages.get(i);
            int pageHeight;
            if (page.getHeight() != 0) {
                pageHeight = page.getHeight();
            } else {
                pageHeight = magHeight;
            }

            // Float division so that the ceiling counts a partial block. With a page height equal
            // to the magazine height, the ratio is exactly 1.
            float heightRatio = (float) pageHeight / magHeight;
            int countInPageInt = (int) Math.ceil(heightRatio);
            // indexOf uses equals on Page, so if two pages compare equal, the first one's issue
            // position is used.
            String singlePagetilePattern = mParser.pagefullSuffix(url, mMagazineMobileFull.getPages().indexOf(page), page.getL2Type(), lastModified);
            for (int j = 0; j < countInPageInt; j++) {
                // Block j is substituted into the page pattern built from the L2 type.
                String pageSuffexUrl = mParser.parseBlockPage(singlePagetilePattern, j);
                singlePageMagazineResURLs.add(pageSuffexUrl);
            }
        }
        return singlePageMagazineResURLs;
    }

    /**
     * Emits a fixed z2Y by z2X grid for every page, whatever the page size, in row-major order
     * from the L1-type pattern.
     */
    private ArrayList<String> loadPageTileResURL(String url, long lastModified, int z2X, int z2Y) {
        ArrayList<String> tilesResURL = new ArrayList<String>();
        for (int i = 0; i < mPages.size(); i++) {
            String tilePattern = mParser.pagefullSuffix(url, mMagazineMobileFull.getPages().indexOf(mPages.get(i)), mPages.get(i).getL1Type(), lastModified);
            for (int j = 0; j < z2Y; j++) {
                for (int k = 0; k < z2X; k++) {
                    String fileName = mParser.parseTile(tilePattern, j, k);
                    tilesResURL.add(fileName);
                }
            }
        }
        return tilesResURL;
    }

    /**
     * The grid for each page is sized from its L2 width. The height is scaled by the page's aspect
     * ratio: the page's own height for "single_spread", otherwise the magazine height. Example: L2
     * width 2000, page width 1000, magazine height 1400 give 2800. With 512×512 tiles that is
     * ceil(3.9)=4 columns by ceil(5.47)=6 rows, so 24 tiles.
     */
    private ArrayList<String> loadZoomLayerTileUrls(String url, long lastModified, int magHeight, int z2TileWidth, int z2TileHeight) {
        ArrayList<String> tilesResURL = new ArrayList<String>();
        for (int i = 0; i < mPages.size(); i++) {
            Page page = mPages.get(i);
            String tilePattern = mParser.pagefullSuffix(url, mMagazineMobileFull.getPages().indexOf(page), page.getL1Type(), lastModified);
            int pageWidth = page.getWidth();
            int imgWz2 = page.getL2Width();
            int imgHz2;
            // mLayoutType is assigned in loadMagazineResURLs before this helper is called.
            if (mLayoutType.equals("single_spread")) {
                imgHz2 = (int) (imgWz2 * ((double) page.getHeight() / pageWidth));
            } else {
                imgHz2 = (int) (imgWz2 * ((double) magHeight / pageWidth));
            }
            int z2X = (int) Math.ceil((double) imgWz2 / z2TileWidth);
            int z2Y = (int) Math.ceil((double) imgHz2 / z2TileHeight);
            // Rows are the outer loop and columns the inner one, so the URLs come out row by row.
            for (int j = 0; j < z2Y; j++) {
                for (int k = 0; k < z2X; k++) {
                    String fileName = mParser.parseTile(tilePattern, j, k);
                    tilesResURL.add(fileName);
                }
            }
        }
        return tilesResURL;
    }

    /**
     * Gallery images add their URL path only when the URL object is non-null. VIDEO and YOUTUBE
     * add getThumbnailURL() as returned.
     */
    private ArrayList<String> loadCurrentPageActiveDataResURL() {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < mPages.size(); i++) {
            Page page = mPages.get(i);
            ActiveData activeDatas = page.getActiveData();
            // Pages without active data, or with a null list, add nothing.
            if (activeDatas != null) {
                List<ActiveDataParent> activeDataList = activeDatas.getList();
                if (activeDataList != null) {
                    for (int j = 0; j < activeDataList.size(); j++) {
                        ActiveDataParent activeData = activeDataList.get(j);
                        int activeDataType = activeData.getActiveDataType();
                        // A gallery, or a video or YouTube item with a thumbnail
                        if (activeDataType == ActiveDataType.GALLERY) {
                            // The cast relies on GALLERY always being a GalleryActiveData.
                            ArrayList<GalleryImageData> galleryImageDatas = ((GalleryActiveData) activeData).getGalleryImageData();
                            if (galleryImageDatas != null) {
                                for (int k = 0; k < galleryImageDatas.size(); k++) {
                                    if (null != galleryImageDatas.get(k).getActiveDataUrl())
                                        paths.add(galleryImageDatas.get(k).getActiveDataUrl().getPath());
                                }
                            }
                        } else if (activeDataType == ActiveDataType.VIDEO ||
                                activeDataType == ActiveDataType.YOUTUBE) {
                            // Other active-data types add nothing.
                            paths.add(activeData.getThumbnailURL());

                        }
                    }
                }
            }
        }
        return paths;
    }

    public int getMagazineResTotalCount() {
       // Rebuilds everything, replacing mPages, mThumbnailPaths and mHighPriorityResUrls, so lists
       // fetched earlier are no longer the instance's current ones.
       loadMagazineResURLs();
        return mMagazineTotalResCount;
    }
}
