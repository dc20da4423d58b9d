/*
 * Registers an empty Glide module so Glide generates its app-level API.
 */
package com.zalletia.utils;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {}
