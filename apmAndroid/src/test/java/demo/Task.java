package demo;

public abstract class Task implements Runnable {

    public abstract void run();
}
