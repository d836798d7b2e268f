/*
 * Glide's entry point for app-level setup. It builds the app module once, forwards option and
 * component setup to it, and registers the okhttp3 integration before it.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule;
import com.velrimex.barrage.utils.other.OSSGlideModel;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide's annotation processor writes for an @GlideModule AppGlideModule, written by hand
 * because the build runs no annotation processor. Glide finds it by this name at start and so
 * registers the okhttp3 integration and OSSGlideModel's oss:// loader.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final OSSGlideModel appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        // The context is not needed to build the module, because Glide passes it again to each
        // call.
        appGlideModule = new OSSGlideModel();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The okhttp3 library module is registered here explicitly, so Glide gets its network
        // loader without scanning the manifest or other modules. The app module registers
        // afterwards.
        new OkHttpLibraryGlideModule().registerComponents(context, glide, registry);
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // The manifest-parsing choice is delegated to the app module. When it answers false, Glide
        // skips looking in the manifest for modules.
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no library module is excluded.
        return Collections.emptySet();
    }
}
