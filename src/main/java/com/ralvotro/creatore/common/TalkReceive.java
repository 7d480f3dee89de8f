/*
 * Callback interface whose single no-argument method signals that a talk was received.
 */
package com.ralvotro.creatore.common;

public interface TalkReceive {

    // トーク受信
    void onTalkReceive();
}
