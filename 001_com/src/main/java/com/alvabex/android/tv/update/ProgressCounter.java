/*
 * Mutable holder filled by UpdateHelper.getProgress; the poll task turns current over max into a
 * percentage.
 */
package com.alvabex.android.tv.update;

/**
 * 进度计数器，用于更新界面
 */
public class ProgressCounter {
    public int current;
    public int max;
}
