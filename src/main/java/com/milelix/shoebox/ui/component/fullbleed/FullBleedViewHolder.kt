/*
 * Shows one story preview as a full-bleed photo over a blurred copy of itself, with progress,
 * error and retry states. The binding code sets currentPhoto, containerWidth, containerHeight and
 * openAction, then calls loadImage. loadImage hides the content, sizes the foreground image from
 * the photo's aspect ratio and starts a LoadTask. The task fetches the fullscreen bitmap and a
 * blurred version through Glide off the main thread, and its result switches the views to either
 * the image pair or the error state. Tapping the overlay retries a failed load when online, or
 * otherwise runs openAction.
 */
package com.milelix.shoebox.ui.component.fullbleed

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.support.constraint.ConstraintLayout
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestOptions
import com.milelix.shoebox.R
import com.milelix.shoebox.cache.PhotoCache
import com.milelix.shoebox.cache.PhotoCacheKey
import com.milelix.shoebox.cache.PhotoSize
import com.milelix.shoebox.story.StoryPreview
import com.milelix.shoebox.net.AppUtils
import com.milelix.shoebox.ui.common.LoadingViewHolder
import com.milelix.shoebox.ui.common.TaggedRunnable
import com.milelix.shoebox.ui.common.TouchFeedback
import net.qiujuer.genius.graphics.Blur
import java.nio.charset.Charset
import java.security.MessageDigest

