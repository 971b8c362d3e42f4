package com.syteza.clone.ui;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options of GlideRequests' requests.
 */
public final class GlideOptions extends RequestOptions {
}
