package com.umeng.demo;

public class Skipped implements Runnable {

    public void run() {
        new Thread(this).start();
    }
}
