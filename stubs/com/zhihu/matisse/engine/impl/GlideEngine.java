// Stand-in for Matisse's GlideEngine (com.zhihu.matisse.engine.impl): the Glide-backed thumbnail engine.
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * Loads nothing here, unlike Matisse's GlideEngine, which loads thumbnails with Glide.
 */
public class GlideEngine implements ImageEngine {
}
