/*
 * Turns Volley request failures into on-screen messages. The listener keeps the view passed at
 * construction. When a failure carries an HTTP response, it uses that view's context to show a
 * long toast whose text is parsed from the response body.
 */
package ru.lorlalor.core.network.requst;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import ru.lorlalor.core.network.requst.pojo.ErrorResponse;

public class ErrorListnerMessage implements Response.ErrorListener {
    /**
     * Kept only for its context, which the toast needs; the constructor requires it to be
     * non-null.
     */
    private View mView;

    public ErrorListnerMessage(@NonNull View v) {
        mView = v;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failure without a response object has no status code to switch on, so nothing is shown
        // for it.
        if(error!=null && error.networkResponse!=null) {
            NetworkResponse networkResponse = error.networkResponse;
            switch (networkResponse.statusCode) {
                // Only status 500 with the server's error JSON produces a toast. Every other
                // status or body is dropped silently.
                case HttpStatusLorlalor.SC_INTERNAL_SERVER_ERROR:
                    if(networkResponse.data!=null) {
                        ErrorResponse errorResponse = ErrorResponse.fromBody(networkResponse.data);
                        // A null result from fromBody skips the toast, so a body that yields no
                        // ErrorResponse shows nothing.
                        if (errorResponse != null) {
                            Toast.makeText(mView.getContext(), errorResponse.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
