/*
 * Carries one reply: Gson fills the fields by matching JSON keys to the field names, so renaming a
 * field such as is_dangerous stops it being read, while error() builds a local failure with only
 * error set.
 */
package com.jediterm.ai;

/**
 * 智能命令服务的应答（JSON 字段 command、is_dangerous、error）
 */
public class ApiResponse {
    private String command;
    private boolean is_dangerous;
    private String error;

    static ApiResponse error(String error) {
        ApiResponse response = new ApiResponse();
        response.error = error;
        return response;
    }

    public boolean hasError() {
        return error != null && !error.isEmpty();
    }

    public String getError() {
        return error;
    }

    public String getCommand() {
        return command;
    }

    public boolean isIs_dangerous() {
        return is_dangerous;
    }
}
