package billing;

/** The application CollectorTest runs under the agent: it charges now and then for the seconds given. */
public class Billing {
    public static void main(String[] args) throws Exception {
        System.out.println("app ready");
        long end = System.currentTimeMillis() + Long.parseLong(args[0]) * 1000;
        while (System.currentTimeMillis() < end) {
            charge();
            Thread.sleep(200);
        }
    }

    public static int charge() {
        return 42;
    }
}
