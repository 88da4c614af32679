package com.veltera.im.asynchttp;

public class ResultManager {

    /**
     * 服务器应答 200 时为 true。
     */
    public static boolean isOk(ResultData resultData) {
        return resultData != null && resultData.getCode() == 200;
    }
}
