/*
 * A Glide app module that keeps the default builder settings and adds one loader factory turning
 * String models into InputStream data.
 */
package com.velrimex.barrage.utils.other;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

import java.io.InputStream;

import barrage.OssModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;

public class OSSGlideModel extends AppGlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    /**
     * append places this factory after the built-in String loaders, so those are tried first.
     */
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // 注册我们自定义的OssModelLoaderFactory
        registry.append(String.class, InputStream.class, new OssModelLoaderFactory());
    }

}
