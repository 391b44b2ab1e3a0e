package com.evsatro.evsatro.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.subscriptions.SubscriptionsManager
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.tool.isTokenPresent
import com.evsatro.evsatro.ui.utils.animateAlpha
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.view.ToastsLayout
import com.vestel.cloud.R

/**
 * Single entry point for in-app toasts. Every toast goes into toastQueue. At most 3 are on screen
 * at once, and the rest wait in the queue.
 */
object Toasts {
    /** Категория тоста. Тосты одной категории не могут быть добавлены пока существует еще один в той же категории. */
    private enum class Category {
        /** Техническая ошибка в запросе (не интернет) */
        ERROR,

        /** Сообщение об успешном статусе операции */
        SUCCESS,

        /** Сообщение об отсутствии соединения с интернет */
        NO_CONNECTION,

        /** Сообщение о том что что-то скопировали в буфер обмена */
        COPIED,

        /** Сообщение о нехватке места с CTA */
        CTA_STORAGE,

        CTA_RESTORE,
    }

    /**
     * Описание тоста
     *
     * @param category [Category] категория тоста
     * @param durationMs время в мс после которого тост убирается автоматически. 0 - с ручным закрытием (напр., [showStorageCta])
     * @param imgResId картинка в зав-ти от типа сообщения
     * @param title текст заголовка тоста, обязательный
     * @param subtitle поясняющий текст, если требуется
     * @param cta действие по CTA, если требуется
     */
    private data class ToastInfo(
        val category: Category,
        val durationMs: Long = 2_000,
        val imgResId: Int = 0,
        val title: String,
        val subtitle: String? = null,
        val cta: (() -> Unit)? = null,
    )

    /**
     * Read once, when the object is first used. The same value is the start point for the margins
     * that animateOut shrinks.
     */
    private val margin: Int =
        appContext.resources.getDimensionPixelSize(R.dimen.toast_margin)

    /**
     * An entry stays here from enqueue until removeToast. While it is here, any new toast of the
     * same category is dropped.
     */
    private val toastQueue = mutableListOf<ToastInfo>()

    private fun findToastsLayout(activity: Activity): ToastsLayout? =
        activity.findViewById(R.id.toasts_layout)

    /**
     * Показывает тост что нет подключения к интернет
     * @param activity Activity чтобы добавить тост
     */
    fun showOfflineError(activity: Activity) {
        enqueue(
            activity,
            ToastInfo(
                category = Category.NO_CONNECTION,
                imgResId = R.drawable.ic_toast_no_connection,
                title = getString(R.string.l_notification_offlineError),
                subtitle = getString(R.string.l_common_tryAgainNote),
            )
        )
    }

    /**
     * Показывает тост об успешно завершенной операции, скрывается автоматически
     * @param activity Activity чтобы добавить тост
     * @param title сообщение, по дефолту в res
     */
    fun showSuccess(activity: Activity, title: String?) {
        enqueue(
            activity,
            ToastInfo(
                category = Category.SUCCESS,
                imgResId = R.drawable.ic_toast_success,
                title = title ?: getString(R.string.l_common_successStatus),
            )
        )
    }

    /**
     * Показывает тост ошибки, скрывается автоматически если durationMs > 0.
     * Если задан cta - скрывается при его нажатии вместе с callback-ом cta.
     * @param activity Activity чтобы добавить тост
     * @param title сообщение, по дефолту в res
     * @param subtitle подпись
     * @param cta callback на нажатие кнопки cta
     */
    fun showError(
        activity: Activity,
        title: String? = null,
        subtitle: String? = null,
        cta: (() -> Unit)? = null,
        durationMs: Long = 2_000,
    ) {
        enqueue(
            activity,
            ToastInfo(
                category = Category.ERROR,
                durationMs = durationMs,
                imgResId = R.drawable.ic_toast_warning,
                title = title ?: getString(R.string.l_notification_tryAgain),
                subtitle = subtitle,
                cta = cta,
            )
        )
    }

    /**
     * Показывает тост нехватки места с CTA на переход в shop/activation не скрывается автоматически
     * В сообщении уточняем ситуацию, в cta кидает на нужный экран
     */
    fun showStorageCta(activity: Activity) {
        enqueue(
            activity,
            ToastInfo(
                category = Category.CTA_STORAGE,
                durationMs = 0,
                imgResId = R.drawable.ic_toast_warning,
                title = getString(R.string.l_notification_spaceError),
                subtitle = getString(R.string.l_common_upgrade),
                cta = {
                    if (isTokenPresent) {
                        SubscriptionsManager.attach(activity)
                    } else {
                        if (activity is NavActivity)
                            activity.toggleMoreTab()
                    }
                }

            )
        )
    }

