package ru.lorlalor.core.network.requst;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Volley request with a JSON body and a Gson-parsed answer. Method, URL, headers and body go out
 * exactly as given, because RequestFactory has already signed them. The answer is read as UTF-8
 * unless the response names a charset: a String type gets the raw body, a null type delivers null,
 * any other type is parsed by Gson. Errors keep Volley's networkResponse.
 */
public class GsonRequest<T> extends Request<T> {

    private static final Gson GSON = new Gson();

    private final Type mType;
    private final String mBody;
    private final Map<String, String> mHeaders;
    private final Response.Listener<T> mListener;

    public GsonRequest(int method, String url, Type type, String body, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mType = type;
        mBody = body;
        mHeaders = headers;
        mListener = listener;
    }

    public static Gson getGson() {
        return GSON;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            return mBody == null ? null : mBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result;
            if (mType == null) {
                result = null;
            } else if (mType == String.class) {
                result = (T) json;
            } else {
                result = GSON.fromJson(json, mType);
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) mListener.onResponse(response);
    }
}
