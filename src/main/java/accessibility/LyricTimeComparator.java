/*
 * Sorts LyricInfo items by ascending start time. A null item sorts before any non-null one, and an
 * exception thrown while reading start times makes that pair compare as equal.
 */
package accessibility;

import com.velrimex.barrage.bean.LyricInfo;

import java.util.Comparator;

//歌词时间排序
public class LyricTimeComparator implements Comparator<LyricInfo> {

    @Override
    public int compare(LyricInfo arg0, LyricInfo arg1) {

        if(arg0==null&&arg1==null){
            return 0;
        }
        // Two nulls tie, and a single null always comes first.
        if(arg0==null){
            return -1;
        }
        if(arg1==null){
            return 1;
        }
        try {
            if (arg0.getStartTime() > arg1.getStartTime()) {
                return 1;
            } else if (arg0.getStartTime() < arg1.getStartTime()) {
                return -1;
            }
        }catch (Exception e){

        }
        return 0;
    }

}
