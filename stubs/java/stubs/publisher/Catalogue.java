/*
 * Stand-in for the publisher's catalogue (part of the publisher web service stand-in): magazine sets,
 * issues with their pages and media, subscription packages, tabs, categories and the test users, read from
 * stubs/resources/publisher/catalogue.xml.
 */
package stubs.publisher;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The read-only catalogue of the publisher stand-in, loaded once from its data file.
 */
final class Catalogue {

    static final String RESOURCE = "/publisher/catalogue.xml";

    /** A magazine set with its subscription packages. */
    static final class MagazineSet {
        String mId, mTitle, mDescription;
        final List<Package> mPackages = new ArrayList<>();
    }

    /** A subscription package of a set. */
    static final class Package {
        String mId, mSetId, mProductId, mCycle;
        double mPrice;
    }

    /** One issue with its pages; sizes in page units, z1/l2 in image pixels. */
    static final class Issue {
        String mId, mSetId, mTitle, mDescription, mDate, mVolume, mLayout, mProductId, mPreview, mPassword;
        double mPrice;
        int mWidth, mHeight, mZ1Width, mL2Width, mTile;
        long mModified;
        boolean mFeatured;
        final Set<String> mCategories = new LinkedHashSet<>();
        final List<Element> mPages = new ArrayList<>();

        boolean isSingleSpread() {
            return "single_spread".equals(mLayout);
        }

        int pageWidth(int index) {
            return intAttr(mPages.get(index), "width", mWidth);
        }

        int pageHeight(int index) {
            return intAttr(mPages.get(index), "height", mHeight);
        }

        /** Level-1 height of one block (the magazine height at level 1). */
        int z1Height() {
            return (int) Math.round((double) mZ1Width * mHeight / mWidth);
        }

        int l2Height() {
            return (int) Math.round((double) mL2Width * mHeight / mWidth);
        }
    }

    /** A tab of the explore screen. */
    static final class Tab {
        String mId, mTitle;
        final List<String> mIssueIds = new ArrayList<>();
    }

    /** A category type with its top categories (each {id, key, name} plus sub-categories). */
    static final class Type {
        String mId, mTitle;
        final List<TopCategory> mTops = new ArrayList<>();
    }

    /** A top category and its sub-categories ({id, key, name}). */
    static final class TopCategory {
        String mId, mKey, mName;
        final List<String[]> mCategories = new ArrayList<>();
    }

    /** A test user as the catalogue gives it. */
    static final class User {
        String mEmail, mName, mPassword;
    }

    final Map<String, MagazineSet> mSets = new LinkedHashMap<>();
    final Map<String, Package> mPackages = new LinkedHashMap<>();
    final Map<String, Issue> mIssues = new LinkedHashMap<>();
    final List<Tab> mTabs = new ArrayList<>();
    final List<Type> mTypes = new ArrayList<>();
    final List<User> mUsers = new ArrayList<>();
    final List<String[]> mTwitterUsers = new ArrayList<>();
    /** Media element of a UID (for its picture size). */
    final Map<String, Element> mMediaByUid = new LinkedHashMap<>();
    String mPrivacyHtml = "";
    /** The app's Play billing public key (X.509, base64), which vouches for purchases. */
    String mBillingKey = "";

