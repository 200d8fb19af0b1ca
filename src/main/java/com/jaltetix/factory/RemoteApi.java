/*
 * Declares the remote calls, which Retrofit builds from the annotations on each method. Every path
 * is relative, so it resolves against the base URL of the service it is called through. For
 * example, a base ending in Frontend/WebService/ turns forgotPassword.php into
 * Frontend/WebService/forgotPassword.php. Factory makes one service per base URL and converter
 * type, so a caller picks the service whose converter reads the method's return type. That is JSON
 * for Status and AccountSettings, Simple XML for the gateway replies, and the scalar converter for
 * the String calls.
 */
package com.jaltetix.factory;

import com.jaltetix.data.Banners;
import com.jaltetix.data.MagazineSetList;
import com.jaltetix.data.accountSettings.AccountSettings;
import com.jaltetix.data.accountSettings.BindGuestAccountResponse;
import com.jaltetix.data.accountSettings.CreateGuestAccountResponse;
import com.jaltetix.data.accountSettings.NotificationToken;
import com.jaltetix.data.accountSettings.NotificationsSettings;
import com.jaltetix.data.accountSettings.PrivateMagazineAccess;
import com.jaltetix.data.accountSettings.Status;
import com.jaltetix.data.accountSettings.loginsecstr.Full_LoginSecStr;
import com.jaltetix.data.category.Full_TypesCategories;
import com.jaltetix.data.inapppurchase.Full_InAppPurchase;
import com.jaltetix.data.inapppurchase.RestorePurchase;
import com.jaltetix.data.magazinedata.MagazineMetaData;
import com.jaltetix.data.magazinedata.boughtmagazineData.Full_BoughtMagazine;
import com.jaltetix.data.magazinedata.ipadtabs.Full_IpadTabs;
import com.jaltetix.data.magazinedata.magazineListCount.Full_MagazineListCount;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.data.magazinedata.magazinemobilefull.Full_MagazineMobileFull;
import com.jaltetix.data.magazinedata.subscriptiondata.FullSubscription;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The publisher's web service and the media services the reader asks, as Retrofit sees them.
 * <ul>
 * <li>Account calls (JSON) post form fields to {@code Frontend/WebService/*.php}, social logins to
 * {@code auth/*.php}.</li>
 * <li>Catalogue, purchase and settings calls (XML) all post one request envelope as the form
 * field {@code xml} (and the language as {@code lang} where the caller gives one) to
 * {@code Frontend/WebService/jcsip.php}; the envelope's request element names the command.</li>
 * <li>The privacy page, the SoundCloud track lookup and the Vimeo metadata come back as text.</li>
 * </ul>
 */
public interface RemoteApi {

    /**
     * Form field names shared by every gateway call; changing one renames the field for all of
     * them.
     */
    String FIELD_XML = "xml";
    String FIELD_LANG = "lang";
    /**
     * Used as the path of every gateway call; a base URL without a trailing "/" would resolve it
     * one level higher.
     */
    String XML_GATEWAY = "jcsip.php";

    // account (JSON)

    @FormUrlEncoded
    @POST("forgotPassword.php")
    Call<Status> forgotPassword(@Field("email") String email);

    /**
     * The session cookie set by a successful login reply is kept by Factory's shared client and
     * sent with later calls.
     */
    @FormUrlEncoded
    @POST("login.php")
    Call<AccountSettings> login(@Field("email") String email, @Field("password") String password);

    /**
     * Carries no email or account id; the request relies on the session cookie that the shared
     * client adds.
     */
    @FormUrlEncoded
    @POST("changePassword.php")
    Call<Status> changePassword(@Field("old_password") String oldPassword,
                                @Field("new_password") String newPassword,
                                @Field("confirm_password") String confirmPassword);

    /**
     * Posts name, email and password as three form fields and reads only a Status back.
     */
    @FormUrlEncoded
    @POST("createAccount.php")
    Call<Status> createAccount(@Field("name") String name, @Field("email") String email,
                               @Field("password") String password);

    /**
     * Posts only a relative file name, so it reaches the auth/ scripts just through a service
     * whose base URL ends in auth/.
     */
    @FormUrlEncoded
    @POST("facebook.php")
    Call<AccountSettings> socialFBJLogin(@Field("id") String id, @Field("name") String accountName,
                                         @Field("password") String password);

    /**
     * Same fields as the Facebook call; only the script name differs.
     */
    @FormUrlEncoded
    @POST("twitter.php")
    Call<AccountSettings> socialTwitterJLogin(@Field("id") String id, @Field("name") String accountName,
                                              @Field("password") String password);

    // XML gateway

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_LoginSecStr> getLoginSecStr(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_BoughtMagazine> getBoughtMagazineIds(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<FullSubscription> getSubscriptions(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    /**
     * Its reply type wraps MagazineMobileFull, the issue form JaltetixXmlWrapper stores on the
     * device.
     */
    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_MagazineMobileFull> getMagazineMobileFull(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    /**
     * This and three later calls all return Full_MagazineList; only the envelope posted as the xml
     * field tells them apart.
     */
    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_MagazineList> getFeaturedMagazineList(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_IpadTabs> getIpadTabsMagazineList(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_TypesCategories> getTypesWithTranslatedCategories(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_MagazineList> getMagazineListWithSelectedCategory(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_MagazineList> getSingleMagazineIssueList(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_MagazineList> getMagazineList(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_MagazineListCount> getMagazineIssueCount(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    /**
     * Posts a purchase to the gateway and reads the reply as Full_InAppPurchase.
     */
    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Full_InAppPurchase> regInAppPurchase(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    /**
     * Same xml and lang form as the other gateway calls, read back as CreateGuestAccountResponse.
     */
    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<CreateGuestAccountResponse> createGuestAccount(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    /**
     * This, the next three and getMagazineSetListMobile post only the xml field, with no lang.
     */
    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<PrivateMagazineAccess> magazinePassword(@Field(FIELD_XML) String query);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<NotificationsSettings> getNotificationSettings(@Field(FIELD_XML) String query);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<NotificationToken> getNotificationToken(@Field(FIELD_XML) String query);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<MagazineMetaData> getMagazineMetadata(@Field(FIELD_XML) String query);

    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<Banners> getBanner(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    /**
     * Posts a guest-account binding request and reads BindGuestAccountResponse.
     */
    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<BindGuestAccountResponse> bindGuestAccount(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    /**
     * Posts a restore request with the language and reads RestorePurchase.
     */
    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<RestorePurchase> restorePurchase(@Field(FIELD_XML) String query, @Field(FIELD_LANG) String lang);

    /**
     * Lang-less like magazinePassword; the reply is parsed as MagazineSetList.
     */
    @FormUrlEncoded
    @POST(XML_GATEWAY)
    Call<MagazineSetList> getMagazineSetListMobile(@Field(FIELD_XML) String query);

    // text

    /** The terms and privacy page (HTML), on the base of the page language. */
    @GET("privacy-policy")
    Call<String> getPrivacyPolicyContent();

    /** SoundCloud's JSON for a track page URL. */
    @GET("resolve.json")
    Call<String> getSoundCloudTrackId(@Query("url") String trackUrl, @Query("client_id") String clientId,
                                      @Query("lang") String lang);

    /** Vimeo's JSON array with the metadata of one video. */
    @GET("{id}.json")
    Call<String> getVimeoAttributes(@Path("id") String videoId);
}
