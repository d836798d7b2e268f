// Stand-in for Matisse's ImageEngine (com.zhihu.matisse.engine): what loads thumbnails for the picker's grid.
package com.zhihu.matisse.engine;

/** The platform picker draws its own thumbnails, so nothing is asked of an engine here. */
public interface ImageEngine {
}
