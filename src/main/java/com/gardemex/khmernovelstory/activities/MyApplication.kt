package com.gardemex.khmernovelstory.activities

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import android.text.TextUtils
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.onesignal.OneSignal

class MyApplication : Application() {

    /**
     * Created lazily by requestQueue and then reused for every request.
     */
    private var mRequestQueue: RequestQueue? = null

    /**
     * @return The Volley Request queue, the queue will be created if it is null
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                // Uses the application context so the queue does not hold on to an activity.
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    override fun onCreate() {
        super.onCreate()
        // Set before any other setup, so code reading instance afterwards sees this object.
        instance = this

        OneSignal.startInit(this)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Must run here, before onCreate, so classes in secondary dex files can be loaded.
        MultiDex.install(this)
    }

    /**
     * Adds the specified request to the global queue, if tag is specified
     * then it is used else Default TAG is used.
     */
    fun <T> addToRequestQueue(req: Request<T>, tag: String) {
        // set the default tag if tag is empty
    req.setTag(if (TextUtils.isEmpty(tag)) TAG else tag)

        val queue = requestQueue
        queue?.add(req)
    }

    /**
     * Adds the specified request to the global queue using the Default TAG.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
    req.setTag(TAG)

        val queue = requestQueue
        queue?.add(req)
    }

    /**
     * Cancels all pending requests by the specified TAG, it is important
     * to specify a TAG so that the pending/ongoing requests can be cancelled.
     */
    fun cancelPendingRequests(tag: Any) {
        // If no request was ever queued, there is nothing to cancel, and the queue is not created
        // just for this.
        if (mRequestQueue != null) {
            mRequestQueue!!.cancelAll(tag)
        }
    }

    companion object {

        val TAG = MyApplication::class.java.simpleName
        /**
         * Reads are synchronized; only this class assigns it, in onCreate.
         */
        @get:Synchronized var instance: MyApplication? = null
            private set
    }
}
