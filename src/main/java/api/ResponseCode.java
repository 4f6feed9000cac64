package api;

/** The outcome of a call to the online service. */
public enum ResponseCode {
    SUCCESS,        //成功
    FAIL,           //失败，原因见 message
    NOTLOGIN        //未登录
}
