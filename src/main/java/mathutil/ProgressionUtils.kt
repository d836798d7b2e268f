package mathutil

// (a - b) modulo step, always in [0, step) for a positive step
private fun diffModulo(a: Int, b: Int, step: Int): Int {
    // Reducing both operands first keeps each in [0, step), so their difference cannot overflow
    // before the final mod.
    return (a.mod(step) - b.mod(step)).mod(step)
}

private fun diffModulo(a: Long, b: Long, step: Long): Long {
    return (a.mod(step) - b.mod(step)).mod(step)
}

/**
 * Calculates the final element of a sequence defined by the [first] and [last] values of an arithmetic progression and
 * the [step] increment of the progression.
 *
 * @throws IllegalArgumentException if the given [step] is zero.
 */
public fun lastElement(first: Int, last: Int, step: Int): Int {
    if (step > 0) {
        // Example: first=1, last=10, step=4 gives 10 - 1 = 9, the last of 1, 5, 9. When first is
        // already past last, last is returned unchanged.
        return if (first >= last) last else last - diffModulo(last, first, step)
    } else if (step < 0) {
        // Descending case: first=10, last=1, step=-4 gives 1 + 1 = 2, the last of 10, 6, 2.
        return if (first <= last) last else last + diffModulo(first, last, -step)
    } else {
        throw IllegalArgumentException("Step is zero.")
    }
}

/**
 * Calculates the final element of a sequence defined by the [first] and [last] values of an arithmetic progression and
 * the [step] increment of the progression.
 *
 * @throws IllegalArgumentException if the given [step] is zero.
 */
public fun lastElement(first: Long, last: Long, step: Long): Long {
    if (step > 0)
        return if (first >= last) last else last - diffModulo(last, first, step)
    else if (step < 0)
        return if (first <= last) last else last + diffModulo(first, last, -step)
    else
        throw IllegalArgumentException("Step is zero.")
}
