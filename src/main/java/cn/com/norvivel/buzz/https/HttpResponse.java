package cn.com.norvivel.buzz.https;

/**
 * The server's answer {code, message, result}, filled by Gson.
 */
public class HttpResponse<T> {
    private String code;
    private String message;
    private T result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }
}
