/*
 * Maps elapsed time to a cubic-eased value moving from startValue by changeInValue over duration.
 */
package app.animation;

public class CubicEasing implements Easing {
    @Override
    public double easeInOut(double currentTime, double startValue, double changeInValue, double duration) {
        // Time 5 of duration 10 becomes 1, so the second branch yields startValue plus half
        // changeInValue.
        currentTime /= duration / 2;
        if (currentTime < 1) return changeInValue / 2 * currentTime * currentTime * currentTime + startValue;
        currentTime -= 2;
        return changeInValue / 2 * (currentTime * currentTime * currentTime + 2) + startValue;
    }

    @Override
    public double easeOut(double currentTime, double startValue, double changeInValue, double duration) {
        currentTime /= duration;
        currentTime--;
        return changeInValue * (currentTime * currentTime * currentTime + 1) + startValue;
    }
}
