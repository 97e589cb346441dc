/*
 * Shows the detail page for one TV programme, which arrives as a parcelable under "programmaTV" in
 * the fragment arguments. onCreateView stores it in programma and inflates the layout, and
 * onActivityCreated then fills every view from that field, so the field must be set first. The
 * header banner and the poster are fetched with Volley ImageRequests, and the banner path changes
 * the collapsing toolbar's height, as hideHeaderImage also does. Action buttons use raw touch
 * listeners for pressed feedback. The companion helpers handle clicks by reading programma from
 * the fragment they are given.
 */
package app.programma

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.guide.RequestManager
import app.guide2.AdController
import app.guide2.AlarmScheduler
import app.guide2.CalendarHelper
import app.guide2.CalendarRepository
import app.guide2.ChannelRepository
import app.guide2.DateFormatter
import app.guide2.GoogleSearchHelper as GoogleHelper
import app.guide2.ImdbHelper
import app.guide2.LcnFormatter
import app.guide2.LiveHelper
import app.guide2.LogoLoader
import app.guide2.MyMoviesHelper
import app.guide2.RemoteConfigHelper
import app.guide2.RemoteLogger
import app.guide2.ShareHelper
import app.guide2.WikipediaHelper
import com.dalleren.guidatv.CanalePalinsestoActivity
import com.dalleren.guidatv.PuntateActivity
import com.dalleren.guidatv.R
import com.dalleren.guidatv.entities.ProgrammaTV
import com.dalleren.guidatv.no.R as NoR
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.net.MalformedURLException
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import logging.AnalyticsLogger
import config.AppConfig
import androidx.core.text.HtmlCompat
import com.android.volley.toolbox.ImageRequest

class ProgrammaDettaglioFragment : Fragment() {

    /**
     * Set once in onCreateView from the arguments and read with !! everywhere else, so it stays
     * null only when the bundle held no "programmaTV" entry.
     */
    private var programma: ProgrammaTV? = null
    /**
     * Assigned in onActivityCreated only when the inflated layout contains adContainer; otherwise
     * it stays null.
     */
    private var adBanner: AdController? = null

    /**
     * Decides whether the header banner is shown at all. The app bar is hidden when there is no
     * link, when RemoteConfigHelper.isNoLogPeriodOver() is false, when the download preference
     * forbids the download now, or when the URL fails the WEB_URL pattern. Only a URL that passes
     * all these checks reaches loadBannerImage.
     */
    private fun loadHeaderImage(tv: ProgrammaTV, imageView: ImageView, appBarLayout: AppBarLayout, collapsingToolbar: CollapsingToolbarLayout) {
        // takeIf turns an empty link into null, so the single null check below covers both missing
        // and empty links.
        val linkImmagine = tv.linkImmagine.takeIf { it.isNotEmpty() }
        if (linkImmagine == null || !RemoteConfigHelper.isNoLogPeriodOver()) {
            appBarLayout.visibility = View.GONE
            return
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // The preference holds a word that selects when images may be downloaded; AppConfig
        // supplies the default when it is unset.
        val downloadMode: String? = pref.getString("pref_download_immagini", AppConfig.DEFAULT_DOWNLOAD_IMAGES)

        // "wifi" skips the download unless Wi-Fi is connected. Any of the four "always" words
        // skips it only when there is no connection at all. Any other value, null included, always
        // skips it. Matching ignores case, so "Always" on an offline device gives skip = true and
        // the app bar is hidden.
        val skip =
            when {
                downloadMode.equals("wifi", true) ->
                    !CalendarRepository.isWifiConnected(requireActivity())
                downloadMode.equals("sempre", true) ||
                        downloadMode.equals("always", true) ||
                        downloadMode.equals("immer", true) ||
                        downloadMode.equals("siempre", true) ->
                    !CalendarRepository.isConnected(requireActivity())
                else -> true
            }

        if (skip) {
            appBarLayout.visibility = View.GONE
            return
        }

        var url = linkImmagine
        if (!(url.lowercase(Locale.getDefault()).startsWith("http://") ||
                    url.lowercase(Locale.getDefault()).startsWith("https://"))) {
            url = "http://$url"
        }

        // The full URL, scheme included, must match Android's WEB_URL pattern; anything else hides
        // the header instead of queuing a request.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            loadBannerImage(url, imageView, appBarLayout)
        } else {
            appBarLayout.visibility = View.GONE
        }
    }

