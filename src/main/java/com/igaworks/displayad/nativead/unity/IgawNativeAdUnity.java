/*
 * Wraps IgawNativeAd for a Unity bridge. Calls from the engine are moved onto the activity's UI
 * thread, and results are flattened into plain values for a callback listener. create must come
 * first, because the action methods skip when no ad exists and the getters then return "".
 * runOnUiThread posts when called off the UI thread, so calls made in order from one thread still
 * run in order. A getter called right after create, however, can still see no ad, because getters
 * read the field directly on the caller's thread.
 */
package com.igaworks.displayad.nativead.unity;

import android.app.Activity;

import com.igaworks.displayad.nativead.IgawJSONConverter;
import com.igaworks.displayad.nativead.IgawNativeAd;
import com.igaworks.displayad.nativead.IgawNativeAdErrorCode;
import com.igaworks.displayad.nativead.IgawNativeAdListener;
import com.igaworks.displayad.nativead.IgawNativeAdModel;

public class IgawNativeAdUnity {

    private Activity activity;
    private IgawNativeAd nativeAd;
    /**
     * Optional. With the one-argument constructor, load results are received but never passed on.
     */
    private IgawNativeAdUnityCallbackListener callbackListener;

    public IgawNativeAdUnity(Activity activity){
        this.activity = activity;
    }

    public IgawNativeAdUnity(Activity activity, IgawNativeAdUnityCallbackListener callbackListener){
        this.activity = activity;
        this.callbackListener = callbackListener;
    }

    // Creates the native ad on the UI thread.
    public void create(final String spotKey){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new ad and replaces the stored reference.
                nativeAd = new IgawNativeAd(activity, spotKey, new IgawNativeAdListener() {
                    @Override
                    public void OnNativeAdRequestFailed(IgawNativeAdErrorCode igawNativeAdErrorCode) {
                        // Forwards the numeric code and its message as separate arguments.
                        if(callbackListener != null)
                            callbackListener.AdLoadFailed(igawNativeAdErrorCode.getErrorCode(), igawNativeAdErrorCode.getErrorMessage());
                    }

                    @Override
                    public void OnNativeAdRequestSucceeded(IgawNativeAd igawNativeAd) {
                        // A null ad produces no listener call at all.
                        if(igawNativeAd != null) {
                            // Parses the ad's contents string into a model. A null model is
                            // reported below as error 200.
                            IgawNativeAdModel nativeAdModel = IgawJSONConverter.getNativeAdModel(igawNativeAd.getNativeAdContents());
                            if(callbackListener != null) {
                                if (nativeAdModel != null) {
                                    callbackListener.AdLoadSuccess(
                                            nativeAdModel.getTitle(),
                                            nativeAdModel.getIconImgURL(),
                                            nativeAdModel.getIconHeight(),
                                            nativeAdModel.getIconWidth(),
                                            nativeAdModel.getSummaryDescription(),
                                            nativeAdModel.getDetailDescription(),
                                            nativeAdModel.getScreenshotsImgURL(),
                                            nativeAdModel.getScreenShotsHeight(),
                                            nativeAdModel.getScreenShotsWidth(),
                                            nativeAdModel.getRating(),
                                            nativeAdModel.getAction()
                                    );
                                }
                                else {
                                    // Reuses code 200 so the listener sees the same failure shape
                                    // as an unreadable server reply.
                                    IgawNativeAdErrorCode unknownError = new IgawNativeAdErrorCode(200);
                                    callbackListener.AdLoadFailed(
                                            unknownError.getErrorCode(),
                                            unknownError.getErrorMessage()
                                    );
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    // Loads the native ad on the UI thread.
    public void loadAd(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing if create has not run yet. Because create's Runnable is queued
                // first, calling create and then loadAd from one thread still finds the ad.
                if(nativeAd != null){
                    nativeAd.loadAd();
                }
            }
        });
    }

    // Destroys the native ad on the UI thread.
    public void destroyAd(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(nativeAd != null){
                    nativeAd.destroyAd();
                }
            }
        });
    }

    // Click Action's switching method created.
    public void clickAction(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(nativeAd != null){
                    nativeAd.clickAction(activity);
                }
            }
        });
    }

    // Impression Action's switching method created.
    public void impressionAction(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(nativeAd != null){
                    nativeAd.impressionAction();
                }
            }
        });
    }

    /**
     * Not posted to the UI thread; reads the current ad directly and gives "" when there is none.
     */
    public String getNativeAdClickURL(){
        if(nativeAd != null){
            return nativeAd.getNativeAdClickURL();
        }
        return "";
    }

    /**
     * Returns the raw contents string, the same one create converts into a model on success.
     */
    public String getNativeAdContents(){
        if(nativeAd != null){
            return nativeAd.getNativeAdContents();
        }
        return "";
    }

    /**
     * Like the other getters, returns "" until create's Runnable has run.
     */
    public String getNativeAdImpressionURL(){
        if(nativeAd != null){
            return nativeAd.getNativeAdImpressionURL();
        }
        return "";
    }
}
