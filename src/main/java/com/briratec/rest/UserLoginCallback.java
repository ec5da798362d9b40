package com.briratec.rest;

public interface UserLoginCallback {
    public void onResult(User user, RestResult restResult, RestError[] errors);
}