    /** Добавляем в очередь или сразу на экран в зависимости от наличия места. Не более 3 за раз */
    private fun enqueue(activity: Activity?, toastInfo: ToastInfo) {
        // Drops a duplicate category even if the existing one is only queued and not yet visible.
        if (toastQueue.any { it.category == toastInfo.category })
            return

        // When the activity is null or finishing, or has no toasts layout, the info is not
        // queued and nothing is inflated.
        val layout = if (activity?.isFinishing == false)
            findToastsLayout(activity)
        else
            null
        if (layout == null)
            return

        toastQueue.add(toastInfo)

        inflateToast(
            layout,
            toastInfo
        )
    }

    private fun inflateToast(layout: ToastsLayout?, toastInfo: ToastInfo) {
        if (layout == null)
            return
        // A fourth toast is not shown now. It stays queued, and removeToast inflates it once a
        // slot frees up.
        if (layout.childCount >= 3)
            return

        val view =
            (layout.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.toast_view, null) as View // passing null rootView - its correct
        view.findViewById<AppCompatTextView>(ViewIds.Id.toastTitle).text = toastInfo.title

        // use subtitle
        view.findViewById<AppCompatTextView>(ViewIds.Id.toastSubtitle).text = toastInfo.subtitle
        // A null or empty subtitle hides the view, and the title keeps its default padding.
        view.findViewById<AppCompatTextView>(ViewIds.Id.toastSubtitle).isVisible = toastInfo.subtitle.isNullOrEmpty().not()
        if (toastInfo.subtitle.isNullOrEmpty().not()) {
            // shrink title paddings
            view.findViewById<AppCompatTextView>(ViewIds.id.toastTitle).setPadding(0, 6.dpToPx(), 0, 0)
            view.findViewById<AppCompatTextView>(ViewIds.id.toastSubtitle).setPadding(0, 0, 0, 7.dpToPx())
        }
        // image
        view.findViewById<AppCompatImageView>(ViewIds.Id.toastImage).isVisible = toastInfo.imgResId != 0
        if (view.findViewById<AppCompatImageView>(ViewIds.Id.toastImage).isVisible)
            view.findViewById<AppCompatImageView>(ViewIds.Id.toastImage).setImageResource(toastInfo.imgResId)
        // cta
        view.findViewById<AppCompatImageView>(ViewIds.Id.toastCta).isVisible = toastInfo.cta != null
        // Tapping anywhere on the toast runs the cta (if any) and then dismisses it.
        view.setOnClickListener { _ ->
            toastInfo.cta?.invoke()
            animateOut(layout, view, toastInfo)
        }

        // layout params
        val layoutParams = LinearLayoutCompat.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.marginStart = margin
        layoutParams.marginEnd = margin
        layoutParams.bottomMargin = margin

        // keep category by inflated view
        view.tag = toastInfo.category.ordinal

        // Index 0 puts the newest toast at the top of the layout.
        layout.addView(view, 0, layoutParams) // добавляем вверх не вниз

        // show with alpha
        view.alpha = 0f
        view.animateAlpha(1f, 500L)

        // durationMs 0 means no auto-hide, so only a tap removes the toast. If the layout is not
        // attached, handler is null and auto-hide is skipped too.
        if (toastInfo.durationMs > 0) {
            layout.handler?.postDelayed({
                animateOut(layout, view, toastInfo)
            }, toastInfo.durationMs)
        }
    }

    /** Скрываем тост при нажатии на него или автоматически */
    private fun animateOut(layout: ToastsLayout?, view: View?, toastInfo: ToastInfo) {
        if (layout == null) return
        if (view == null) return

        // Collapses the toast instead of fading it. Alpha drops to 0 at once, then height and
        // bottom margin shrink over 500 ms. For example, at 120 px height and value 0.5 the height
        // is 60 px.
        val valueAnimator = ValueAnimator.ofFloat(1f, 0f)
        val viewHeight = view.height

        valueAnimator.duration = 500L
        valueAnimator.addUpdateListener {
            val p = view.layoutParams as LinearLayoutCompat.LayoutParams
            val iv = it.animatedValue as Float

            // surface size
            p.height = (viewHeight * iv).toInt()
            p.bottomMargin = (margin * iv).toInt()
            view.layoutParams = p
            layout.invalidate() // картинка иногда залипает и рисуется в стороне - инвалидейт layout

            // after animate end
            if (it.animatedValue == 0f)
                removeToast(layout, view, toastInfo)
        }
        view.alpha = 0f
        valueAnimator.start()
    }

    private fun removeToast(layout: ToastsLayout?, view: View?, toastInfo: ToastInfo) {
        // Uses data class equality. Since one category appears only once in the queue, this
        // removes this toast's entry.
        toastQueue.remove(toastInfo)
        if (layout != null && view != null) {
            layout.removeView(view)
            // add next toast
            toastQueue.forEach { next ->
                if (layout.findViewWithTag<View>(next.category.ordinal) == null)
                    inflateToast(layout, next)
            }
        }
    }
}