class FullBleedViewHolder(
    context: Context,
    container: ViewGroup,
    private val photoRequestManager: PhotoCache
) : LoadingViewHolder(container) {

    /**
     * Glide transformation that shrinks the source to 16x16 without filtering and passes the
     * result to Blur.a; outWidth, outHeight and the pool are not used.
     */
    private class BlurTransformation : BitmapTransformation() {

        /**
         * Every instance feeds the same fixed ID to the digest, so they all share one disk cache
         * key, kept apart from the unblurred result of the same photo.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(ID_BYTES)
        }

        /**
         * Equality by type plus a constant hash lets Glide treat any two instances as the same
         * transformation when matching requests.
         */
        override fun equals(obj: Any?): Boolean {
            return obj is BlurTransformation
        }

        override fun hashCode(): Int {
            return ID.hashCode()
        }

        override fun transform(
            pool: BitmapPool,
            toTransform: Bitmap,
            outWidth: Int,
            outHeight: Int
        ): Bitmap {
            val squashed = Bitmap.createScaledBitmap(toTransform, 16, 16, false)
            return Blur.a(squashed)
        }

        companion object {
            private const val ID = "com.milelix.shoebox.ui.component.story.layout.preview" +
                ".BlurTransformation"
            private val ID_BYTES = ID.toByteArray(Charset.forName("UTF-8"))
        }
    }

    private val feedbackOverlay: View = container.findViewById(
        R.id.full_bleed_feedback_overlay)!!
    val title: TextView = container.findViewById(R.id.full_bleed_title)!!
    private val image: ImageView = container.findViewById(R.id.full_bleed_image)!!
    private val backgroundImage: ImageView = container.findViewById(R.id.full_bleed_bg_image)!!
    private val progress: View = container.findViewById(R.id.full_bleed_progress)!!
    private val retryLabel: View = container.findViewById(R.id.full_bleed_retry_label)!!
    private val errorLabel: View = container.findViewById(R.id.full_bleed_error_label)!!
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    var currentPhoto: StoryPreview? = null
    var openAction: TaggedRunnable? = null

    var containerWidth = 0
    var containerHeight = 0
    val systemBarInset = (AppUtils.getBottomNavHeight(context)) +
        (AppUtils.getActionBarSize(context))

    /**
     * Holds the latest task so it can be cancelled; when a cancelled task finishes, onCancelled
     * cancels its pending Glide futures.
     */
    var loadTask: AsyncTask<Void, Void, Pair<Bitmap, Bitmap>?>? = null

    init {
        TouchFeedback.setFeedbackClickListener(feedbackOverlay, R.color.transparent,
            R.color.full_bleed_selector,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A visible error label means the last load failed, so a tap retries instead
                    // of opening, and only when online; offline taps do nothing.
                    if (errorLabel.visibility == View.VISIBLE) {
                        if (AppUtils.isOnline(errorLabel.context)) {
                            loadImage()
                        }
                    } else if (openAction != null) {
                        // The payload is the story id and the tag is the first action, which
                        // loadImage also uses as the photo id.
                        openAction!!.setPayloadAndTag(currentPhoto?.storyId,
                            currentPhoto?.getAction(0))
                        openAction!!.run()
                    }
                }
            })
    }

    /**
     * Needs currentPhoto and both container sizes set first. A missing action or cache entry shows
     * the error state without starting a task.
     */
    fun loadImage() {
        image.visibility = View.INVISIBLE
        backgroundImage.visibility = View.INVISIBLE
        errorLabel.visibility = View.INVISIBLE
        retryLabel.visibility = View.INVISIBLE
        progress.visibility = View.VISIBLE

        val photoId = currentPhoto?.getAction(0)
        if (photoId == null) {
            showErrorState()
            return
        }

        val photo = photoRequestManager.getPhoto(photoId)
        if (photo == null) {
            showErrorState()
            return
        }

        // Example: a 4000x3000 photo gives aspect 1.333. In a 1080x1920 portrait container, h =
        // 810 and max = 1152, so the height is 810. A 3000x4000 photo gives h = 1440, which is
        // clamped to 1152.
        val aspect: Double = photo.width.toDouble() / photo.height.toDouble()
        val w = containerWidth.toDouble()
        val h = w / aspect
        val max = (containerHeight.toDouble() * getMaxHeightRatio()).toDouble()
        val params = image.layoutParams as ConstraintLayout.LayoutParams

        // If scaled image height is bigger than screen, restrict height to max
        if (max < h) {
            params.height = Math.round(max).toInt()
        } else {
            params.height = Math.round(h).toInt()
        }

        loadTask = LoadTask(photoId).execute()
    }

    /**
     * Containers taller than they are wide cap the image at 60% of their height. Square and
     * landscape containers cap it at 80%.
     */
    private fun getMaxHeightRatio(): Double {
        return if (containerHeight > containerWidth) {
            0.6
        } else {
            0.8
        }
    }

    private fun showErrorState() {
        progress.visibility = View.INVISIBLE
        errorLabel.visibility = View.VISIBLE
        retryLabel.visibility = View.VISIBLE
    }

    private fun showImages(images: Pair<Bitmap, Bitmap>) {
        progress.visibility = View.INVISIBLE
        image.setImageBitmap(images.first)
        backgroundImage.setImageBitmap(images.second)
        image.visibility = View.VISIBLE
        backgroundImage.visibility = View.VISIBLE
    }

    private inner class LoadTask internal constructor(private val key: String) :
        AsyncTask<Void, Void, Pair<Bitmap, Bitmap>?>() {

        private var fullFuture: FutureTarget<Bitmap>? = null
        private var blurFuture: FutureTarget<Bitmap>? = null

        /**
         * Makes two blocking Glide requests in turn for the same fullscreen key. Any exception or
         * null bitmap yields null, which onPostExecute turns into the error state.
         */
        override fun doInBackground(vararg params: Void): Pair<Bitmap, Bitmap>? {
            return try {
                val imageKey = PhotoCacheKey(key, PhotoSize.FULLSCREEN)

                // Get full scale unblurred image
                var options = RequestOptions()
                fullFuture = Glide.with(image)
                    .asBitmap()
                    .load(imageKey)
                    .apply(options)
                    .submit()

                // get blocks this background thread until Glide delivers the bitmap or fails.
                val bitmap = fullFuture?.get() ?: return null

                // Apply blur and return pair of bitmaps
                options = RequestOptions()
                    .transform(BlurTransformation())
                blurFuture = Glide.with(image)
                    .asBitmap()
                    .load(imageKey)
                    .apply(options)
                    .submit()

                val blurred = blurFuture?.get() ?: return null
                Pair(bitmap, blurred)
            } catch (e: Exception) {
                null
            }

        }

        override fun onCancelled() {
            fullFuture?.cancel(true)
            blurFuture?.cancel(true)
        }

        /**
         * AsyncTask calls this on the main thread only when the task was not cancelled, so the
         * views change only for a completed load.
         */
        override fun onPostExecute(result: Pair<Bitmap, Bitmap>?) {
            if (result != null) {
                showImages(result)
            } else {
                showErrorState()
            }
        }
    }

    companion object
}
