/*
 * Runs the app's main screen: a drawer-driven shell that swaps Home, Profile, LeaderBoard and
 * Setting fragments into one container, shows a point counter and handles logout. onCreate wires
 * the toolbar, the drawer toggle and the navigation listener, loads Home, and, when the network is
 * up, calls getAppConsent, which fills Constant with ad settings and then shows a banner. Each
 * drawer fragment switch goes through loadFrag, which empties the back stack before replacing the
 * container. currentFragment, doubleBackToExitPressedOnce and enableViews work together so that
 * back from a non-Home screen returns to Home, and two presses within two seconds on Home exit.
 * onResume refreshes the counter from the database total.
 */
package com.norrolor.patwari

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import com.norrolor.db.DatabaseHelper
import com.norrolor.fragment.HomeFragment
import com.norrolor.fragment.LeaderBoardFragment
import com.norrolor.fragment.ProfileFragment
import com.norrolor.fragment.SettingFragment
import com.norrolor.util.API
import com.norrolor.util.BannerAds
import com.norrolor.util.Constant
import com.norrolor.util.IsRTL
import com.norrolor.util.NetworkUtils
import com.norrolor.util.StatusBarUtil
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.ixidev.gdpr.GDPRChecker
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso
import cz.msebera.android.httpclient.Header
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var navigationView: NavigationView
    private var databaseHelper: DatabaseHelper? = null
    private var drawerLayout: DrawerLayout? = null
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    private var toolbar: Toolbar? = null
    private var mAdViewLayout: LinearLayout? = null
    /**
     * Set only by drawer selections and by showHome; the initial Home load in onCreate leaves it
     * null, so showHome has nothing to swap until the user picks a screen.
     */
    private var currentFragment: Fragment? = null
    private var fragmentManager: FragmentManager? = null
    /**
     * True for two seconds after a back press on the root screen; a second press inside that
     * window reaches super.onBackPressed and leaves.
     */
    private var doubleBackToExitPressedOnce: Boolean = false
    private var myApplication: MyApplication? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setStatusBarGradiant(this)
        setContentView(R.layout.activity_main)
        IsRTL.ifSupported(this)
        MobileAds.initialize(this) { }
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null here;
        // these flags make the toolbar show its navigation icon.
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        databaseHelper = DatabaseHelper(this)
        navigationView = findViewById(R.id.navigation_view)
        drawerLayout = findViewById(R.id.drawer_layout)
        fragmentManager = supportFragmentManager
        myApplication = MyApplication.getInstance()
        mAdViewLayout = findViewById(R.id.adView)
        // Ad settings are fetched only when connected; offline, Constant keeps whatever values it
        // already had and no banner is requested here.
        if (NetworkUtils.isConnected(this)) {
            getAppConsent()
        }

        // Home is not recorded in currentFragment here, unlike the drawer branches below.
        loadFrag(HomeFragment(), getString(R.string.menu_home), fragmentManager!!)
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener { menuItem ->

                drawerLayout?.closeDrawers()

                // Every branch returns true, so NavigationView marks the tapped item as selected,
                // including unknown ids through else.
                when (menuItem.itemId) {

                    R.id.menu_go_home -> {

                        myApplication!!.playClickButtonSound()
                        currentFragment = HomeFragment()
                        loadFrag(currentFragment!!, getString(R.string.menu_home), fragmentManager!!)
                        // Home shows the point counter and restores the hamburger icon; the other
                        // screens hide the counter and switch to the up arrow.
                        hideShowPointView(true)
                        enableViews(false)

                        true
                    }
                    R.id.menu_go_profile -> {

                        myApplication!!.playClickButtonSound()
                        currentFragment = ProfileFragment()
                        loadFrag(
                            currentFragment!!,
                            getString(R.string.menu_profile),
                            fragmentManager!!
                        )
                        hideShowPointView(false)
                        enableViews(true)
                        true
                    }
                    R.id.menu_go_leader -> {

                        myApplication!!.playClickButtonSound()
                        currentFragment = LeaderBoardFragment()
                        loadFrag(
                            currentFragment!!,
                            getString(R.string.menu_leader_board),
                            fragmentManager!!
                        )
                        hideShowPointView(false)
                        enableViews(true)
                        true
                    }
                    R.id.menu_go_setting -> {
                        myApplication!!.playClickButtonSound()
                        currentFragment = SettingFragment()
                        loadFrag(
                            currentFragment!!,
                            getString(R.string.menu_setting),
                            fragmentManager!!
                        )
                        hideShowPointView(false)
                        enableViews(true)
                        true
                    }
                    R.id.menu_go_free_point -> {

                        myApplication!!.playClickButtonSound()
                        // Free points opens a separate activity instead of a fragment, so
                        // currentFragment, the title and the counter stay as they were.
                        val intent = Intent(this@MainActivity, EarnPointActivity::class.java)
                        startActivity(intent)
                        true
                    }
                    R.id.menu_go_logout -> {

                        myApplication!!.playClickButtonSound()
                        Logout()
                        true
                    }
                    else -> true
                }
            }
        }

        // Links the drawer to the toolbar icon; both overrides only defer to the base class.
        actionBarDrawerToggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        ) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }
        }
        // This listener fires only while the drawer indicator is off, that is after
        // enableViews(true), so the arrow acts as back instead of opening the drawer.
        actionBarDrawerToggle!!.toolbarNavigationClickListener = View.OnClickListener { v: View? ->
            onBackPressed()
        }
        drawerLayout?.addDrawerListener(actionBarDrawerToggle!!)
        actionBarDrawerToggle?.syncState()
        enableViews(false)
        // loadFrag's pops also trigger this listener; whatever sits in the container afterwards
        // decides the icon: Home gives the hamburger, anything else the arrow.
        fragmentManager!!.addOnBackStackChangedListener {
            if (supportFragmentManager.findFragmentById(R.id.Container) is HomeFragment) {
                enableViews(false)
            } else {
                enableViews(true)
            }
        }
        setHeader()
    }

    @SuppressLint("RestrictedApi")
    private fun enableViews(enable: Boolean) {
        // The flag is inverted: enableViews(false) turns the drawer indicator on (hamburger),
        // enableViews(true) turns it off (arrow).
        actionBarDrawerToggle!!.isDrawerIndicatorEnabled = !enable
    }

    /**
     * Queues one popBackStack per entry, e.g. two entries give two pops, then queues the replace,
     * so the pops run first. The replace is not added to the back stack, so after a drawer switch
     * backStackEntryCount is 0 and back goes to the root-screen branch of onBackPressed. The name
     * serves both as fragment tag and toolbar title.
     */
    fun loadFrag(fragment: Fragment?, name: String?, fm: FragmentManager) {
        val count = fm.backStackEntryCount
        for (i in 0 until count) {
            fm.popBackStack()
        }
        val ft = fm.beginTransaction()
        ft.replace(R.id.Container, fragment!!, name)
        ft.commit()
        setToolbarTitle(name)
    }

    fun setToolbarTitle(title: String?) {
        if (supportActionBar != null) {
            supportActionBar!!.title = title
        }
    }

    fun setPoint(point: Int) {
        // The view is looked up on each call, so the activity layout must contain txtPoint.
        val mPoint = findViewById<TextView>(R.id.txtPoint)
        mPoint.text = point.toString()
    }

    fun hideShowPointView(isVisible: Boolean) {
        val mPoint = findViewById<TextView>(R.id.txtPoint)
        mPoint.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Only Profile, LeaderBoard and Setting are swapped back to Home, and the point counter is
     * shown again. While currentFragment is null, as after the initial load in onCreate, nothing
     * changes; when it is already Home, only the counter is shown. Resetting the exit flag here
     * means that, from those screens, the first press always lands on Home.
     */
    private fun showHome() {
        if (currentFragment != null) {
            val fragmentManager = supportFragmentManager
            if (currentFragment is ProfileFragment) {
                currentFragment = HomeFragment()
                fragmentManager.beginTransaction()
                    .replace(R.id.Container, currentFragment!!, "Home")
                    .commit()
                setToolbarTitle("Home")
                doubleBackToExitPressedOnce = false
                enableViews(false)
            }
            if (currentFragment is LeaderBoardFragment) {
                currentFragment = HomeFragment()
                fragmentManager.beginTransaction()
                    .replace(R.id.Container, currentFragment!!, "Home")
                    .commit()
                setToolbarTitle("Home")
                doubleBackToExitPressedOnce = false
                enableViews(false)
            }
            if (currentFragment is SettingFragment) {
                currentFragment = HomeFragment()
                fragmentManager.beginTransaction()
                    .replace(R.id.Container, currentFragment!!, "Home")
                    .commit()
                setToolbarTitle("Home")
                doubleBackToExitPressedOnce = false
                enableViews(false)
            }
            hideShowPointView(true)
        }
    }

    override fun onBackPressed() {
        // Order matters: an open drawer only closes; otherwise back-stack entries are popped; only
        // with an empty stack does the Home-swap and double-press logic run.
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            drawerLayout!!.closeDrawer(GravityCompat.START)
        } else {
            if (fragmentManager!!.backStackEntryCount != 0) {
                // The title is taken from the fragment at index count − 1 in the manager's list
                // before popping; with one entry that is fragments[0]'s tag.
                setToolbarTitle(fragmentManager!!.fragments[fragmentManager!!.backStackEntryCount - 1].tag)
                super.onBackPressed()
            } else {
                // From Home the first press arms the flag and the second press within 2000 ms
                // calls super.onBackPressed; the toast appears on every press in this branch, the
                // exiting one included.
                showHome()
                Toast.makeText(
                    MyApplication.getInstance(),
                    "Press Back Again To Exit",
                    Toast.LENGTH_SHORT
                ).show()
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed()
                    return
                }
                enableViews(false)
                doubleBackToExitPressedOnce = true
                // A Handler built without a looper uses the current thread's looper, the main one
                // here; a second press at 2.5 s finds the flag cleared and just arms it again.
                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }
        }
    }

    /**
     * Asks for confirmation first; the negative button does nothing and the user stays on this
     * screen.
     */
    private fun Logout() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.menu_logout))
            .setMessage(getString(R.string.logout_msg))
            .setPositiveButton(
                android.R.string.yes
            ) { dialog, which ->
                myApplication!!.saveIsLogin(false)
                // The login flag is cleared and the local tables are emptied before SignInActivity
                // starts. finish removes this screen so back cannot return to it.
                databaseHelper!!.clearBothTables()
                val mainIntent = Intent(applicationContext, SignInActivity::class.java)
                // With CLEAR_TOP, if SignInActivity is already in the task, the activities above
                // it are removed instead of stacking a new copy on top.
                mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(mainIntent)
                finish()
            }
            .setNegativeButton(android.R.string.no) { dialog, which -> }
            .setIcon(R.drawable.ic_about).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home/up item is routed to the same back logic as the hardware button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, e.g. after EarnPointActivity, so the counter matches
        // the stored total score.
        setPoint(databaseHelper!!.totalScore)
    }

    fun setHeader() {
        // The header is filled only for a logged-in user; otherwise the layout's own text and
        // image stay. The photo is loaded only when the stored image value is non-empty.
        if (myApplication!!.isLogin) {
            val hView = navigationView.getHeaderView(0)
            val name = hView.findViewById<TextView>(R.id.header_name)
            val email = hView.findViewById<TextView>(R.id.header_email)
            val profile = hView.findViewById<ShapedImageView>(R.id.header_image)
            name.text = myApplication?.userName
            email.text = myApplication?.userEmail
            if (myApplication?.userImage?.isNotEmpty()!!) {
                Picasso.get().load(myApplication?.userImage).into(profile)
            }
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded only to a fragment tagged with the edit-profile string; if none is
        // attached, nothing beyond super handles them.
        val fragment =
            fragmentManager!!.findFragmentByTag(getString(R.string.menu_edit_profile))
        fragment?.onActivityResult(requestCode, resultCode, data)

    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context so that every view this activity inflates passes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    // Loads the ad settings from the server, then runs the GDPR consent check and shows the banner.
    private fun getAppConsent() {

        val handler: AsyncHttpResponseHandler = object : AsyncHttpResponseHandler() {

            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header>,
                responseBody: ByteArray
            ) {

                // The body must be an object with a QUIZ_APP array whose first element holds the
                // ad keys; a missing key or wrong type throws JSONException, leaving the later
                // Constant fields unchanged and skipping both the consent check and the banner.
                val response = String(responseBody, Charsets.UTF_8)
                try {

                    val objJson = JSONObject(response).getJSONArray("QUIZ_APP").getJSONObject(0)
                    Constant.isBanner = objJson.getBoolean("banner_ad")
                    Constant.isInterstitial = objJson.getBoolean("interstital_ad")
                    Constant.isRewardVideoAds = objJson.getBoolean("rewarded_video_ads")
                    Constant.adMobBannerId = objJson.getString("banner_ad_id")
                    Constant.adMobInterstitialId = objJson.getString("interstital_ad_id")
                    Constant.adMobPublisherId = objJson.getString("publisher_id")
                    Constant.adMobRewardVideoId = objJson.getString("rewarded_video_ads_id")
                    // Read from interstital_ad_click, so the server controls how often
                    // interstitials are shown.
                    Constant.AD_COUNT_SHOW = objJson.getInt("interstital_ad_click")
                    // Runs after the assignments above because it reads Constant.adMobPublisherId.
                    GDPRChecker()
                        .withContext(this@MainActivity)
                        .withPrivacyUrl(getString(R.string.privacy_url))
                        .withPublisherIds(Constant.adMobPublisherId)
                        .withTestMode("9424DF76F06983D1392E609FC074596C")
                        .check()
                    // The banner is requested right after the consent check starts, using the
                    // Constant values just loaded.
                    BannerAds.ShowBannerAds(this@MainActivity, mAdViewLayout)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Failures are ignored: no retry and no banner, and Constant keeps its earlier values.
            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable
            ) {}

        }

        val asyncHttpClient = AsyncHttpClient()
        // The client uses the socket factory supplied by MyApplication for its TLS connections.
        asyncHttpClient.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        // The request body is the API object turned into JSON by Gson, with method_name set to
        // get_app_details, the whole string Base64-encoded and posted as the form field data.
        val jsObj = Gson().toJsonTree(API()).asJsonObject
        jsObj.addProperty("method_name", "get_app_details")
        params.put("data", API.toBase64(jsObj.toString()))
        asyncHttpClient.post(Constant.API_URL, params, handler)
    }
}
