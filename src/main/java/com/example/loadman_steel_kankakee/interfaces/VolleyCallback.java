/*
 * Receives string results of GET or POST requests, or an error.
 */
package com.example.loadman_steel_kankakee.interfaces;

public interface VolleyCallback {
    public void onGetSuccess(String result);
    public void onPostSuccess(String result);
    public void onError(String result);
}
