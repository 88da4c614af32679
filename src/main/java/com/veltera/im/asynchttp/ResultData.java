package com.veltera.im.asynchttp;

/**
 * 一次 HTTP 请求的结果：状态码（无应答为 -1）、正文文本与正文字节。
 */
public class ResultData {
    private int code = -1;
    private String data = "";
    private byte[] mbyte = new byte[0];

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public byte[] getMbyte() {
        return mbyte;
    }

    public void setMbyte(byte[] mbyte) {
        this.mbyte = mbyte;
    }
}
