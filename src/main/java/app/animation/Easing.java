/*
 * Interpolation curves mapping elapsed time, start value, change and duration to a current value.
 */
package app.animation;

public interface Easing {
    double easeInOut(double currentTime, double startValue, double changeInValue, double duration);
    double easeOut(double currentTime, double startValue, double changeInValue, double duration);
}
