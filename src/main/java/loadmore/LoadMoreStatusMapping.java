/*
 * Table from LoadMoreStatus ordinals to switch case numbers 1 to 4.
 */
package loadmore;

import com.chad.library.adapter.base.loadmore.LoadMoreStatus;

/**
 * Maps {@link LoadMoreStatus} constants to switch case numbers.
 */
public final class LoadMoreStatusMapping {
    /**
     * The array is sized to the enum's constant count. Any constant not listed keeps 0, which
     * matches no case.
     */
    public static final int[] $SwitchMap$com$chad$library$adapter$base$loadmore$LoadMoreStatus = new int[LoadMoreStatus.values().length];

    static {
        // Complete maps to 1, Loading to 2, Fail to 3 and End to 4.
        $SwitchMap$com$chad$library$adapter$base$loadmore$LoadMoreStatus[LoadMoreStatus.Complete.ordinal()] = 1;
        $SwitchMap$com$chad$library$adapter$base$loadmore$LoadMoreStatus[LoadMoreStatus.Loading.ordinal()] = 2;
        $SwitchMap$com$chad$library$adapter$base$loadmore$LoadMoreStatus[LoadMoreStatus.Fail.ordinal()] = 3;
        $SwitchMap$com$chad$library$adapter$base$loadmore$LoadMoreStatus[LoadMoreStatus.End.ordinal()] = 4;
    }
}
