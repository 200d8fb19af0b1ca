package com.jaltetix.factory;

import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.datastorage.SharedPreferenceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Makes the Retrofit services the app talks through, one per base URL and converter type
 * ({@link JaltetixConsts#JSON_CONVERTER}, {@link JaltetixConsts#XML_CONVERTER},
 * {@link JaltetixConsts#STRING_CONVERTER}). All of them share one HTTP client that
 * <ul>
 * <li>sends every request for a host the app names to the server of {@link ServerConfig} when that
 * is set, and</li>
 * <li>keeps the cookies servers set (the publisher knows a logged-in user by its session cookie)
 * in the preferences and sends them back; logout clears them with the rest of the user's data.</li>
 * </ul>
 */
public final class Factory {

    private static final String KEY_COOKIES = "cookies";

    private static OkHttpClient sClient;
    private static final Map<String, RemoteApiService> sServices = new HashMap<>();

    private Factory() {
    }

    /** The service for {@code baseUrl} (ending in "/") whose bodies are read with {@code converterType}. */
    public static synchronized RemoteApiService getRemoteApiService(String baseUrl,
                                                                    @JaltetixConsts.RemoteApiTypes int converterType) {
        String key = converterType + " " + baseUrl;
        RemoteApiService service = sServices.get(key);
        if (service == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(getClient())
                    .addConverterFactory(createConverterFactory(converterType))
                    .build();
            service = new RemoteApiService(retrofit.create(RemoteApi.class));
            sServices.put(key, service);
        }
        return service;
    }

    private static Converter.Factory createConverterFactory(int converterType) {
        switch (converterType) {
            case JaltetixConsts.JSON_CONVERTER:
                return GsonConverterFactory.create();
            case JaltetixConsts.XML_CONVERTER:
                return SimpleXmlConverterFactory.createNonStrict();
            case JaltetixConsts.STRING_CONVERTER:
                return ScalarsConverterFactory.create();
            default:
                throw new IllegalArgumentException("Unknown converter type " + converterType);
        }
    }

    private static OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .addInterceptor(new SendCookiesInterceptor())
                    .addInterceptor(new ReceiveCookiesInterceptor())
                    .addInterceptor(new ServerInterceptor())
                    .build();
        }
        return sClient;
    }

    /** Moves a request for a host the app names onto the server setting, path and query kept. */
    private static final class ServerInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String url = request.url().toString();
            String rewritten = ServerConfig.rewrite(url);
            HttpUrl target = rewritten.equals(url) ? null : HttpUrl.parse(rewritten);
            if (target != null) {
                request = request.newBuilder().url(target).build();
            }
            return chain.proceed(request);
        }
    }

    /**
     * Sends with a request the stored cookies that match its URL (as the app names it, before the
     * server setting moves it) and have not expired.
     */
    private static final class SendCookiesInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            long now = System.currentTimeMillis();
            StringBuilder header = new StringBuilder();
            for (String stored : SharedPreferenceUtils.loadStringSet(KEY_COOKIES)) {
                Cookie cookie = Cookie.parse(request.url(), stored);
                if (cookie != null && cookie.matches(request.url()) && cookie.expiresAt() > now) {
                    if (header.length() > 0) {
                        header.append("; ");
                    }
                    header.append(cookie.name()).append('=').append(cookie.value());
                }
            }
            if (header.length() > 0) {
                request = request.newBuilder().header("Cookie", header.toString()).build();
            }
            return chain.proceed(request);
        }
    }

    /** Keeps each cookie a response sets, with the domain it belongs to. */
    private static final class ReceiveCookiesInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            HttpUrl url = chain.request().url();
            Response response = chain.proceed(chain.request());
            HashSet<String> cookies = new HashSet<>();
            for (String setCookie : response.headers("Set-Cookie")) {
                Cookie cookie = Cookie.parse(url, setCookie);
                if (cookie != null) {
                    cookies.add(cookie.hostOnly() ? cookie + "; domain=" + cookie.domain() : cookie.toString());
                }
            }
            if (!cookies.isEmpty()) {
                SharedPreferenceUtils.storeCookies(KEY_COOKIES, cookies);
            }
            return response;
        }
    }

    /** One Retrofit service: {@link #getApi()} gives the calls. */
    public static final class RemoteApiService {
        private final RemoteApi mApi;

        RemoteApiService(RemoteApi api) {
            mApi = api;
        }

        public RemoteApi getApi() {
            return mApi;
        }
    }
}
