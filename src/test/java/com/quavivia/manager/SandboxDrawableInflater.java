package com.quavivia.manager;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fix for Robolectric: appcompat's resources wrapper is built with the deprecated Resources
 * constructor, which gives it the JVM's system class loader. Framework drawables named by class
 * (the progress spinners' AnimationScaleListDrawable) must come from the sandbox's loader, as they
 * do from the boot loader on a device.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class SandboxDrawableInflater {
    /**
     * The inflater under construction, whose real constructor runs with a replaced loader.
     */
    @RealObject private DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        // The passed loader is always ignored. The loader that loaded DrawableInflater, the
        // sandbox's, takes its place.
        Shadow.invokeConstructor(DrawableInflater.class, realInflater,
                ClassParameter.from(Resources.class, res),
                ClassParameter.from(ClassLoader.class, DrawableInflater.class.getClassLoader()));
    }
}
