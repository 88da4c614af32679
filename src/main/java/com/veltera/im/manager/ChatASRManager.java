package com.veltera.im.manager;

/**
 * Stand-in: no speech engine is bundled here, so voice messages get no recognised text.
 */
public class ChatASRManager {

    /**
     * 语音识别，总是返回 ""
     */
    public static String chatASR(String path) {
        return "";
    }
}