    /**
     * Shows a short, underlined label for the programme's web link and opens it on tap. The text
     * view is hidden when the link is empty or when java.net.URL rejects it.
     */
    private fun setupWebLink(tv: ProgrammaTV, linkWebTextView: TextView) {
        val linkWeb = tv.linkWeb.takeIf { it.isNotEmpty() }
        if (linkWeb != null) {
            try {
                val url = URL(tv.linkWeb)
                val displayText: String
                // The label depends on the URL path. A path longer than 15 characters gives the
                // generic web_link string. Any other path except "/" gives host plus path, so
                // "/show/abc" (9 chars) shows host + "/show/abc". A path of "/" shows the host
                // alone. An empty path also ends up as the bare host, because host + "" is just
                // the host.
                displayText = when {
                    url.path.length > 15 -> getString(NoR.string.web_link)
                    url.path != "/" -> url.host + url.path
                    else -> url.host
                }
                linkWebTextView.text = displayText
                // Sottolinea il testo
                linkWebTextView.paintFlags = linkWebTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                // The parsed URL is captured here, so the tap opens exactly what was validated and
                // does not parse the link again.
                linkWebTextView.setOnClickListener { _ -> openWebLink(this, url, tv, linkWebTextView) }
            } catch (e: MalformedURLException) {
                linkWebTextView.visibility = View.GONE
                if (AppConfig.DEBUG) e.printStackTrace()
            }
        } else {
            linkWebTextView.visibility = View.GONE
        }
    }

