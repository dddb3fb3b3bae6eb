package com.ixnonor.crafts.drawing_overlay

import com.bumptech.glide.RequestBuilder

/** Fits the picture inside its target, keeping its ratio. */
fun <T> RequestBuilder<T>.n(): RequestBuilder<T> = fitCenter()
