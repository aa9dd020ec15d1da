/*
 * Returned once per iteration: Break ends the loop and Continue runs it again.
 */
package com.zallevo.mobile.concurrent;

/**
 * Tells an async loop whether to go on.
 */
public enum LoopResult {
    Continue,
    Break
}
