/*
 * Builds the About screen from a layout of tappable rows, and wires each row to open a link, an
 * email chooser or a store listing. Rows that Config turns off are hidden. The toolbar becomes the
 * host MainActivity's action bar during onCreateView, and only later, in onActivityCreated, is it
 * handed to the activity's navigation drawer. The privacy policy row does nothing until a Volley
 * GET returns; after that, tapping it shows the fetched HTML in a dialog. Every call into the host
 * assumes the fragment is attached to a MainActivity.
 */
package com.gardemex.khmernovelstory.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.balysv.materialripple.MaterialRippleLayout
import com.gardemex.khmernovelstory.Config
import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.activities.MyApplication
import com.gardemex.khmernovelstory.utils.Constant

import org.json.JSONException

class FragmentAbout : Fragment() {

    internal var root_view: View? = null
    private var mainActivity: MainActivity? = null
    private var toolbar: Toolbar? = null
    internal var privacy_policy: MaterialRippleLayout? = null
    internal var website: MaterialRippleLayout? = null
    internal var facebook: MaterialRippleLayout? = null
    internal var twitter: MaterialRippleLayout? = null
    internal var instagram: MaterialRippleLayout? = null
    internal var email: MaterialRippleLayout? = null
    internal var rate: MaterialRippleLayout? = null
    internal var more: MaterialRippleLayout? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The cast throws ClassCastException if any other activity hosts this fragment;
        // setupToolbar and onActivityCreated rely on this field being set before onCreateView
        // runs.
        this.mainActivity = context as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null parent, the container's layout params are not applied and the view is not
        // attached here; the fragment manager attaches the returned view.
        root_view = inflater.inflate(R.layout.fragment_about, null)
        setHasOptionsMenu(true)

        toolbar =  root_view?.findViewById<Toolbar>(R.id.toolbar)
        // setupToolbar dereferences toolbar with !!, so a layout without R.id.toolbar crashes
        // here.
        setupToolbar()

        // This row's click listener is attached later by getPrivacyPolicy, so until the response
        // arrives, or if the request fails, tapping the row does nothing.
        privacy_policy = root_view?.findViewById(R.id.row_privacy_policy) as MaterialRippleLayout?
        getPrivacyPolicy()

        website = root_view?.findViewById(R.id.row_website) as MaterialRippleLayout?
        website?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.website_url)))
            startActivity(intent)
        }

        facebook = root_view?.findViewById(R.id.row_facebook) as MaterialRippleLayout?
        facebook?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.facebook_url)))
            startActivity(intent)
        }

        twitter = root_view?.findViewById(R.id.row_twitter) as MaterialRippleLayout?
        twitter?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.twitter_url)))
            startActivity(intent)
        }

        instagram = root_view?.findViewById(R.id.row_instagram) as MaterialRippleLayout?
        instagram?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.instagram_url)))
            startActivity(intent)
        }

        email = root_view?.findViewById(R.id.row_email) as MaterialRippleLayout?
        email?.setOnClickListener {
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email
            // addresses.
            emailIntent.data = Uri.parse("mailto:" + resources.getString(R.string.email_address))
            startActivity(Intent.createChooser( emailIntent, "Contact Us"))
        }

        rate = root_view?.findViewById(R.id.row_rate_us) as MaterialRippleLayout?
        rate?.setOnClickListener {
            val app_package_name = activity!!.packageName
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$app_package_name")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$app_package_name")))
            }
        }

        more = root_view?.findViewById(R.id.row_more_apps) as MaterialRippleLayout?
        more?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.play_more_apps)))
            startActivity(intent)
        }

        // Runs after every row field is assigned so the null-safe visibility calls reach real
        // views; the rate, more apps and privacy rows have no Config flag here.
        hideShowMenu()

        return root_view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val toolbar = this.toolbar
        if (toolbar != null) {
            // Copying to a local lets the null check smart-cast the mutable property; the drawer
            // is wired only after setupToolbar has made this the support action bar.
            mainActivity!!.setupNavigationDrawer(toolbar)
        }
    }

    private fun setupToolbar() {
        toolbar!!.title = getString(R.string.drawer_about)
        mainActivity!!.setSupportActionBar(toolbar)
    }

    /**
     * Each false flag sets its row to GONE so it takes no space; a true flag leaves visibility as
     * the layout defines it.
     */
    fun hideShowMenu() {
        if (!Config.ENABLE_MENU_WEBSITE) {
            website?.visibility = View.GONE
        }
        if (!Config.ENABLE_MENU_FACEBOOK) {
            facebook?.visibility = View.GONE
        }
        if (!Config.ENABLE_MENU_TWITTER) {
            twitter?.visibility = View.GONE
        }
        if (!Config.ENABLE_MENU_INSTAGRAM) {
            instagram?.visibility = View.GONE
        }
        if (!Config.ENABLE_MENU_EMAIL) {
            email?.visibility = View.GONE
        }
    }

    private fun getPrivacyPolicy() {
        // The null request body makes this a plain GET with no JSON payload.
        val request = JsonObjectRequest(Request.Method.GET, Constant.URL_PRIVACY_POLICY, null,
                Response.Listener { response ->
                    try {
                        val pp = response.getString("privacy_policy")
                        // The listener captures pp, so a later successful response replaces it
                        // with one holding the newer policy text.
                        privacy_policy?.setOnClickListener {
                            val builder = AlertDialog.Builder(activity!!)
                            builder.setTitle("Privacy Policy")
                            // Html.fromHtml turns the server's markup into styled text for the
                            // dialog message.
                            builder.setMessage(Html.fromHtml(pp))
                            builder.setPositiveButton("OK", null)
                            builder.show()
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // The activity checks skip the toast when the callback arrives after the
                        // fragment has detached.
                        if (activity != null) Toast.makeText(activity, "Error: " + e.message, Toast.LENGTH_LONG).show()
                    }
                }, Response.ErrorListener { error -> if (activity != null) Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show() })
        // Requires MyApplication.instance to be set; the request runs on the application-wide
        // queue, so its callbacks are not tied to this fragment's lifecycle.
        MyApplication.instance!!.addToRequestQueue(request)
    }

}
