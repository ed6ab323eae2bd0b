/*
 * Single callback the game receives once the SDK's update flow ends.
 */
package com.velvonex.base.callback;

/**
 * 通知游戏更新流程结束
 */
public interface UpdateListener {

    void updateFinish();
}
