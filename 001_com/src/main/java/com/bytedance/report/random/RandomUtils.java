/*
 * Gives each thread its own lazily created Random and draws longs from it. The draw repeats until
 * the value is non-zero, and then its absolute value is returned.
 */
package com.bytedance.report.random;

import java.util.Random;

public class RandomUtils {

    /**
     * @return 返回不为0的随机数
     */
    public static long nextNonZeroLong() {
        long l = 0;
        while (l == 0) {
            l = currentRandom().nextLong();
        }
        return Math.abs(l);
    }

    /**
     * 返回当前线程线程持有的Random实例
     */
    public static Random currentRandom() {
        return threadRandom.get();
    }

    /**
     * Per-thread instances mean threads do not share one Random object.
     */
    private static final ThreadLocal<Random> threadRandom = new ThreadLocal<Random>() {
        protected Random initialValue() {
            return newRandom();
        }

        protected Random newRandom() {
            return new Random();
        }
    };
}