    static Catalogue load() {
        try (InputStream in = Catalogue.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing " + RESOURCE + " on the class path");
            }
            Element root = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Catalogue catalogue = new Catalogue();
            catalogue.read(root);
            return catalogue;
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the catalogue " + RESOURCE, e);
        }
    }

    private void read(Element root) {
        for (Element e : children(root, "set")) {
            MagazineSet set = new MagazineSet();
            set.mId = e.getAttribute("id");
            set.mTitle = e.getAttribute("title");
            set.mDescription = e.getAttribute("description");
            for (Element p : children(e, "package")) {
                Package pack = new Package();
                pack.mId = p.getAttribute("id");
                pack.mSetId = set.mId;
                pack.mProductId = p.getAttribute("product");
                pack.mCycle = p.getAttribute("cycle");
                pack.mPrice = Double.parseDouble(p.getAttribute("price"));
                set.mPackages.add(pack);
                mPackages.put(pack.mId, pack);
            }
            mSets.put(set.mId, set);
        }
        for (Element e : children(root, "issue")) {
            int repeat = intAttr(e, "repeat", 1);
            long firstId = Long.parseLong(e.getAttribute("id"));
            for (int n = 0; n < repeat; n++) {
                Issue issue = readIssue(e, n);
                issue.mId = Long.toString(firstId + n);
                mIssues.put(issue.mId, issue);
            }
        }
        for (Element e : children(root, "tab")) {
            Tab tab = new Tab();
            tab.mId = e.getAttribute("id");
            tab.mTitle = e.getAttribute("title");
            tab.mIssueIds.addAll(split(e.getAttribute("issues")));
            mTabs.add(tab);
        }
        for (Element e : children(root, "type")) {
            Type type = new Type();
            type.mId = e.getAttribute("id");
            type.mTitle = e.getAttribute("title");
            for (Element t : children(e, "top")) {
                TopCategory top = new TopCategory();
                top.mId = t.getAttribute("id");
                top.mKey = t.getAttribute("key");
                top.mName = t.getAttribute("name");
                for (Element c : children(t, "category")) {
                    top.mCategories.add(new String[]{c.getAttribute("id"), c.getAttribute("key"), c.getAttribute("name")});
                }
                type.mTops.add(top);
            }
            mTypes.add(type);
        }
        for (Element e : children(root, "account")) {
            User user = new User();
            user.mEmail = e.getAttribute("email");
            user.mName = e.getAttribute("name");
            user.mPassword = e.getAttribute("password");
            mUsers.add(user);
        }
        for (Element e : children(root, "twitter")) {
            mTwitterUsers.add(new String[]{e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("screen")});
        }
        for (Element e : children(root, "privacy")) {
            mPrivacyHtml = e.getTextContent().trim();
        }
        for (Element e : children(root, "billing-key")) {
            mBillingKey = e.getTextContent().trim();
        }
    }

    /** The n-th issue an issue element stands for (n > 0 only with "repeat": one week older each). */
    private Issue readIssue(Element e, int n) {
        Issue issue = new Issue();
        issue.mSetId = e.getAttribute("set");
        issue.mTitle = e.getAttribute("title") + (e.hasAttribute("repeat") ? " #" + (n + 1) : "");
        issue.mDescription = e.getAttribute("description");
        issue.mDate = java.time.LocalDate.parse(e.getAttribute("date")).minusWeeks(n).toString();
        issue.mVolume = e.hasAttribute("volume") ? e.getAttribute("volume") : issue.mDate;
        issue.mLayout = e.getAttribute("layout");
        issue.mWidth = intAttr(e, "width", 1000);
        issue.mHeight = intAttr(e, "height", 1400);
        issue.mZ1Width = intAttr(e, "z1", issue.mWidth * 4 / 5);
        issue.mL2Width = intAttr(e, "l2", issue.mWidth * 2);
        issue.mTile = intAttr(e, "tile", 512);
        issue.mPrice = e.hasAttribute("price") ? Double.parseDouble(e.getAttribute("price")) : 0;
        issue.mProductId = e.getAttribute("product");
        issue.mPreview = e.getAttribute("preview");
        issue.mPassword = e.getAttribute("password");
        issue.mFeatured = "true".equals(e.getAttribute("featured"));
        issue.mModified = Long.parseLong(e.getAttribute("modified")) + n;
        issue.mCategories.addAll(split(e.getAttribute("categories")));
        issue.mPages.addAll(children(e, "page"));
        for (Element page : issue.mPages) {
            indexMedia(page);
        }
        return issue;
    }

    private void indexMedia(Element parent) {
        for (Element e : children(parent, null)) {
            if (e.hasAttribute("uid")) {
                mMediaByUid.put(e.getAttribute("uid"), e);
            }
            indexMedia(e);
        }
    }

    /** The packages of the set, empty for an unknown set. */
    List<Package> packagesOf(String setId) {
        MagazineSet set = mSets.get(setId);
        return set == null ? new ArrayList<>() : set.mPackages;
    }

    /** True when no other issue of its set is newer. */
    boolean isLatest(Issue issue) {
        for (Issue other : mIssues.values()) {
            if (other.mSetId.equals(issue.mSetId) && other.mDate.compareTo(issue.mDate) > 0) {
                return false;
            }
        }
        return true;
    }

    /** The media entries of every page of every issue, those of one element name (null: all). */
    List<Element> media(String name) {
        List<Element> list = new ArrayList<>();
        for (Issue issue : mIssues.values()) {
            for (Element page : issue.mPages) {
                list.addAll(children(page, name));
            }
        }
        return list;
    }

    /** Top category of the id, or null. */
    TopCategory topCategory(String id) {
        for (Type type : mTypes) {
            for (TopCategory top : type.mTops) {
                if (top.mId.equals(id)) {
                    return top;
                }
            }
        }
        return null;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
                list.add((Element) node);
            }
        }
        return list;
    }

    static int intAttr(Element e, String name, int fallback) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : fallback;
    }

    static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        for (String item : Arrays.asList(list.split(","))) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