    /**
     * Queues the header download. The collapsing toolbar is collapsed first so an empty header
     * does not show while loading. On success its height goes back to WRAP_CONTENT and the bitmap
     * is shown. Any failure, whether a network error or an exception in the success handler, ends
     * in hideHeaderImage.
     */
    private fun loadBannerImage(urlImmagine: String, imageView: ImageView, appBarLayout: AppBarLayout) {
        val collapsingToolbar = requireView().findViewById<CollapsingToolbarLayout>(R.id.collapstoolbarlayout)

        // The height is zeroed before the request is queued; the success handler below is the only
        // place that restores WRAP_CONTENT.
        collapsingToolbar.layoutParams.height = 0

        // Passing 0 and 0 as the maximum width and height keeps the bitmap at its full decoded
        // size. RGB_565 decodes without alpha at two bytes per pixel.
        val imageRequest = ImageRequest(
            urlImmagine,
            { bitmap ->
                try {
                    // The view is looked up again when the response arrives. If the fragment's
                    // view is gone by then, requireView throws, the catch logs the exception, and
                    // hideHeaderImage swallows its own failure.
                    requireView().findViewById<CollapsingToolbarLayout>(R.id.collapstoolbarlayout).layoutParams.height =
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    appBarLayout.invalidate()

                    // In portrait the image is scaled to the view's width with its aspect ratio
                    // kept. A bitmap of 800×450 in a view 400 wide gives scaleRatio 0.5 and
                    // scaledViewHeight 225. In landscape no matrix is set, and the view's existing
                    // scale type applies.
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        val width = bitmap.width.toFloat()
                        val height = bitmap.height.toFloat()
                        val viewWidth = imageView.width.toFloat()

                        val matrix = imageView.imageMatrix
                        val scaleRatio = viewWidth / width
                        val scaledViewHeight = height * scaleRatio

                        val drawableRect = RectF(0f, 0f, width, height)
                        val viewRect = RectF(0f, 0f, viewWidth, scaledViewHeight)
                        // Both rectangles have the same aspect ratio, so CENTER produces a pure
                        // scale with no offset; in the example, 800×450 maps exactly onto 400×225.
                        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER)

                        imageView.imageMatrix = matrix
                        imageView.scaleType = ImageView.ScaleType.MATRIX

                        val imageLp = imageView.layoutParams
                        // The view's height is set to the scaled height so no blank band remains
                        // above or below the image. The value is truncated, so 225.7 becomes 225.
                        imageLp.height = scaledViewHeight.toInt()
                    }
                    imageView.setImageBitmap(bitmap)
                } catch (ex: Exception) {
                    // Errors raised while laying out the bitmap are logged under "image", and the
                    // header is then collapsed rather than left half-configured.
                    AnalyticsLogger.instance.log("image", ex.message)
                    hideHeaderImage()
                }
            },
            0, 0, null, Bitmap.Config.RGB_565,
            { _ -> hideHeaderImage() }
        )

        // Both image loaders queue their requests under the same tag, "imgProgDett".
        RequestManager.getInstance(requireContext()).addToRequestQueue(imageRequest, "imgProgDett")
    }

    /**
     * Loads the poster with the same portrait scaling as the banner but never touches the toolbar.
     * Network errors go to an empty listener, and handler exceptions are only logged, so on
     * failure the poster view stays visible with no image.
     */
    private fun loadLocandinaImage(urlImmagine: String, imageView: ImageView) {
        val imageRequest = ImageRequest(
            urlImmagine,
            { bitmap ->
                try {
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        val width = bitmap.width.toFloat()
                        val height = bitmap.height.toFloat()
                        val viewWidth = imageView.width.toFloat()

                        val matrix = imageView.imageMatrix
                        val scaleRatio = viewWidth / width
                        val scaledViewHeight = height * scaleRatio

                        val drawableRect = RectF(0f, 0f, width, height)
                        val viewRect = RectF(0f, 0f, viewWidth, scaledViewHeight)
                        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER)

                        imageView.imageMatrix = matrix
                        imageView.scaleType = ImageView.ScaleType.MATRIX

                        val imageLp = imageView.layoutParams
                        imageLp.height = scaledViewHeight.toInt()
                    }
                    imageView.setImageBitmap(bitmap)
                } catch (ex: Exception) {
                    AnalyticsLogger.instance.log("image", ex.message)
                }
            },
            0, 0, null, Bitmap.Config.RGB_565,
            { _ -> }
        )

        RequestManager.getInstance(requireContext()).addToRequestQueue(imageRequest, "imgProgDett")
    }

    /**
     * Collapses the header by giving the collapsing toolbar zero height. Assigning layoutParams
     * back through the setter makes the view request a new layout; writing the field alone does
     * not. The catch covers the case where the fragment no longer has a view.
     */
    private fun hideHeaderImage() {
        try {
            val collapsingToolbar = requireView().findViewById<CollapsingToolbarLayout>(R.id.collapstoolbarlayout)
            val lp = collapsingToolbar.layoutParams
            lp.height = 0
            collapsingToolbar.layoutParams = lp
        } catch (ex: Exception) {
            AnalyticsLogger.instance.logError(ex.message)
        }
    }

    /**
     * The intent runs in a new task, and the URL string is parsed into a Uri as is, with no scheme
     * added.
     */
    private fun openExternalUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(url)
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // No app handles the link: the tap does nothing.
            AnalyticsLogger.instance.log("Exception: %s", ex.message)
        }
    }

    /**
     * Shows either a progress bar or a plain start–end time range for the airing slot. Start and
     * end are built from the programme's date and time strings in "yyyy-MM-dd HH:mm" form, and
     * DateFormatter.getProgress decides which of the two appears. If a date fails to parse, the
     * views are left as they are and the error is logged only in debug builds.
     */
    private fun updateProgressBar(tv: ProgrammaTV) {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val cal = Calendar.getInstance()

        try {
            val startDateTime = formatter.parse("${tv.startDate} ${tv.startTime}")
            val endDateTime = formatter.parse("${tv.endDate} ${tv.endTime}")
            // Formatting and then reparsing the current time drops seconds and milliseconds, so
            // all three instants have minute precision.
            val now = formatter.parse(formatter.format(cal.time))

            val progressResult = DateFormatter.getProgress(startDateTime, endDateTime, now)

            // A null result switches to the static layout: the formatted time range and the day
            // name are shown, and the bar, the start and end labels, and the live button are
            // hidden.
            if (progressResult == null) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.timeRange).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.timeRange).text =
                    CalendarRepository.formatTime(tv.startTime, requireActivity()) +
                            " - " +
                            CalendarRepository.formatTime(tv.endTime, requireActivity())
                requireView().findViewById<TextView>(R.id.startTime).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.endTime).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.day).visibility = View.VISIBLE
                // This runs after onActivityCreated has set up buttonLive, so it overrides the
                // visibility set there.
                requireView().findViewById<Button>(R.id.buttonLive).visibility = View.GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).apply {
                    max = progressResult.max
                    progress = progressResult.progress
                    try {
                        // The description is the percentage rounded to a whole number: progress 30
                        // of max 120 gives 0.25 × 100, which is "25 %".
                        contentDescription = "${Math.round(progressResult.progress.toFloat() / progressResult.max * 100)} %"
                    } catch (e: Exception) {
                        // ignora errori contentDescription
                    }
                }
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.timeRange).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.startTime).text = CalendarRepository.formatTime(tv.startTime, requireActivity())
                requireView().findViewById<TextView>(R.id.endTime).text = CalendarRepository.formatTime(tv.endTime, requireActivity())
                requireView().findViewById<TextView>(R.id.startTime).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.endTime).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.day).visibility = View.GONE
            }
        } catch (e: ParseException) {
            if (AppConfig.DEBUG) AnalyticsLogger.instance.log("ProgrDettPageFragment", e.message)
        }
    }

    // Lifecycle e UI setup
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The channel map is checked first because onActivityCreated looks channels up by id
        // several times; returning null leaves the fragment without a view.
        if (ChannelRepository.getInstance(requireActivity()).channelMap == null) {
            AnalyticsLogger.instance.logError("getMapCanali()=null")
            return null
        }

        val args = arguments
        if (args != null) {
            // A bundle without "programmaTV" leaves programma null, and the !! in
            // onActivityCreated then throws.
            programma = args.getParcelable("programmaTV")
        } else {
            AnalyticsLogger.instance.logError("args=null")
            return null
        }

        // The view is inflated with attachToRoot set to false, leaving the container to add it.
        return inflater.inflate(NoR.layout.fragment_programma_dettaglio_page2overlap, container, false)
    }

    /**
     * Fills every view from programma. Order matters here: loadHeaderImage runs before the trailer
     * section, which reads the app bar's visibility. updateProgressBar runs last because it can
     * hide buttonLive after the live section has shown it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onCreateView made no view (no channel map or no arguments): the page stays empty.
        if (view == null) return

        (requireActivity() as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))
        // The title is cleared so the toolbar shows no text over the header.
        requireView().findViewById<Toolbar>(R.id.toolbar).title = ""

        // ad banner
        if ((requireView().findViewById<View?>(R.id.adContainer)) != null) {
            // The rectangle ad is loaded into adContainer only when the current layout has that
            // container.
            adBanner = AdController().apply {
                loadRectangle(requireActivity(), requireView().findViewById<LinearLayout>(R.id.adContainer))
            }
        }

        // This local non-null copy is what the section below uses; the click helpers read the
        // field again when they are tapped.
        val tv = programma!!

        loadHeaderImage(tv, requireView().findViewById<ImageView>(R.id.immagine),
            requireView().findViewById(R.id.appbarlayout),
            requireView().findViewById(R.id.collapstoolbarlayout))

        // Locandina
        if (tv.linkLocandina != null && RemoteConfigHelper.isNoLogPeriodOver()) {
            // The poster needs a non-null link and the same remote-config flag that gates the
            // header banner; an empty string is not filtered out here.
            val locandinaUrl = tv.linkLocandina
            loadLocandinaImage(locandinaUrl, requireView().findViewById(R.id.locandina))
        } else {
            requireView().findViewById<ImageView>(R.id.locandina).visibility = View.GONE
        }

        // Trailer
        if (tv.linkTrailer == null || tv.linkTrailer.isEmpty()) {
            requireView().findViewById<ImageButton>(R.id.imageTrailer).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonTrailer).visibility = View.GONE
        } else {
            requireView().findViewById<ImageButton>(R.id.imageTrailer).setOnClickListener { onTrailerClick(this, it) }
            requireView().findViewById<Button>(R.id.buttonTrailer).setOnClickListener { onTrailerButtonClick(this, it) }
            // The text trailer button stays visible only when the header app bar is gone; when the
            // header shows, only the image trailer button remains. The check sees only the
            // synchronous decisions made in loadHeaderImage. A download that fails later shrinks
            // the toolbar to zero height but leaves its visibility unchanged.
            if (requireView().findViewById<AppBarLayout>(R.id.appbarlayout).visibility != View.GONE) {
                requireView().findViewById<Button>(R.id.buttonTrailer).visibility = View.GONE
            }
        }

        // Canale
        val nomeCanale = ChannelRepository.getInstance(requireActivity()).getChannel(tv.channelId).name
        requireView().findViewById<TextView>(R.id.channelName).text = nomeCanale
        // The channel name is underlined and made tappable; the tap opens that channel's schedule
        // through onChannelClick.
        requireView().findViewById<TextView>(R.id.channelName).paintFlags = (requireView().findViewById<TextView>(R.id.channelName).paintFlags or Paint.UNDERLINE_TEXT_FLAG)
        requireView().findViewById<TextView>(R.id.channelName).setOnClickListener { onChannelClick(this, it) }

        val pref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The night-mode preference is passed to LogoLoader for the channel logo.
        val isNightMode = pref.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE)

        // The channel logo follows the same remote-config flag as the images; when shown, tapping
        // it opens the channel schedule as the name does.
        if (RemoteConfigHelper.isNoLogPeriodOver()) {
            val logoLoader = LogoLoader(requireContext(), isNightMode)
            requireView().findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
            logoLoader.load(requireView().findViewById(R.id.logo), tv.channelId)
            requireView().findViewById<ImageView>(R.id.logo).setOnClickListener { onChannelImageClick(this, it) }
        } else {
            requireView().findViewById<ImageView>(R.id.logo).visibility = View.GONE
        }

        // LCN formatter output is shown in parentheses, so "5" becomes "(5)". An empty result
        // hides the view, as does the remote-config switch being off.
        if (!RemoteConfigHelper.isShowLcn()) {
            requireView().findViewById<TextView>(R.id.lcn).visibility = View.GONE
        } else {
            val channelRepository = ChannelRepository.getInstance(requireActivity())
            val canale = channelRepository.getChannel(tv.channelId)
            val strLcn = LcnFormatter.format(canale)
            if (strLcn.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.lcn).text = "($strLcn)"
            } else {
                requireView().findViewById<TextView>(R.id.lcn).visibility = View.GONE
            }
        }

        // Titolo
        requireView().findViewById<TextView>(R.id.title).text = tv.title

        // ColorCode
        if (tv.colorCode == ' ') {
            requireView().findViewById<ImageView>(R.id.colorCode).visibility = View.GONE
        } else {
            // 'v', 'g' and 'r' each select an icon plus a matching accessibility string; a space
            // or any other character hides the image.
            when (tv.colorCode) {
                'v' -> {
                    requireView().findViewById<ImageView>(R.id.colorCode).setImageResource(NoR.drawable.ic_verde)
                    requireView().findViewById<ImageView>(R.id.colorCode).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.colorCode).contentDescription = getString(NoR.string.green)
                }
                'g' -> {
                    requireView().findViewById<ImageView>(R.id.colorCode).setImageResource(NoR.drawable.ic_giallo)
                    requireView().findViewById<ImageView>(R.id.colorCode).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.colorCode).contentDescription = getString(NoR.string.yellow)
                }
                'r' -> {
                    requireView().findViewById<ImageView>(R.id.colorCode).setImageResource(NoR.drawable.ic_rosso)
                    requireView().findViewById<ImageView>(R.id.colorCode).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.colorCode).contentDescription = getString(NoR.string.red)
                }
                else -> requireView().findViewById<ImageView>(R.id.colorCode).visibility = View.GONE
            }
        }

        // Genere
        if (tv.genre == "" && tv.subGenre == "") {
            requireView().findViewById<TextView>(R.id.genre).visibility = View.GONE
        } else {
            // Joining with a space and trimming handles either part being empty: genre "Film" with
            // an empty subGenre gives "Film", and an empty genre with "Drama" gives "Drama".
            val genreText = "${tv.genre} ${tv.subGenre}"
            requireView().findViewById<TextView>(R.id.genre).text = genreText.trim()
        }

        // Giorno
        val startDateFormat = SimpleDateFormat("yyyy-MM-dd")
        // If the start date fails to parse, the day label stays empty.
        var dayName = ""
        try {
            dayName = DateFormatter.formatDayName(startDateFormat.parse(tv.startDate))
        } catch (_: ParseException) {
        }
        requireView().findViewById<TextView>(R.id.day).text = dayName

        // Rating
        if (tv.rating == 0f) {
            requireView().findViewById<RatingBar>(R.id.rating).visibility = View.GONE
        } else {
            // When a rating is shown, the genre view is fixed at 200dp, which leaves room for the
            // rating bar. Adding 0.5 before truncating rounds to the nearest pixel: density 1.5
            // gives 300.5, which becomes 300.
            val scale = requireContext().resources.displayMetrics.density
            requireView().findViewById<TextView>(R.id.genre).layoutParams.width =
                (200 * scale + 0.5f).toInt()
            requireView().findViewById<RatingBar>(R.id.rating).rating = tv.rating
            requireView().findViewById<RatingBar>(R.id.rating).visibility = View.VISIBLE
        }

        // Voto
        if (tv.vote == -1f) {
            // Both -1 and 0 hide the vote; any other value is shown with Float.toString, so 7.5f
            // appears as "7.5".
            requireView().findViewById<TextView>(R.id.vote).visibility = View.GONE
        } else {
            if (tv.vote == 0f) requireView().findViewById<TextView>(R.id.vote).visibility = View.GONE
            else requireView().findViewById<TextView>(R.id.vote).text = tv.vote.toString()
        }

        // Descrizione
        val descrizione = tv.descrizione.replace("\\\\n".toRegex(), "\\\n")
        // Each literal backslash-n pair in the description is turned into a real line break by the
        // replacement above. The regex matches a backslash followed by n, and in the replacement
        // string the backslash escapes the newline that follows it.
        requireView().findViewById<TextView>(R.id.description).text = descrizione

        // Altri dettagli
        var dettagli = ""
        // Builds a small HTML block with bold labels. Season and episode share a line, separated
        // by a space, and each later field starts a new line with <br> when something precedes it.
        // Season "2", episode "5" and year 2010 give "<b>label:</b> 2 <b>label:</b>
        // 5<br><b>label:</b> 2010". A year of 0 means no year.
        if (tv.season != "" && tv.season != null) {
            dettagli += "<b>${getString(NoR.string.stagione)}:</b> ${tv.season}"
        }
        if (tv.episode != "" && tv.episode != null) {
            if (dettagli != "") dettagli += " "
            dettagli += "<b>${getString(NoR.string.episodio)}:</b> ${tv.episode}"
        }
        if (tv.year != 0) {
            if (dettagli != "") dettagli += "<br>"
            dettagli += "<b>${getString(NoR.string.anno)}:</b> ${tv.year}"
        }
        if (tv.nation != "" && tv.nation != null) {
            if (dettagli != "") dettagli += "<br>"
            dettagli += "<b>${getString(NoR.string.nazione)}:</b> ${tv.nation}"
        }
        if (tv.director != "" && tv.director != null) {
            if (dettagli != "") dettagli += "<br>"
            dettagli += "<b>${getString(NoR.string.regista)}:</b> ${tv.director}"
        }
        if (tv.cast != "" && tv.cast != null) {
            if (dettagli != "") dettagli += "<br>"
            // Cast names arrive separated by pipes, so "A|B" is shown as "A, B".
            dettagli += "<b>${getString(NoR.string.cast)}:</b> ${tv.cast.replace("|", ", ")}"
        }

        // Legacy HTML mode renders the <b> tags as bold and <br> as line breaks; an empty string
        // hides the view.
        if (dettagli != "") requireView().findViewById<TextView>(R.id.details).text = HtmlCompat.fromHtml(dettagli, HtmlCompat.FROM_HTML_MODE_LEGACY)
        else requireView().findViewById<TextView>(R.id.details).visibility = View.GONE

        // Link web
        setupWebLink(tv, requireView().findViewById<TextView>(R.id.link))

        // Puntate
        if (tv.puntateCount > 0) {
            // Like the other action buttons, this one is driven by a touch listener that returns
            // true, so it consumes every event. DOWN darkens the background, UP runs the action
            // and clears the tint, and CANCEL only clears it. UP triggers the action even if the
            // finger has moved off the button, and MOVE events are ignored.
            requireView().findViewById<ImageButton>(R.id.episodes).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.episodes).setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        (v as ImageButton).background.clearColorFilter()
                        v.invalidate()
                    }
                    MotionEvent.ACTION_DOWN -> {
                        (v as ImageButton).background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    }
                    MotionEvent.ACTION_UP -> {
                        val intentPuntate = Intent(requireActivity(), PuntateActivity::class.java)
                        // programma is read when the finger lifts, not when the listener is set.
                        val puntateId = programma!!.puntateId
                        intentPuntate.putExtra("idPuntate", puntateId)
                        startActivity(intentPuntate)
                        (v as ImageButton).background.clearColorFilter()
                        v.invalidate()
                    }
                }
                true
            }
        } else {
            requireView().findViewById<ImageButton>(R.id.episodes).visibility = View.GONE
        }

        // Calendario
        requireView().findViewById<ImageButton>(R.id.calendar).setOnTouchListener(View.OnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_CANCEL -> {
                    (v as ImageButton).background.clearColorFilter()
                    v.invalidate()
                }
                MotionEvent.ACTION_DOWN -> {
                    (v as ImageButton).background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                    v.invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    // Releasing the button hands the programme to CalendarHelper and then logs an
                    // analytics event.
                    CalendarHelper.addToCalendar(requireActivity(), programma)
                    RemoteLogger.logEvent("aggiungi_a_calendario", "Aggiungi a Calendario")
                    (v as ImageButton).background.clearColorFilter()
                    v.invalidate()
                }
            }
            true
        })

        // Share
        requireView().findViewById<ImageButton>(R.id.share).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_CANCEL -> {
                    (v as ImageButton).background.clearColorFilter()
                    v.invalidate()
                }
                MotionEvent.ACTION_DOWN -> {
                    (v as ImageButton).background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                    v.invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    // Releasing the button shares the programme through ShareHelper and logs a
                    // share event.
                    ShareHelper.share(requireActivity(), programma)
                    RemoteLogger.logShare("share", "share_programma_dettaglio")
                    (v as ImageButton).background.clearColorFilter()
                    v.invalidate()
                }
            }
            true
        }

        // Wikipedia
        requireView().findViewById<ImageButton>(R.id.wikipedia).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_CANCEL -> {
                    (v as ImageButton).background.clearColorFilter()
                    v.invalidate()
                }
                MotionEvent.ACTION_DOWN -> {
                    (v as ImageButton).background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                    v.invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    // Releasing the button opens the programme on Wikipedia through
                    // WikipediaHelper and logs the link.
                    WikipediaHelper.open(requireActivity(), programma)
                    RemoteLogger.logLink("link_wikipedia", "Link Wikipedia")
                    (v as ImageButton).background.clearColorFilter()
                    v.invalidate()
                }
            }
            true
        }

        // IMDB
        requireView().findViewById<ImageButton>(R.id.imdb).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_CANCEL -> {
                    (v as ImageButton).background.clearColorFilter()
                    v.invalidate()
                }
                MotionEvent.ACTION_DOWN -> {
                    (v as ImageButton).background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                    v.invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    // Releasing the button opens the programme on IMDB through ImdbHelper and logs
                    // the link.
                    ImdbHelper.open(requireActivity(), programma)
                    RemoteLogger.logLink("link_imdb", "Link IMDB")
                    (v as ImageButton).background.clearColorFilter()
                    v.invalidate()
                }
            }
            true
        }

        // MyMovies / Search
        val prog = programma
        // The same button has two roles. With no MyMovies link it shows a search icon and runs a
        // Google search for the programme; otherwise it opens MyMovies. The background is replaced
        // in both cases, so the pressed tint applies to the new drawable.
        if (prog!!.linkMymovies == null || prog.linkMymovies.isEmpty()) {
            requireView().findViewById<ImageButton>(R.id.myMovies).setBackgroundResource(NoR.drawable.ic_search)
            requireView().findViewById<ImageButton>(R.id.myMovies).contentDescription = getString(NoR.string.title_ricerca)
            requireView().findViewById<ImageButton>(R.id.myMovies).setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        (v as ImageButton).background.clearColorFilter()
                        v.invalidate()
                    }
                    MotionEvent.ACTION_DOWN -> {
                        (v as ImageButton).background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    }
                    MotionEvent.ACTION_UP -> {
                        GoogleHelper.search(requireActivity(), programma)
                        RemoteLogger.logLink("link_google", "Link Google")
                        (v as ImageButton).background.clearColorFilter()
                        v.invalidate()
                    }
                }
                true
            }
        } else {
            requireView().findViewById<ImageButton>(R.id.myMovies).setBackgroundResource(NoR.drawable.ic_mymovies)
            requireView().findViewById<ImageButton>(R.id.myMovies).contentDescription = "my movies"
            requireView().findViewById<ImageButton>(R.id.myMovies).setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        (v as ImageButton).background.clearColorFilter()
                        v.invalidate()
                    }
                    MotionEvent.ACTION_DOWN -> {
                        (v as ImageButton).background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    }
                    MotionEvent.ACTION_UP -> {
                        MyMoviesHelper.open(requireActivity(), programma)
                        RemoteLogger.logLink("link_mymovies", "Link MyMovies")
                        (v as ImageButton).background.clearColorFilter()
                        v.invalidate()
                    }
                }
                true
            }
        }

        // Notify
        requireView().findViewById<ImageButton>(R.id.notify).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_CANCEL -> {
                    (v as ImageButton).background.clearColorFilter()
                    v.invalidate()
                }
                MotionEvent.ACTION_DOWN -> {
                    (v as ImageButton).background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                    v.invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    // alarm
                    val alarmScheduler = AlarmScheduler(requireActivity())
                    // The toast is shown right after schedule returns, with no check of its
                    // outcome.
                    alarmScheduler.schedule(programma, true)
                    Toast.makeText(requireActivity(), getString(NoR.string.notify_set), Toast.LENGTH_SHORT).show()
                    RemoteLogger.logEvent("impostata_notifica", "Impostata notifica")
                    (v as ImageButton).background.clearColorFilter()
                    v.invalidate()
                }
            }
            true
        }

        val canali = ChannelRepository.getInstance(requireActivity())
        val canale = canali.getChannel(tv.channelId)
        // The channel's direct URL controls both the live image button and buttonLive; an empty
        // string hides both.
        val directUrl = canale.directUrl

        if (directUrl.isNotEmpty()) {
            requireView().findViewById<ImageButton>(R.id.live).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.live).setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        (v as ImageButton).background.clearColorFilter()
                        v.invalidate()
                    }
                    MotionEvent.ACTION_DOWN -> {
                        (v as ImageButton).background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    }
                    MotionEvent.ACTION_UP -> {
                        LiveHelper.open(requireActivity(), directUrl)
                        RemoteLogger.logLink("link_live", "Link Live")
                        (v as ImageButton).background.clearColorFilter()
                        v.invalidate()
                    }
                }
                true
            }
        } else {
            requireView().findViewById<ImageButton>(R.id.live).visibility = View.GONE
            // liveSpace is hidden along with the button so the button row does not keep an empty
            // gap.
            requireView().findViewById<Space>(R.id.liveSpace).visibility = View.GONE
        }

        if (directUrl.isNotEmpty()) {
            requireView().findViewById<Button>(R.id.buttonLive).visibility = View.VISIBLE
            // This button uses the same pressed feedback cast to Button. updateProgressBar may
            // still hide it afterwards.
            requireView().findViewById<Button>(R.id.buttonLive).setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        (v as Button).background.clearColorFilter()
                        v.invalidate()
                    }
                    MotionEvent.ACTION_DOWN -> {
                        (v as Button).background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                        v.invalidate()
                    }
                    MotionEvent.ACTION_UP -> {
                        LiveHelper.open(requireActivity(), directUrl)
                        RemoteLogger.logLink("button_live", "Button Live")
                        (v as Button).background.clearColorFilter()
                        v.invalidate()
                    }
                }
                true
            }
        } else {
            requireView().findViewById<Button>(R.id.buttonLive).visibility = View.GONE
        }

        // Progress bar
        updateProgressBar(tv)
    }

    /**
     * These helpers take the fragment explicitly and read its programma at each click, so each
     * click sees the current value.
     */
    private companion object {
        /**
         * The trailer image and the trailer text button both open linkTrailer through
         * openExternalUrl, where a missing handler app is logged.
         */
        private fun onTrailerClick(fragment: ProgrammaDettaglioFragment, v: View) {
            fragment.openExternalUrl(fragment.programma!!.linkTrailer)
        }

        private fun onTrailerButtonClick(fragment: ProgrammaDettaglioFragment, v: View) {
            fragment.openExternalUrl(fragment.programma!!.linkTrailer)
        }

        /**
         * The channel name and the logo both start CanalePalinsestoActivity with the programme's
         * channel id under "idCanale".
         */
        private fun onChannelClick(fragment: ProgrammaDettaglioFragment, v: View) {
            val intentCanale = Intent(fragment.requireActivity(), CanalePalinsestoActivity::class.java)
            intentCanale.putExtra("idCanale", fragment.programma!!.channelId)
            fragment.startActivity(intentCanale)
        }

        private fun onChannelImageClick(fragment: ProgrammaDettaglioFragment, v: View) {
            val intentCanale = Intent(fragment.requireActivity(), CanalePalinsestoActivity::class.java)
            intentCanale.putExtra("idCanale", fragment.programma!!.channelId)
            fragment.startActivity(intentCanale)
        }

        /**
         * Starts the view intent in a new task through the activity. Any exception, not only
         * ActivityNotFoundException, is caught and logged, so a failed launch leaves the screen
         * unchanged.
         */
        private fun openWebLink(fragment: ProgrammaDettaglioFragment, url: URL, tv: ProgrammaTV, linkWebTextView: TextView) {
            val link = url.toString()
            val i = Intent(Intent.ACTION_VIEW)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            i.data = Uri.parse(link)
            try {
                fragment.requireActivity().startActivity(i)
            } catch (ex: Exception) {
                AnalyticsLogger.instance.log("Exception: %s", ex.message)
            }
        }
    }
}
