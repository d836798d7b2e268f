/*
 * A single-method interface whose run may throw any Exception, so callers must catch it.
 */
package com.velrimex.barrage.bean;

public interface MusicFunc {

    void run() throws Exception;
}
