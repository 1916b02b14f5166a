package com.vallelix.ui.view.imageView

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.target.ImageViewTarget

/**
 * Image view for user avatars. [target] lets Glide load into it with `.into(avatarView.target)`;
 * it is created once per view, so every load goes to the same target.
 */
class AvatarImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Every load goes to this one target, so with Glide a new load clears the one still pending
     * into it.
     */
    val target: ImageViewTarget<Drawable> = DrawableImageViewTarget(this)
}
